/*
 * Runs as a custom RxAndroidBle operation whose only job is to get hold of the connection's
 * BluetoothGatt: asObservable stores the object it is handed and emits it once. getGatt returns
 * null until the operation has been executed.
 */
package com.selmetix.ui.ble;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;

import com.polidea.rxandroidble2.RxBleCustomOperation;
import com.polidea.rxandroidble2.internal.connection.RxBleGattCallback;

import io.reactivex.Observable;
import io.reactivex.Scheduler;

public class GetGattOperation implements RxBleCustomOperation<BluetoothGatt> {
    private BluetoothGatt gatt;
    @NonNull
    @Override
    public Observable<BluetoothGatt> asObservable(@NonNull BluetoothGatt bluetoothGatt, @NonNull RxBleGattCallback rxBleGattCallback, @NonNull Scheduler scheduler) throws Throwable {
        gatt = bluetoothGatt;
        return Observable.just(bluetoothGatt);
    }
    public BluetoothGatt getGatt(){
        return gatt;
    }
}
