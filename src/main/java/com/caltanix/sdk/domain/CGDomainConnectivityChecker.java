/*
 * Checks whether registered modules can reach their servers and reports each outcome both to the
 * module's callback and to the log terminal. A module registers a CGDomainConnectivityInfo, which
 * is stored by module name and checked once right away. Later checks come from network switches,
 * which cover every module except "fpcs", or from per-module retries. Each check passes its gates
 * on the caller's thread. It then probes the module's URLs one by one on a pool thread and, if
 * none connects, falls back to the IP and port that registerIPList stored under the same module
 * name.
 */
package com.caltanix.sdk.domain;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CGDomainConnectivityChecker {
    /**
     * Reason a check was started; its name is sent as the event parameter of every report that
     * check makes.
     */
    public enum TriggerTiming{
        InitialVerification,
        NetworkSwitchingVerification,
        NetworkRequestFailed,
    };

    private static final String LOG_TAG = "CGDomainConnectivityChecker";
    private static final String DOMAIN_CONNECTIVITY = "DomainConnectivity_";
    private static final long TIME_INTERVAL = 1000L * 60;
    private static final int PORT = 443;
    private static long networkSwitchingTime = 0;
    /**
     * When true, rumReport tags its entries with the rum log type; when false it leaves the type
     * null.
     */
    private boolean MOBILE_DOMAIN_CHECKER_DEBUG = true;
    /**
     * When false, connectIP skips the stored IP fallback and reports
     * AllDomainConnectivityChecksFailed at once.
     */
    private boolean MOBILE_OPEN_IP_CHECK = true;
    /**
     * Module name to fallback IP and port; it stays null until registerIPList first runs, and
     * connectIP treats null as having no fallback.
     */
    private HashMap<String,CGIpConnectivityInfo> domainIPDetailHashMap = null;
    /**
     * Registered modules keyed by module name; entries are only ever added, so a module stays
     * registered even when its checks fail.
     */
    private ConcurrentHashMap<String, CGDomainConnectivityInfo> domainInfoHashMap = new ConcurrentHashMap<>();
    private static final int CORE_POOL_SIZE = 0;
    private static final int MAXIMUM_POOL_SIZE = 6;
    /**
     * With no core threads and an unbounded queue, the executor never grows past one worker, so
     * queued checks from all modules run one after another. The idle worker exits as soon as the
     * queue is empty.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private CGDomainConnectivityChecker() {
    }

    /**
     * Holder class: the instance is created when getInstance first touches this class, and class
     * initialization makes that creation happen once across threads.
     */
    private static class SingleInstance {
        private static CGDomainConnectivityChecker instance = new CGDomainConnectivityChecker();
    }

    public static CGDomainConnectivityChecker getInstance() {
        return SingleInstance.instance;
    }

    public void setMobileDomainCheckerDebug(boolean debug){
        this.MOBILE_DOMAIN_CHECKER_DEBUG = debug;
    }

    public void setMobileOpenIpCheck(boolean mobileOpenIpCheck){this.MOBILE_OPEN_IP_CHECK = mobileOpenIpCheck;}

    /**
     * 注册断网恢复域名监测报告
     */
    public void registerDomainConnectivityInfo(final CGDomainConnectivityInfo domainConnectivityInfo) {
        // A null info is only logged, because there is no callback to notify.
        if (domainConnectivityInfo == null) {
            logReport("pingDomainConnectivity domainConnectivityInfo is null ");
            return;
        }

        logReport("registerDomainConnectivityInfo start :" + domainConnectivityInfo.moduleName);

        // Without a callback there is nothing to report to, so the error text is only attached to
        // the shared error value and logged.
        if (domainConnectivityInfo.checkCallback == null){
            String errMessage = String.format("ModuleName：%s missing necessary parameters ：checkCallback", domainConnectivityInfo.moduleName);
            CGError.DomainConnectivityChecksFailed.setExtra(errMessage);
            logReport(errMessage);
            return;
        }

        // The name must be checked before isInHashMap, because ConcurrentHashMap rejects null keys
        // and containsKey(null) would throw.
        if (TextUtils.isEmpty(domainConnectivityInfo.moduleName)){
            String errMessage = String.format("ModuleName：%s missing necessary parameters ：moduleName", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errMessage, domainConnectivityInfo.checkCallback);
            return;
        }

        if ((domainConnectivityInfo.domainList == null) || (domainConnectivityInfo.domainList.size() == 0)){
            String errMessage = String.format("ModuleName：%s missing necessary parameters ：domainList", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errMessage, domainConnectivityInfo.checkCallback);
            return;
        }

        // A second registration under the same name is ignored without a callback, so the first
        // info object, with its domains and callback, stays in use.
        if (isInHashMap(domainConnectivityInfo.moduleName)){
            logReport(String.format("ModuleName：%s already registered, skip", domainConnectivityInfo.moduleName));
            return;
        }


        // Stored before the first check so that retries and network switches find the module even
        // if this initial check is rejected or fails.
        domainInfoHashMap.put(domainConnectivityInfo.moduleName, domainConnectivityInfo);
        pingDomainConnectivity(domainConnectivityInfo, TriggerTiming.InitialVerification);
    }

    /**
     * 断网恢复域名监测入口
     */
    public void networkSwitchingDomainConnectivity() {
        logReport("networkSwitchingDomainConnectivity start");
        if ((domainInfoHashMap != null) && domainInfoHashMap.size() > 0) {
            for (String key : domainInfoHashMap.keySet()) {
                CGDomainConnectivityInfo domainConnectivityInfo = domainInfoHashMap.get(key);
                // Each remaining module still passes its own gates, so a busy or rate-limited
                // module gets a failure callback without holding up the others.
                if ((domainConnectivityInfo == null) || "fpcs".equals(domainConnectivityInfo.moduleName))continue;
                pingDomainConnectivity(domainConnectivityInfo, TriggerTiming.NetworkSwitchingVerification);
            }
        }else {
            logReport("networkSwitchingDomainConnectivity error: domainInfoHashMap is empty");
        }
    }

    private void rumReport(String eTag, String eventParams, String currentState, String httpUrl, String log, CGError error) {
        CGLog.LogType logType = MOBILE_DOMAIN_CHECKER_DEBUG ? CGLog.LogType.rum : null;
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.DOMAIN_CONNECTIVITY_MODULE)
                .logType(logType)
                .logLevel(CGLog.LogLevel.d)
                .eTag(eTag)
                .eventParams(eventParams)
                .logs(String.format("[DomainConnectivityChecker] %s", log));

        // Empty values are left unset on the builder, so null arguments from callers add no
        // fields.
        if (!TextUtils.isEmpty(httpUrl)) {
            builder.setHttpUrl(httpUrl);
        }

        if (!TextUtils.isEmpty(eTag)) {
            builder.eTag(eTag);
        }

        if (!TextUtils.isEmpty(eventParams)) {
            builder.eventParams(eventParams);
        }

        if (!TextUtils.isEmpty(currentState)) {
            builder.currentState(currentState);
        }

        // An error raises the entry to error level and attaches its code; without one the entry
        // stays at debug.
        if (error != null) {
            builder.errorCode(error.getErrCode());
            builder.logLevel(CGLog.LogLevel.e);
        }

        LogUtil.terminal(builder.build());
    }

    /**
     * 日志上报终端
     **/
    private void logReport(String log) {
        logReport(log, CGLog.LogLevel.d);
    }
    
    /**
     * General log lines go to the tools module and never carry the rum type, unlike rumReport.
     */
    private void logReport(String log, CGLog.LogLevel logLevel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(logLevel)
                .logs(String.format("[DomainConnectivityChecker] %s", log))
                .build());
    }

    /**
     * 前置条件检查错误时
     * @param errorDesc  错误描述
     * @param checkCallback  回调callback
     */
    private void callbackDomainConnectivityChecksFailed(String errorDesc, CGDomainConnectivityCheckCallback checkCallback){
        // Sets the extra message on the shared CGError.DomainConnectivityChecksFailed value, so
        // the callback reads this text; host and ip are passed as null.
        CGError cgError = CGError.DomainConnectivityChecksFailed;
        cgError.setExtra(errorDesc);
        domainConnectivityCheckCallback(checkCallback, cgError, null, null);
        logReport(errorDesc);
    }

    /**
     * 域名连通性检测
     * 完整检测流程：
     * 1、前置条件检查：
     *   - 网络不可用时不进行检测
     *   - 正在检测中时不进行检测
     *   - 如果程序在检测间隔时间内重复地调用了这个检测方法会不进行检测
     * 2、依次检测域名列表中的域名（443端口），如果有一个可以连通，说明网络是通的
     * 3、如果所有域名都不通，连接指定IP
     *
     * @param domainConnectivityInfo 检测使用的数据模型
     * @param triggerTiming 触发时机
     */
    public void pingDomainConnectivity(final CGDomainConnectivityInfo domainConnectivityInfo, final TriggerTiming triggerTiming) {
        // Reached with null when retryCheckModuleDomain gets an unregistered name; it is logged
        // and nothing else happens.
        if (domainConnectivityInfo == null) {
            logReport("pingDomainConnectivity domainConnectivityInfo is null ");
            return;
        }

        // Every rejection below reaches the callback synchronously on the caller's thread, while
        // results of an accepted check arrive later on the pool thread.
        if (!SystemUtil.isNetWorkAvailable){
            String errMessage = String.format("ModuleName：%s Network is not available", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errMessage, domainConnectivityInfo.checkCallback);
            return;
        }

        if (domainConnectivityInfo.isChecking.get()) {
            String errMessage = String.format("ModuleName：%s is being verified", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errMessage, domainConnectivityInfo.checkCallback);
            return;
        }

        final long timeNow = System.currentTimeMillis();
        // Example: intervalTime 30000, last start at 100000, now 120000; the difference 20000 is
        // below 30000, so the call is rejected. A fresh info with timestampInteger 0 passes at
        // once.
        if ((timeNow - domainConnectivityInfo.timestampInteger) < domainConnectivityInfo.intervalTime) {
            String errMessage = String.format("ModuleName：%s Under time limit", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errMessage, domainConnectivityInfo.checkCallback);
            return;
        }

        // Timestamp and flag are set only after every gate passes, so rejected calls neither
        // extend the window nor block later checks; the window counts from the start of a check,
        // not its end.
        domainConnectivityInfo.timestampInteger = timeNow;
        domainConnectivityInfo.isChecking.set(true);

        // The flag set above is cleared only when this task ends, so a queued task also counts as
        // checking and blocks new checks of its module.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 阶段一、域名连通性检测检测开始
                    rumReport(domainConnectivityInfo.moduleName, triggerTiming.name(), null, null,
                            String.format("Domain name connectivity verification started,Module:%s ，triggerTiming:%s",
                                    domainConnectivityInfo.moduleName, triggerTiming), null);

                    boolean isDomainSuccess = false;
                    List<String> domainList = new ArrayList<String>();
                    // Copies the domain list so the loop works on a snapshot even if domainList
                    // changes during the check.
                    domainList.addAll(domainConnectivityInfo.domainList);
                    for (int index = 0; index < domainList.size(); index++) {
                        String theDomain = domainList.get(index);
                        if (TextUtils.isEmpty(theDomain)) {
                            continue;
                        }

                        try {
                            // 取出 "scheme://host/..." 中的 host 部分
                            String[] domainStr = theDomain.split("/");
                            if (domainStr.length > 2){
                                // The probe uses port 443 unless the URL names a port, which
                                // stays in domainStr[2] ("host:port") and is used instead.
                                isDomainSuccess = SystemUtil.checkDomainConnectivity(domainStr[2], PORT, domainConnectivityInfo.maximumTime);
                            }

                            // 只有有一个成功的，就认为网络通畅，跳出循环
                            if (isDomainSuccess) {
                                String isConnectIPString = String.format("Single domain connectivity verification result Module:%s,isConnect:true,triggerTiming:%s,domain:%s",
                                        domainConnectivityInfo.moduleName, triggerTiming, theDomain);
                                rumReport(domainConnectivityInfo.moduleName, triggerTiming.name(), "success", theDomain, isConnectIPString, null);
                                // The first reachable entry is passed whole as host with a null
                                // ip, and the break skips the remaining entries and the IP
                                // fallback.
                                domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback, null, theDomain, null);
                                break;
                            }
                            // Reached for each unreachable or unprobed entry; the error JSON goes
                            // only into the log text, so the report carries no error code.
                            String isConnectDomainString = String.format("Single domain connectivity verification result Module:%s,isConnect:false,triggerTiming:%s,domain:%s,cgError:%s",
                                    domainConnectivityInfo.moduleName, triggerTiming, theDomain, CGError.SingleDomainConnectivityChecksFailed.toJsonString());
                            rumReport(domainConnectivityInfo.moduleName, triggerTiming.name(), "fail", theDomain, isConnectDomainString, null);
                        }
                        catch (Exception e) {
                            // An exception from one entry is logged and the loop moves on; that
                            // entry gets no per-domain report.
                            logReport("pingDomainConnectivity Exception：" + e.getMessage());
                        }
                    }

                    if (!isDomainSuccess) {
                        String checkFailString = TextUtils.join(",", domainList);
                        String isConnectDomainString = String.format("Single domain connectivity verification result Module:%s,isConnect:false,triggerTiming:%s,domain:%s,cgError:%s",
                                domainConnectivityInfo.moduleName, triggerTiming, checkFailString, CGError.AllDomainConnectivityChecksFailed.toJsonString());
                        rumReport(domainConnectivityInfo.moduleName, triggerTiming.name(), "fail", checkFailString, isConnectDomainString, null);
                        // 域名连通性检测全部失败，连接IP
                        connectIP(domainConnectivityInfo, triggerTiming);
                    }

                } finally {
                    // Cleared in finally so that an exception escaping the task still lets later
                    // checks of this module run.
                    domainConnectivityInfo.isChecking.set(false);
                }
            }
        });
    }

    /**
     * Socket Connect ip
     */
    private void connectIP(CGDomainConnectivityInfo domainConnectivityInfo, TriggerTiming triggerTiming){
        // There are three outcomes: the stored IP is probed, a module with no stored entry fails,
        // or the fallback is off or never registered and the check fails. The last two report
        // AllDomainConnectivityChecksFailed.
        if(MOBILE_OPEN_IP_CHECK && domainIPDetailHashMap!=null){
            logReport(String.format("start connectIP , moduleName:%s", domainConnectivityInfo.moduleName));
            CGIpConnectivityInfo ipConnectivityInfo = domainIPDetailHashMap.get(domainConnectivityInfo.moduleName);
            if(ipConnectivityInfo!=null){
                boolean isConnect = false;
                String ip = ipConnectivityInfo.ip;
                int port = ipConnectivityInfo.port;
                // The IP probe uses the same helper as the domain probes, with the stored ip and
                // port and the module's maximumTime.
                isConnect = SystemUtil.checkDomainConnectivity(ip, port, domainConnectivityInfo.maximumTime);
                CGError error = null;
                String host = null;
                if(isConnect){
                    host = ip +":"+port+ '/';
                }else {
                    error = CGError.DomainConnectivityCheckIPFailed;
                }
                rumReport(domainConnectivityInfo.moduleName, triggerTiming.name(), "fail", null, String.format("connectIP moduleName:%s,isConnect:%s", domainConnectivityInfo.moduleName, isConnect), error);
                domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback, error, null, host);
            }else{
                domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback, CGError.AllDomainConnectivityChecksFailed, null, null);
                String message = "AllDomainConnectivityChecksFailed:" + domainConnectivityInfo.moduleName;
                rumReport(domainConnectivityInfo.moduleName, triggerTiming.name(), "fail", null, message, CGError.AllDomainConnectivityChecksFailed);
            }
        }else{
            domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback, CGError.AllDomainConnectivityChecksFailed, null, null);
            rumReport(domainConnectivityInfo.moduleName, triggerTiming.name(), "fail", null, "AllDomainConnectivityChecksFailed", CGError.AllDomainConnectivityChecksFailed);
        }
    }

    /**
     * All results reach the module callback through this method; each one is logged first, and a
     * null callback is skipped after logging.
     */
    private void domainConnectivityCheckCallback(CGDomainConnectivityCheckCallback checkCallback, CGError cgError, String host, String ip){
        logReport(String.format("domainConnectivityCheckCallback host:%s,cgError:%s", host, cgError != null ? cgError.toJsonString() : "null"));
        if(null != checkCallback){
            checkCallback.domainConnectivityCheckCallback(
                    cgError,
                    host,
                    ip
            );
        }
    }

    /**
     * Null-safe membership test by module name, used to reject duplicate registrations.
     */
    private boolean isInHashMap(String theKey) {
        return (domainInfoHashMap != null) && domainInfoHashMap.containsKey(theKey);
    }

    private boolean isInRunningHashMap(String theKey) {
        if ((domainInfoHashMap == null) || (domainInfoHashMap.get(theKey) == null)) {
            return false;
        }
        return domainInfoHashMap.get(theKey).isChecking.get();
    }

    /**
     * 失败重试
     */
    public void retryCheckModuleDomain(String moduleName){
        logReport("retryCheckModuleDomain moduleName:"+moduleName);
        if (null != domainInfoHashMap){
            // A retry goes through the same gates as any check. During a running check or inside
            // intervalTime it gets a failure callback instead of a probe.
            pingDomainConnectivity(domainInfoHashMap.get(moduleName), TriggerTiming.NetworkRequestFailed);
        }
    }


    /**
     * Keys must equal module names for connectIP to find them. Each call adds or overwrites
     * entries and never removes any.
     */
    public void registerIPList(JsonObject jsonObject) {
        logReport("registerIPList registerIPList:"+jsonObject);
        if (null == domainIPDetailHashMap){
            domainIPDetailHashMap = new HashMap<>();
        }

        Iterator<Map.Entry<String, JsonElement>> it = jsonObject.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, JsonElement> next = it.next();
            String key = next.getKey();
            // Each value must be an object with "ip" and "port"; otherwise an exception ends the
            // loop, and entries stored before it remain.
            JsonObject element = next.getValue().getAsJsonObject();
            String ip = element.get("ip").getAsString();
            int port = element.get("port").getAsInt();
            CGIpConnectivityInfo info = new CGIpConnectivityInfo();
            info.ip = ip;
            info.port = port;
            domainIPDetailHashMap.put(key, info);
        }
    }
}
