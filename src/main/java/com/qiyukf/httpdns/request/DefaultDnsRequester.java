/*
 * Sends every request to one fixed host: the server host from the app config when it is set, and
 * otherwise the built-in default. It does no server discovery, because the discovery host is null
 * and buildDiscoveryResult returns an empty-body result directly. Domain resolution goes through
 * the base class. There, a DNS error resets the session id, and a failed signature check marks the
 * session as hijacked for the scheme used.
 */
package com.qiyukf.httpdns.request;

import android.text.TextUtils;

import com.qiyukf.httpdns.config.AppConfig;
import com.qiyukf.httpdns.data.server.discovery.DnsResult;
import com.qiyukf.httpdns.model.HttpResponse;
import com.qiyukf.httpdns.request.DomainRequestTask;
import com.qiyukf.httpdns.request.ServerRequestTask;
import com.qiyukf.httpdns.request.SessionManager;
import com.qiyukf.httpdns.util.DeviceInfo2;

/**
 * 默认请求实现类
 *
 */
public final class DefaultDnsRequester extends BaseDnsRequester {

    private static final String LOG_TAG2 = DomainRequestTask.class.getSimpleName();

    private String host = "httpdns.dns-provider.example";

    public DefaultDnsRequester() {
        // 应用配置
        AppConfig config = com.qiyukf.httpdns.HttpDnsCore.getInstance().getConfig();

        if (null != config && !TextUtils.isEmpty(config.getServerHost())) {
            this.host = config.getServerHost();
        }
    }

    @Override
    protected final String getServerDiscoveryHost(ServerRequestTask serverRequestTask) {
        // Null makes the base class's requestServerDiscovery return null at its empty-host check.
        return null;
    }

    @Override
    public final DnsResult buildDiscoveryResult(ServerRequestTask serverRequestTask) {
        return new DnsResult(DeviceInfo2.getNetworkKey(),
                "",
                serverRequestTask.getType(),
                serverRequestTask.getId());
    }

    @Override
    public final HttpResponse resolveDomain(DomainRequestTask domainRequestTask) throws Exception {
        return requestDomainResolve(domainRequestTask);
    }

    @Override
    protected final void onDnsError() {
        // 重置请求识别码
        SessionManager.getInstance().resetSessionId();
    }

    @Override
    protected final void onHijackChanged(boolean isHttp) {
        SessionManager.getInstance().setHijacked(isHttp);
    }

    @Override
    protected final String getHost() {
        return host;
    }

    @Override
    protected final String getDomainHost(boolean isHttp) {
        // The same host is used for http and https, since isHttp is ignored.
        return host;
    }
}
