/*
 * Keeps one shared, rotating pool of proxies for the process. On first use the constructor builds
 * an HTTP client that never uses a proxy and seeds the fallback list. It then resolves the remote
 * list URL from classpath properties, starts a 60-second refresh on a daemon thread and fills the
 * queue once. Each refresh empties the queue and refills it from the remote JSON list or, if that
 * yields no usable entry, from a copy of the local list. getProxy hands out entries round-robin,
 * and refresh, getProxy and the mutators share the instance lock so their steps never interleave.
 */
package com.weldanex.http.proxy;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 代理池管理类（单例模式）
 * <p>
 * 代理来源：
 * <ul>
 *   <li>优先从远程 API 获取（自动调用 configureRemote）</li>
 *   <li>远程失败时自动降级为本地代理池</li>
 * </ul>
 * </p>
 * <p>
 * 远程 API 地址来源（优先级从高到低）：
 * <ol>
 *   <li>{@code application-<profile>.properties} 中的 {@code proxy.api.url}</li>
 *   <li>{@code application.properties} 中的 {@code proxy.api.url}</li>
 *   <li>{@code proxy.properties} 中的 {@code proxy.api.url}</li>
 *   <li>代码中的兜底默认值</li>
 * </ol>
 * </p>
 * <p>
 * 远程 API 响应格式：
 * <pre>
 * {
 *   "code": 200,
 *   "message": "获取代理成功, 共3条",
 *   "data": [
 *     {"host": "...", "port": ..., "type": "SOCKS", "username": "...", "password": "..."},
 *     ...
 *   ]
 * }
 * </pre>
 * 业务代码只需：
 * <pre>
 * ProxyPool pool = ProxyPool.getInstance();
 * ProxyInfo proxy = pool.getProxy();
 * </pre>
 * </p>
 * <p>
 * 如需手动配置远程 API（如动态切换地址）：<br>
 * <pre>
 * ProxyPool.getInstance().configureRemote("http://api.example.com/proxy/list", 60);
 * </pre>
 * </p>
 */
@Log4j2
public class ProxyPool {

    /**
     * Live rotation order read by getProxy; it is rebuilt on every refresh, so a proxy added with
     * addProxy stays in rotation after a refresh only when that refresh falls back to the local
     * list.
     */
    private final ConcurrentLinkedQueue<ProxyInfo> proxyQueue = new ConcurrentLinkedQueue<>();
    /**
     * 本地代理列表，作为远程 API 的降级 fallback，也可通过 addProxy 动态添加
     */
    private final List<ProxyInfo> localProxies = Collections.synchronizedList(new ArrayList<>());

    /**
     * Null means refresh skips the remote step and goes straight to the local list.
     */
    private volatile String remoteUrl;
    private int remoteTimeoutMs = 5000;

    /**
     * Holds the current refresh executor; startAutoRefresh replaces it and stopAutoRefresh sets it
     * back to null.
     */
    private volatile ScheduledExecutorService scheduler;

    /**
     * 专门用于获取远程代理列表的客户端，强制不使用代理
     */
    private OkHttpClient directClient;

    private ProxyPool() {
        // Field initializers run before this body, so remoteTimeoutMs is already 5000 here and all
        // three timeouts are 5 seconds; Proxy.NO_PROXY keeps the list fetch from going through any
        // proxy.
        this.directClient = new OkHttpClient.Builder().connectTimeout(remoteTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(remoteTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(remoteTimeoutMs, TimeUnit.MILLISECONDS).proxy(Proxy.NO_PROXY).build();
        // 初始化默认本地代理，作为远程 API 的降级 fallback
        initDefaultLocalProxies();
        // 从配置文件读取远程地址，兜底默认值
        String apiUrl = loadApiUrlFromConfig();
        log.info("远程代理 API 地址: {}", apiUrl);
        // The schedule's first run comes one full interval later, so the synchronous refresh below
        // is what fills the queue before the first getProxy call.
        configureRemote(apiUrl, 60);
        // 初始化时自动从远程拉取一次；如远程失败则降级为本地代理
        refresh();
    }

    /**
     * 从配置文件中读取远程代理地址，支持 spring.profiles.active 选择环境
     * <p>
     * 读取顺序（从低到高优先级）：
     * <ol>
     *   <li>application.properties（基础配置，及激活 profile）</li>
     * </ol>
     * 即：application.properties 决定环境 → application-<env>.properties 覆盖具体配置。
     * </p>
     *
     * @return 远程 API 地址
     */
    private static String loadApiUrlFromConfig() {
        // 1. 优先从 application.properties（含 profile 覆盖）中读取
        String url = loadFromApplicationWithProfile();
        // Application settings win over proxy.properties even when both define the key; a blank
        // value counts as absent, so the lookup falls through to the next source.
        if (url != null) {
            return url;
        }
        // 2. 从 proxy.properties 读取
        url = loadFromProperties("proxy.properties");
        if (url != null) {
            return url;
        }
        // 3. 返回默认兜底地址
        return "https://proxy-api.example/auto-task/proxy/list";
    }

    /**
     * 从 application.properties 中的 spring.profiles.active 指定的环境加载配置
     * <p>
     * 类似 Spring Boot：application.properties 为基础配置，
     * application-<env>.properties 为激活 profile 的覆盖配置。
     * </p>
     *
     * @return 配置中的 proxy.api.url，未配置时返回 null
     */
    private static String loadFromApplicationWithProfile() {
        Properties props = new Properties();
        // Without a base application.properties the profile file is never read, even if it exists,
        // and the caller moves on to proxy.properties.
        if (!loadInto(props, "application.properties")) {
            return null;
        }
        // 读取 spring.profiles.active，加载对应环境的配置文件
        String profiles = props.getProperty("spring.profiles.active", "").trim();
        if (StrUtil.isNotBlank(profiles)) {
            // Only the first profile in a comma list is used; for example "dev, test" loads
            // application-dev.properties and ignores test.
            String firstProfile = profiles.split(",")[0].trim();
            if (StrUtil.isNotBlank(firstProfile)) {
                // Loaded into the same Properties object, so keys in the profile file overwrite
                // the base ones; a missing profile file is skipped.
                loadInto(props, "application-" + firstProfile + ".properties");
            }
        }
        String url = props.getProperty("proxy.api.url", "").trim();
        return StrUtil.isNotBlank(url) ? url : null;
    }

    /**
     * 将指定 properties 文件内容加载到目标 Properties（同名键会被覆盖）
     */
    private static boolean loadInto(Properties props, String fileName) {
        // Names are resolved on this class's class loader, so they are classpath-relative; a read
        // error is logged and reported as false instead of being thrown.
        try (InputStream in = ProxyPool.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in != null) {
                props.load(in);
                return true;
            }
        } catch (Exception e) {
            log.warn("读取 {} 失败: {}", fileName, e.getMessage());
        }
        return false;
    }

    /**
     * 从 classpath 下的 properties 文件中读取 proxy.api.url
     *
     * @param fileName 配置文件名
     * @return 配置中的 proxy.api.url，未配置时返回 null
     */
    private static String loadFromProperties(String fileName) {
        Properties props = new Properties();
        if (!loadInto(props, fileName)) {
            return null;
        }
        String url = props.getProperty("proxy.api.url", "").trim();
        return StrUtil.isNotBlank(url) ? url : null;
    }


    /**
     * 内部静态类实现单例
     */
    private static class Holder {
        /**
         * Built on first access to Holder, that is, the first getInstance call; class
         * initialization runs this once, and the constructor's network fetch happens on that
         * caller's thread.
         */
        private static final ProxyPool INSTANCE = new ProxyPool();
    }

    public static ProxyPool getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 配置远程 API 地址，配置后初始化及后续 refresh 会优先从该地址拉取代理列表
     *
     * @param url 代理列表 API 地址
     */
    public synchronized void configureRemote(String url) {
        // A blank URL switches the remote source off instead of being rejected.
        if (StrUtil.isBlank(url)) {
            this.remoteUrl = null;
            return;
        }
        this.remoteUrl = url;
    }

    /**
     * 配置远程 API 地址，并设置自动刷新间隔
     *
     * @param url                     代理列表 API 地址
     * @param refreshIntervalSeconds 自动刷新间隔（秒）
     */
    public synchronized void configureRemote(String url, long refreshIntervalSeconds) {
        configureRemote(url);
        // Zero or a negative interval leaves any existing schedule untouched; only a positive
        // interval replaces it.
        if (refreshIntervalSeconds > 0) {
            startAutoRefresh(refreshIntervalSeconds);
        }
    }

    /**
     * 设置远程 API 请求超时（毫秒），默认 5000ms
     */
    public synchronized void setRemoteTimeout(int timeoutMs) {
        this.remoteTimeoutMs = timeoutMs;
        this.directClient = directClient.newBuilder().connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS).writeTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
    }

    /**
     * 刷新代理池：优先从远程 API 拉取，失败则从本地代理列表拷贝一份
     */
    public synchronized void refresh() {
        // The queue is emptied before fetching, but getProxy waits on the same lock and never sees
        // this state; size(), which takes no lock, can report 0 meanwhile.
        proxyQueue.clear();
        boolean loadedFromRemote = false;
        if (StrUtil.isNotBlank(remoteUrl)) {
            loadedFromRemote = refreshFromRemote();
        }
        // Any remote failure ends here: bad HTTP status, empty body, JSON code other than 200,
        // empty data or no parsable entry. So the queue is refilled whenever localProxies has
        // entries.
        if (!loadedFromRemote) {
            refreshFromLocal();
        }
    }

    /**
     * 从远程 API 拉取代理列表到队列
     *
     * @return true 表示远程获取到了可用数据
     */
    private boolean refreshFromRemote() {
        // 1. 构建请求（通过不使用代理的客户端发送）
        // try-with-resources closes the response on every early return; a malformed URL and any I/O
        // or parse exception land in the catch below and count as a failed fetch.
        try (Response response = directClient.newCall(
                new Request.Builder().url(remoteUrl).get().build()).execute()) {
            // 2. 校验响应
            if (!response.isSuccessful()) {
                log.warn("远程代理 API 返回非成功状态码: {}", response.code());
                return false;
            }
            ResponseBody body = response.body();
            if (body == null) {
                log.warn("远程代理 API 响应体为空");
                return false;
            }
            // 3. 使用 FastJSON 解析响应
            String json = body.string();
            if (StrUtil.isBlank(json)) {
                log.warn("远程代理 API 返回空内容");
                return false;
            }
            JSONObject responseObj = JSON.parseObject(json);
            if (responseObj == null) {
                log.warn("远程代理 API 返回非 JSON 格式");
                return false;
            }
            // 4. 校验响应码
            int code = responseObj.getIntValue("code");
            if (code != 200) {
                log.warn("远程代理 API 返回非 200 状态码: code={}, msg={}", code, responseObj.getString("message"));
                return false;
            }
            // 5. 提取代理列表数据，逐个解析为 ProxyInfo
            JSONArray dataArray = responseObj.getJSONArray("data");
            if (dataArray == null || dataArray.isEmpty()) {
                log.warn("远程代理 API 返回 data 为空");
                return false;
            }
            int count = 0;
            for (int i = 0; i < dataArray.size(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                if (item != null) {
                    try {
                        // An entry with a missing type, or a type other than DIRECT, HTTP or SOCKS
                        // after upper-casing, throws and only that entry is skipped; the rest of
                        // the array is still read.
                        Proxy.Type type = Proxy.Type.valueOf(item.getString("type").toUpperCase());
                        ProxyInfo proxy = new ProxyInfo(item.getString("host"), item.getIntValue("port"), type, item.getString("username"), item.getString("password"));
                        proxyQueue.offer(proxy);
                        count++;
                    } catch (Exception e) {
                        log.warn("解析代理项失败: {}", e.getMessage());
                    }
                }
            }
            // Partial success counts: one good entry out of three is enough to skip the local
            // fallback.
            return count > 0;
        } catch (Exception e) {
            log.error("从远程 API 获取代理失败: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 从本地代理列表拷贝一份到队列，作为远程失败时的降级方案
     */
    private void refreshFromLocal() {
        // The snapshot copy means later changes to localProxies reach the queue only at the next
        // refresh, or at once through addProxy and removeProxy, which update both.
        proxyQueue.addAll(new ArrayList<>(localProxies));
    }

    /**
     * 启动自动刷新调度任务
     *
     * @param intervalSeconds 刷新间隔（秒）
     */
    private void startAutoRefresh(long intervalSeconds) {
        // Shuts down the previous executor first, so repeated configureRemote calls leave a single
        // refresher thread; reached only from synchronized configureRemote.
        stopAutoRefresh();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "proxy-pool-refresher");
            // Daemon, so the refresher thread does not keep the JVM running.
            t.setDaemon(true);
            return t;
        });
        // Fixed rate, with the first run one interval out; while a run is fetching, getProxy and
        // the other synchronized methods wait on the same lock.
        scheduler.scheduleAtFixedRate(this::refresh, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * 停止自动刷新调度任务
     */
    public synchronized void stopAutoRefresh() {
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdown lets a run already in progress finish but cancels later periodic runs.
            scheduler.shutdown();
            scheduler = null;
            log.info("代理池定时刷新已停止");
        }
    }

    /**
     * 获取一个代理（轮询）
     *
     * @return 代理信息，队列为空时返回 null
     */
    public synchronized ProxyInfo getProxy() {
        if (proxyQueue.isEmpty()) {
            return null;
        }
        // Poll then offer moves the head to the tail: with A, B, C queued, four calls return A, B,
        // C, A. The lock keeps two callers from interleaving these steps.
        ProxyInfo proxy = proxyQueue.poll();
        proxyQueue.offer(proxy); // 放回队尾，实现轮询
        return proxy;
    }

    /**
     * 添加自定义代理到本地列表（会在下次 refresh 远程失败时作为 fallback），同时立即加入运行队列
     *
     * @param proxy 代理信息
     */
    public synchronized void addProxy(ProxyInfo proxy) {
        // Adding the same proxy twice puts it in the rotation twice, so it is handed out twice as
        // often.
        localProxies.add(proxy);
        proxyQueue.offer(proxy);
    }

    /**
     * 移除指定代理（从本地列表和运行队列中同时移除）
     */
    public synchronized void removeProxy(ProxyInfo proxy) {
        // Both removals match by equals and drop only the first match, so a proxy added twice
        // stays once in each collection.
        localProxies.remove(proxy);
        proxyQueue.remove(proxy);
    }

    /**
     * 清空本地代理列表（不影响当前运行队列）
     */
    public synchronized void clearLocalProxies() {
        // The queue keeps its entries until the next refresh; if that refresh also falls back, the
        // pool becomes empty and getProxy returns null.
        localProxies.clear();
    }

    /**
     * 获取代理池大小
     */
    public int size() {
        // Takes no lock, so a call during refresh can see 0; ConcurrentLinkedQueue.size walks the
        // whole queue.
        return proxyQueue.size();
    }

    /**
     * 初始化默认的本地代理列表，作为远程 API 的降级 fallback
     */
    private void initDefaultLocalProxies() {
        // Three SOCKS entries sharing port 9091 and credentials; they are the fallback whenever
        // the remote list yields nothing.
        localProxies.add(new ProxyInfo("203.0.113.10", 9091, Proxy.Type.SOCKS, "<PROXY_USERNAME>", "<PROXY_PASSWORD>"));
        localProxies.add(new ProxyInfo("203.0.113.11", 9091, Proxy.Type.SOCKS, "<PROXY_USERNAME>", "<PROXY_PASSWORD>"));
        localProxies.add(new ProxyInfo("203.0.113.12", 9091, Proxy.Type.SOCKS, "<PROXY_USERNAME>", "<PROXY_PASSWORD>"));
    }
}
