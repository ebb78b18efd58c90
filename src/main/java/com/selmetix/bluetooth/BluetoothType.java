package com.selmetix.bluetooth;

/**
 * Kinds of Bluetooth request carried by BluetoothEvent. The names are used as they stand.
 */
public enum BluetoothType {
    SCAN,//搜索
    CONNECT,//连接
    DISCONNECT,//断开
    CANCLESCAN,//取消搜索
    WRITE,//发指令
    STOPSCAN,//停止扫描
    BACKSCAN,
    OTAWRITE,//升级
    MUTCHANGE,//修改mut
    GETMUT//获取mut
}
