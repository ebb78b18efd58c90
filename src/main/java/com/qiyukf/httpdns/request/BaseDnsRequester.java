/*
 * Performs the two signed HTTP calls of the DNS client: fetching the DNS service address list and
 * batch-resolving domains. Subclasses supply the hosts through getServerDiscoveryHost,
 * getDomainHost and getHost, and can react to failures through onDnsError and onHijackChanged.
 * Both requests send headers from buildHeaders, which signs the app id with the current time. Both
 * also reject any response whose signature headers fail isHttpHijacking. Server discovery retries
 * recursively on failure, while domain resolution makes a single attempt and passes the kind of
 * failure to the hooks or to the fail-time recorder.
 */
package com.qiyukf.httpdns.request;

import android.text.TextUtils;
import android.util.Base64;

import com.qiyukf.httpdns.config.AppConfig;
import com.qiyukf.httpdns.data.server.discovery.DnsResult;
import com.qiyukf.httpdns.model.HttpResponse;
import com.qiyukf.httpdns.net.HttpClient;
import com.qiyukf.httpdns.request.DomainRequestTask;
import com.qiyukf.httpdns.request.ServerRequestTask;
import com.qiyukf.httpdns.request.SessionManager;
import com.qiyukf.httpdns.request.cache.IpCache;
import com.qiyukf.httpdns.stat.RequestTimeRecorder;
import com.qiyukf.httpdns.util.CollectionUtil;
import com.qiyukf.httpdns.util.DeviceInfo2;
import com.qiyukf.httpdns.util.HashUtil;
import com.qiyukf.httpdns.util.LogHelper;
import com.qiyukf.httpdns.util.RsaKeyParser;

import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDnsRequester implements DnsRequester {

    private static final String LOG_TAG = BaseDnsRequester.class.getSimpleName();

    /**
     * 请求HTTPDNS 服务IP列表
     */
    protected final DnsResult requestServerDiscovery(ServerRequestTask serverRequestTask) {
        // Returns null for a null task, an exhausted retry count or an empty discovery host.
        // Otherwise it sends a GET to the discovery path and wraps the body in a DnsResult keyed
        // by the current network.
        if (null == serverRequestTask) {
            if (LogHelper.LOGGER.isEnabled()) {
                LogHelper.LOGGER.log(LOG_TAG + "requestServerDiscovery, serverRequestTask is null !");
            }
            return null;
        }

        // Attempts run while the index is at most 2. Each failure below increments it and
        // recurses, so a task that starts at 0 gets at most three requests (0, 1, 2) before null
        // is returned.
        if (serverRequestTask.getRetryIndex() > 2) {
            if (LogHelper.LOGGER.isEnabled()) {
                LogHelper.LOGGER.log(LOG_TAG + "requestServerDiscovery, serverRequestTask is null !");
            }
            return null;
        }

        String schema = "https://";

        // 调用虚方法获取服务地址
        String url = getServerDiscoveryHost(serverRequestTask);
        if (TextUtils.isEmpty(url)) {
            if (LogHelper.LOGGER.isEnabled()) {
                LogHelper.LOGGER.log(LOG_TAG + "requestServerDiscovery, getServerDiscoveryHost is null !");
            }
            return null;
        }

        url = schema + url + ":443" + "/httpdns/" + "v2" + "/" + "s";

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        getHost();

        HttpResponse httpResponse = HttpClient.get(url, buildHeaders());
        // A DNS error, a non-success status and a failed signature check are treated alike: the
        // retry index goes up and the same task is sent again.
        if (httpResponse.isDnsError() || !httpResponse.isSuccessful() || isHttpHijacking(httpResponse)) {
            // 请求失败，重新请求
            serverRequestTask.increaseRetryIndex();
            if (LogHelper.LOGGER.isEnabled()) {
                LogHelper.LOGGER.log(LOG_TAG + "requestServerDiscovery, 请求失败，尝试重新请求，index： " + serverRequestTask.getRetryIndex());
            }
            return requestServerDiscovery(serverRequestTask);
        }

        if (LogHelper.LOGGER.isEnabled()) {
            LogHelper.LOGGER.log(LOG_TAG + "requestServerDiscovery, 请求成功： " + httpResponse.getBody());
        }

        return new DnsResult(DeviceInfo2.getNetworkKey(),
                httpResponse.getBody(),
                serverRequestTask.getType(),
                serverRequestTask.getId());
    }

    /**
     * 批量域名解析
     */
    protected final HttpResponse requestDomainResolve(DomainRequestTask domainRequestTask) throws Exception {

        // Returns null when there is nothing to send or when the request failed in any way; only a
        // successful, correctly signed response is returned. Exceptions thrown by the HTTP call
        // propagate to the caller.
        if (domainRequestTask == null) {
            if (LogHelper.LOGGER.isEnabled()) {
                LogHelper.LOGGER.log(LOG_TAG + "requestDomainResolve, domainRequestTask is null !");
            }
            return null;
        }

        // Hosts are taken with IpCache.obtain and handed back with release right after the
        // request, before the response is inspected.
        final List<String> hosts = (List<String>) IpCache.getInstance().obtain(domainRequestTask.getDomains());

        if (CollectionUtil.isEmpty(hosts)) {
            return null;
        }

        //是否采用 http 或 https 进行域名解析
        boolean isHttp = domainRequestTask.isHttp();

        String url = domainRequestTask == null ? null : getDomainUrl(hosts, isHttp);
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        com.qiyukf.httpdns.HttpDnsCore.getInstance();
        getHost();

        // Resolution adds the OS type and the session id to the shared signed headers.
        Map<String, String> headers = buildHeaders();
        headers.put("X-OS-TYPE", "android");
        headers.put("X-SESSION-ID", SessionManager.getInstance().getSessionId());
        HttpResponse httpResponse = HttpClient.get(url, headers);

        IpCache.getInstance().release(hosts);

        // Each kind of failure has its own follow-up. A DNS error calls onDnsError, a non-success
        // status records the failure time, and a signature failure calls onHijackChanged with the
        // scheme used.
        if (httpResponse.isDnsError()) {
            if (LogHelper.LOGGER.isEnabled()) {
                LogHelper.LOGGER.log("[requestDomainResolve] isDnsError.");
            }
            onDnsError();
            return null;
        } else if (!httpResponse.isSuccessful()) {
            long time = System.currentTimeMillis();
            // 记录上一次失败解析的时刻
            RequestTimeRecorder.getInstance().recordFailTime(time);
            return null;
        } else if (isHttpHijacking(httpResponse)) {
            if (LogHelper.LOGGER.isEnabled()) {
                LogHelper.LOGGER.log("[requestDomainResolve] isHttpHijacking.");
            }
            onHijackChanged(domainRequestTask.isHttp());
            return null;
        }

        return httpResponse;
    }

    /**
     * 获取探测请求服务地址
     *
     * @return 请求地址
     */
    protected abstract String getServerDiscoveryHost(ServerRequestTask serverRequestTask);

    /**
     * 获取域名
     *
     * @param isHttp 是否使用 http
     * @return 请求地址
     */
    protected abstract String getDomainHost(boolean isHttp);

    /**
     * DNS 解析错误时回调
     */
    protected void onDnsError() {
    }

    /**
     * 检测到 Http 劫持时回调
     */
    protected void onHijackChanged(boolean isHttp) {
    }

    // ########################## 工具方法 ##########################

    /**
     * 获取请求域名列表
     *
     * @param hosts 域名列表
     * @param isHttp 是否使用 http
     * @return 请求合法的完整 url
     */
    private String getDomainUrl(List<String> hosts, boolean isHttp) {
        String schema = isHttp ? "http://" : "https://";
        String url = joinHosts(hosts);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String domainHost = getDomainHost(isHttp);
        if (TextUtils.isEmpty(domainHost)) {
            return null;
        }
        url = schema + domainHost + "/" + "httpdns" + "/v" + "2" + "/d?domain=" + url;
        return url;
    }

    private static String joinHosts(List<String> domains) {
        if (domains == null || domains.isEmpty()) {
            return null;
        }
        StringBuilder domainBuilder = new StringBuilder();
        for (int i = 0; i < domains.size(); i++) {
            String host = domains.get(i);
            if (TextUtils.isEmpty(host)) {
                continue;
            } else {
                if (host.contains("http://")) {
                    host = host.replace("http://", "");
                }
                if (host.contains("https://")) {
                    host = host.replace("https://", "");
                }
            }
            domainBuilder.append(host).append(",");
        }
        String domainsStr = domainBuilder.toString();
        if (TextUtils.isEmpty(domainsStr)) {
            return null;
        }
        domainsStr = domainsStr.substring(0, domainsStr.length() - 1);
        return domainsStr;
    }

    /**
     * 获取请求主机头
     *
     * @return 请求的主机头
     */
    protected abstract String getHost();

    /**
     * 构建请求header map
     *
     * @return header map
     */
    private Map<String, String> buildHeaders() {
        // A new map is built on each call, so requestDomainResolve can add its own entries without
        // affecting other requests.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("X-SDK-VERSION", "1.3.0.6");
        headers.put("Host", getHost());
        headers.put("Content-Type", "application/json");
        AppConfig appConfig = com.qiyukf.httpdns.HttpDnsCore.getInstance().getConfig();
        // The signature is computed from this timestamp, and the same value is also sent in the
        // timestamp header.
        long timestamp = System.currentTimeMillis();
        String account = appConfig.getAppId();
        headers.put("netease-app", account);
        String sign = buildSign(account, timestamp);
        headers.put("netease-sign", sign);
        headers.put("timestamp", String.valueOf(timestamp));
        return headers;
    }

    /**
     * 判断返回结果是否被劫持
     *
     * @param response 请求返回
     * @return 是否被劫持
     */
    private static boolean isHttpHijacking(HttpResponse response) {
        // A missing response, missing headers or an empty body do not count as hijacking. Past
        // those checks, any missing or empty source, nonce or sign header does count. For each
        // header only the last value is used.
        if (response == null) {
            return false;
        }

        Map<String, List<String>> headerFields = response.getHeaders();
        if (headerFields == null || headerFields.isEmpty()) {
            // 没有响应头，不视为 hijacking
            return false;
        }

        String result = response.getBody();
        if (TextUtils.isEmpty(result)) {
            // 响应缺失
            return false;
        }

        if (!headerFields.containsKey("httpdns-source")) {
            // 缺失 http source，视为 hijacking
            return true;
        }

        List<String> source = headerFields.get("httpdns-source");
        if (source == null || source.isEmpty()) {
            return true;
        }

        // The last source value must equal the expected constant exactly.
        String httpsSource = source.get(source.size() - 1);
        if (!TextUtils.equals(httpsSource, "netease")) {
            return true;
        }

        if (!headerFields.containsKey("httpdns-nonce")) {
            // 缺失 nonce ，视为 hijacking
            return true;
        }

        List<String> nonceField = headerFields.get("httpdns-nonce");
        if (nonceField == null || nonceField.isEmpty()) {
            return true;
        }

        String nonce = nonceField.get(nonceField.size() - 1);
        if (TextUtils.isEmpty(nonce)) {
            // nonce 为空
            return true;
        }

        if (!headerFields.containsKey("httpdns-sign")) {
            // 缺失 sign ，视为 hijacking
            return true;
        }

        List<String> signField = headerFields.get("httpdns-sign");
        if (signField == null || signField.isEmpty()) {
            return true;
        }

        String sign = signField.get(signField.size() - 1);
        if (TextUtils.isEmpty(sign)) {
            // 签名为空
            return true;
        }

        // 判断签名是否一致
        boolean valid = false;
        try {
            // The signed data is the body followed by the nonce. The sign header is Base64 text,
            // checked as an MD5withRSA signature against the embedded public key. A key that fails
            // to parse leaves valid false, which counts as hijacking.
            String str = result + nonce;
            if (!TextUtils.isEmpty("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIyYR92tGgfA18aQMOWtbkHNE/Y3w/wMsibUFYrz6Wzoh7O/vO1XOdFF40Im1Wm6emfrBksK4WCMLXUqJ21P4CcCAwEAAQ==") && !TextUtils.isEmpty(str) && !TextUtils.isEmpty(sign)) {
                PublicKey publicKey = RsaKeyParser.parsePublicKey("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIyYR92tGgfA18aQMOWtbkHNE/Y3w/wMsibUFYrz6Wzoh7O/vO1XOdFF40Im1Wm6emfrBksK4WCMLXUqJ21P4CcCAwEAAQ==");
                if (publicKey != null) {
                    Signature signature = Signature.getInstance("MD5withRSA");
                    signature.initVerify(publicKey);
                    signature.update(str.getBytes());
                    valid = signature.verify(Base64.decode(sign.getBytes(), android.util.Base64.DEFAULT));
                }
            }
        } catch (SignatureException | IllegalArgumentException e) {
            // 签名格式错误，视为 hijacking
            if (LogHelper.LOGGER.isEnabled()) {
                LogHelper.LOGGER.log("[isHttpHijacking] invalid sign: " + e.getMessage());
            }
            // A malformed signature or Base64 text that cannot be decoded counts as hijacking.
            return true;
        } catch (Exception e) {
            if (LogHelper.LOGGER.isEnabled()) {
                LogHelper.LOGGER.log("[isHttpHijacking] error: " + e.getMessage());
            }
            // Any other failure, such as a missing algorithm or an invalid key, returns
            // not-hijacked.
            return false;
        }

        return !valid;
    }

    /**
     * 签名算法
     *
     * @param account  应用账号
     * @param timestamp 毫秒数
     * @return 签名结果
     */
    private static String buildSign(String account, long timestamp) {
        // Example: app id "app1" at 1000 ms hashes "httpdns-app1-1000" with HashUtil.
        String encry = "httpdns" + "-" + account + "-" + timestamp;
        return HashUtil.hash(encry);
    }
}
