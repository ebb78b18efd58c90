/*
 * Adds no behavior of its own: it binds IpcBaseService to ServerRequest, hands the request to the
 * base constructor and exposes it as ServerServiceApi.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.server;

import com.qiyukf.android.extension.servicekeeper.service.ipc.base.IpcBaseService;

public class ServerService extends IpcBaseService<ServerRequest> implements ServerServiceApi {

    @SuppressWarnings("unused")
    private static final String TAG = ServerService.class.getSimpleName();

    public ServerService(ServerRequest request) {
        super(request);
    }
}
