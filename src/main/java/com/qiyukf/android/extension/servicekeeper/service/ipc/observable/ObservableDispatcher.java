/*
 * Delivers Parcelable events to subscribers, preferring the connected IPC server over this
 * process. send wraps the data in an IpcPack, and dispatch sends it through the IpcServer taken
 * from the inherited client binder, tagged with the observable service id and the host's unique
 * id. When no server is reachable or the remote call throws, notifySubscribers hands the content
 * to the subscribers registered through addSubscriber.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.observable;

import android.os.Parcelable;

import com.qiyukf.android.extension.log.Logger;
import com.qiyukf.android.extension.servicekeeper.service.ipc.base.IpcBaseService;
import com.qiyukf.android.extension.servicekeeper.service.ipc.exception.IpcException;
import com.qiyukf.android.extension.servicekeeper.service.ipc.observable.subscriber.ObservableSubscriber;
import com.qiyukf.android.extension.servicekeeper.service.ipc.protocol.IpcPack;
import com.qiyukf.android.extension.servicekeeper.service.ipc.protocol.IpcServer;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * [IPC 分发消息服务]
 */
public class ObservableDispatcher<Emit extends Parcelable, Subscriber extends ObservableSubscriber<Emit>>
        extends IpcBaseService<ObservableHost<Emit>> implements ObservableService<Emit, Subscriber> {

    private static final String TAG = ObservableDispatcher.class.getSimpleName();

    /**
     * A synchronized wrapper over a copy-on-write set. add rejects a subscriber that is already
     * present by equals, and the for-each in notifySubscribers walks a snapshot, so subscribers
     * added during a notification are not seen by that loop.
     */
    protected final Set<Subscriber> subscribers = Collections.synchronizedSet(new CopyOnWriteArraySet<Subscriber>());

    public ObservableDispatcher(ObservableHost<Emit> observableHost) {
        super(observableHost);
    }

    public final boolean addSubscriber(Subscriber subscriber) {
        return subscribers.add(subscriber);
    }

    /**
     * Returns true only when the pack reached the remote server call. An IpcException from
     * dispatch is logged and turned into false.
     */
    public final boolean send(Emit data) {
        try {
            return dispatch(new IpcPack<>(data));
        } catch (IpcException e) {
            Logger.error("[IPCObservableService]sendOrDispatch error: ", e);
        }
        return false;
    }

    /**
     * Every path returns false except a remote dispatch that did not throw, so false can still
     * mean that local subscribers were notified.
     */
    private boolean dispatch(IpcPack<Emit> emitIpcPack) throws IpcException {
        boolean dispatchToOtherProcess = false;
        IpcServer ipcServer = null;
        if (ipcClientBinder != null) {
            ipcServer = ipcClientBinder.getIpcServer();
            dispatchToOtherProcess = ipcServer != null;
        }

        if (dispatchToOtherProcess) {
            // A rejected route returns without any local delivery, unlike the other failure paths.
            if (!checkRoute(emitIpcPack)) {
                Logger.warn("[" + TAG + "]send fail. ipcPack: " + emitIpcPack);
                return false;
            }
            try {
                ipcServer.dispatch(com.qiyukf.android.extension.servicekeeper.constant.ServiceUniqueId.IPC_OBSERVABLE_SERVICE_UNIQUE_ID.name(),
                        host.getUniqueId(), emitIpcPack);
                return true;
            } catch (Exception e) {
                Logger.error("[" + TAG + "]send fail[dispatch]. ipcPack: " + emitIpcPack, e);
                // 跨进程分发失败时, 交给当前进程的订阅者处理
                notifySubscribers(emitIpcPack);
            }
        } else {
            Logger.warn("[" + TAG + "]send fail[dispatch]. ipcClientBinder or IPCServer is null(IPC Server not connected).");
            // 当前进程没有连接时, 回弹给当前进程也处理
            notifySubscribers(emitIpcPack);
        }

        return false;
    }

    @Override
    public final void notifySubscribers(IpcPack<Emit> emitIpcPack) {
        // Each onEmit runs on the calling thread. An exception from one subscriber ends the loop
        // and propagates to the caller.
        for (Subscriber emitSubscriber : subscribers) {
            emitSubscriber.onEmit(emitIpcPack.getContent());
        }
    }
}
