/*
 * Interface for types that return a pinyin string through getPinyin.
 */
package com.calsabex.recycleviewcollection.countrypick;

public interface PyEntity {
   String getPinyin();
}
