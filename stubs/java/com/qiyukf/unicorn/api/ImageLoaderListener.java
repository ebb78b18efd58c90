// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api): result of an image load
// (the app only passes it through, so no member is needed).
package com.qiyukf.unicorn.api;

public interface ImageLoaderListener {
}
