// Stand-in for the Qiyu customer-service SDK (com.qiyukf.nimlib.sdk): result callback of a request.
package com.qiyukf.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
