/*
 * Server-side IPC service that adds no behavior of its own. It parametrizes IpcBaseCallbackService
 * with ServerRequest and ServerServiceApi and passes its IpcConnector straight to the base
 * constructor.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.server;

import com.qiyukf.android.extension.servicekeeper.service.ipc.base.IpcBaseCallbackService;
import com.qiyukf.android.extension.servicekeeper.service.ipc.connector.IpcConnector;

public class ServerObservableService extends IpcBaseCallbackService<ServerRequest, ServerServiceApi>
        implements ObservableServiceApi {

    @SuppressWarnings("unused")
    private static final String TAG = ServerObservableService.class.getSimpleName();

    public ServerObservableService(IpcConnector ipcConnector) {
        super(ipcConnector);
    }
}
