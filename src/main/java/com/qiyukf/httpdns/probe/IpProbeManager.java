/*
 * Probes the resolved IP addresses of one domain and writes the outcome back into the domain
 * cache. probeDomain chooses the IPv4 list, the IPv6 list or both, according to the session's IP
 * type. It wraps each address in an IpProbe and hands the batch to a ProbeRunner on a shared
 * ten-thread pool. The runner's callbacks store the probed IP order on the cached DomainResult;
 * when the run ends, they clear its probing flag and report it. resetProbe drops a host's cache
 * entry and swaps the pool under the same lock that is used to start runners.
 */
package com.qiyukf.httpdns.probe;

import android.text.TextUtils;

import com.qiyukf.httpdns.cache.DomainResultCache;
import com.qiyukf.httpdns.model.DomainResult;
import com.qiyukf.httpdns.model.IpType;
import com.qiyukf.httpdns.report.ResultReporter;
import com.qiyukf.httpdns.request.SessionManager;
import com.qiyukf.httpdns.util.CollectionUtil;
import com.qiyukf.httpdns.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ip 探测管理操作类；
 */
public class IpProbeManager {

    static final String LOG_TAG = IpProbeManager.class.getSimpleName();

    /**
     * Guards both starting a ProbeRunner and replacing the executor, so a runner is never built
     * while resetProbe is swapping the pool.
     */
    private static final byte[] LOCK = new byte[1];

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile IpProbeManager instance;

    /**
     * Shared by every probe run and replaced by resetProbe; runners built earlier keep the
     * reference they were given.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(10);

    ProbeHandler listener;

    private IpProbeManager() {
    }

    /**
     * 单例对象
     */
    public static IpProbeManager getInstance() {
        // The unlocked test skips locking once the singleton exists; the second test stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (IpProbeManager.class) {
                if (instance == null) {
                    instance = new IpProbeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds one probe per applicable address and starts them asynchronously, then returns at
     * once. It returns without probing when the result is null or no address applies to the
     * current IP type.
     */
    public final void probeDomain(DomainResult domainResult) {
        if (domainResult == null) {
          return;
        }

        final String domain = domainResult.getDomain();

        List<String> ipv4s = domainResult.getIpv4List();
        List<String> ipv6s = domainResult.getIpv6List();

        // A missing list counts as zero, so probeCount stays valid even when one address family
        // was not resolved.
        int ipv4Count = ipv4s == null ? 0 : ipv4s.size();
        int ipv6Count = ipv6s == null ? 0 : ipv6s.size();
        List<IpProbe> list = new ArrayList<>();

        if (LogHelper.LOGGER.isEnabled()) {
            LogHelper.LOGGER.log("[" + LOG_TAG + "]SDK 内部跑马开始, domain  " + domain + "; ipv4s: " + ipv4s + "; ipv6s: " + ipv6s);
        }

        IpType ipType = SessionManager.getInstance().getIpType();
        // Only the three listed types add probes; any other type leaves the list empty, and the
        // method returns after logging.
        switch (ipType) {
            case IPV4: {
                domainResult.setProbeCount(ipv4Count);
                addProbes(list, domain, ipv4s, 0);
            }
            break;
            case IPV6: {
                domainResult.setProbeCount(ipv6Count);
                addProbes(list, domain, ipv6s, 0);
            }
            break;
            // Dual stack probes both families, IPv6 first. Example: 3 IPv6 and 2 IPv4 addresses
            // give probeCount 5 and a list of five probes in that order.
            case IP_DUAL_STACK: {
                String priority = domainResult.getPriority();
                int lastIndex = domainResult.getPriorityOffset();
                domainResult.setProbeCount(ipv4Count + ipv6Count);
                addProbes(list, domain, ipv6s, 0);
                // The stored priority offset is passed to the IPv4 probes only when IPv6 is
                // preferred and at least one IPv6 address exists; otherwise they use 0 like the
                // IPv6 probes.
                if (TextUtils.equals(priority, "ipv6") && ipv6Count > 0) {
                    addProbes(list, domain, ipv4s, lastIndex);
                }
                else {
                    addProbes(list, domain, ipv4s, 0);
                }
            }
            break;
            default:
                break;
        }

        if (CollectionUtil.isEmpty(list)) {
            if (LogHelper.LOGGER.isEnabled()) {
                LogHelper.LOGGER.log("[" + LOG_TAG + "]待探测 ip 数组为空");
            }
            return;
        }

        synchronized (LOCK) {
            // Created and started inside LOCK so that it takes the executor field as it stands
            // between resetProbe calls.
            new ProbeRunner(list, executor, new ProbeRunner.ProbeCallback() {

                @Override
                public void onProbeResult(IpProbe ipProbe, List<IpProbe> taskList) {
                    String domain = ipProbe.getDomain();

                    DomainResultCache cache = DomainResultCache.getInstance();
                    // Only a domain still in the cache is updated; if resetProbe removed it in the
                    // meantime, this result is dropped.
                    DomainResult domainCache = DomainResultCache.get(domain);
                    if (domainCache != null) {
                        List<String> resultIps;
                        // taskList becomes the probed IP list in its own order, with null entries
                        // skipped; a null or empty taskList stores an empty list.
                        if (taskList == null || taskList.isEmpty()) {
                            resultIps = Collections.emptyList();
                        } else {
                            resultIps = new ArrayList<>();
                            for (int i = 0; i < taskList.size(); ++i) {
                                IpProbe temp = taskList.get(i);
                                if (temp != null) {
                                    resultIps.add(temp.getIp());
                                }
                            }
                        }
                        domainCache.setProbedIps(resultIps);

                        // 更新缓存数据
                        cache.put(domain, domainCache);
                    }
                }

                @Override
                public void onProbeFinished(List<IpProbe> taskList) {
                    if (LogHelper.LOGGER.isEnabled()) {
                        LogHelper.LOGGER.log("[" + LOG_TAG + "]SDK 内部跑马结束, domain  " + domain + "; result : " + taskList);
                    }

                    // 终态（内部跑马结束）；
                    DomainResultCache cache = DomainResultCache.getInstance();
                    // Final state: the probing flag is cleared and the entry put back before
                    // reporting, so the report carries the finished result; nothing happens if the
                    // domain was evicted.
                    DomainResult domainResult = DomainResultCache.get(domain);
                    if (domainResult != null) {
                        domainResult.setProbing(false);
                        cache.put(domain, domainResult);
                        // 事件上报
                        ResultReporter.getInstance().report(domainResult);
                    }

                    // 探测结果回调，目前未向监听者分发
                    if (listener != null) {
                    }
                }
            }).start();
        }
    }

    /**
     * Appends one IpProbe per address, all sharing the given start index; a null address list adds
     * nothing.
     */
    private static void addProbes(List<IpProbe> list, String domain, List<String> ips, int startIndex) {
        if (ips == null) {
            return;
        }
        for (String ip : ips) {
            list.add(new IpProbe(domain, ip, startIndex));
        }
    }

    /**
     * Forgets the cached result for host and replaces the pool. shutdown lets tasks already
     * submitted finish but makes the old pool reject new ones, which affects any runner still
     * holding it.
     */
    public final void resetProbe(String host) {
        synchronized (LOCK) {
            DomainResultCache.getInstance().remove(host);
            ExecutorService tmp = this.executor;
            if (tmp != null) {
                tmp.shutdown();
                this.executor = Executors.newFixedThreadPool(10);
            }
        }
    }
}
