/*
 * Wraps OkHttp into one configurable client for GET, JSON POST, form POST and JSON PATCH calls.
 * Each call can return the raw Response, the body as a String, or a fastjson JSONObject. The
 * Builder fixes timeouts, retry count, redirect following, cookie keeping and TLS handling once,
 * and the constructor turns them into a single base client. Request methods build an okhttp
 * Request and pass it to one of two execute overloads: the boolean form draws proxies from the
 * ProxyPool singleton and retries, while the ProxyInfo form makes one attempt through the given
 * proxy. Per-proxy clients are derived from the base client and cached, so they share its
 * connection pool, cookie jar and settings.
 */
package com.weldanex.http;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONObject;
import com.weldanex.http.proxy.ProxyInfo;
import com.weldanex.http.proxy.ProxyPool;
import com.weldanex.http.util.HeadersUtils;
import com.weldanex.http.util.PersistentCookieJar;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Log4j2
public class HttpUtil {

    /**
     * Template for every other client here: proxied and no-redirect clients come from its
     * newBuilder, so its settings and connection pool reach all of them.
     */
    private final OkHttpClient baseClient;
    /**
     * Number of pooled-proxy attempts before the final direct attempt; at zero or below the retry
     * loop is skipped and only the direct call runs.
     */
    private final int maxRetry;
    /**
     * The same jar instance is given to the base client and so to every derived client, so cookies
     * set through one proxy are sent through any other.
     */
    @Getter
    private final CookieJar cookieJar;
    // 代理 Key 缓存 → Client
    private final ConcurrentHashMap<String, OkHttpClient> proxyClientCache = new ConcurrentHashMap<>();
    // 代理 host:port → 带账号的代理，供全局 Authenticator 查找
    private static final ConcurrentHashMap<String, ProxyInfo> PROXY_AUTH = new ConcurrentHashMap<>();

    /**
     * Defaults are 30-second connect, read and write timeouts, 3 retries, redirects followed, no
     * cookie storage and standard certificate checks.
     */
    public static class Builder {
        private int connectTimeout = 30;
        private int readTimeout = 30;
        private int writeTimeout = 30;
        private int maxRetry = 3;
        private boolean redirect = true;
        private boolean cookieJar = false;
        private boolean sslUnsafe = false;

        public Builder sslUnsafe(boolean enable) {
            this.sslUnsafe = enable;
            return this;
        }

        public Builder connectTimeout(int seconds) {
            this.connectTimeout = seconds;
            return this;
        }

        public Builder readTimeout(int seconds) {
            this.readTimeout = seconds;
            return this;
        }

        public Builder writeTimeout(int seconds) {
            this.writeTimeout = seconds;
            return this;
        }

        public Builder maxRetry(int times) {
            this.maxRetry = times;
            return this;
        }

        public Builder redirect(boolean redirect) {
            this.redirect = redirect;
            return this;
        }

        public Builder cookieJar(boolean enable) {
            this.cookieJar = enable;
            return this;
        }

        public HttpUtil build() {
            return new HttpUtil(this);
        }
    }

    private HttpUtil(Builder builder) {
        this.maxRetry = builder.maxRetry;
        // With cookies on, a PersistentCookieJar keeps them in memory per host; otherwise OkHttp's
        // NO_COOKIES neither stores nor sends any.
        this.cookieJar = builder.cookieJar ? new PersistentCookieJar() : CookieJar.NO_COOKIES;

        // Up to 200 idle connections are kept for 3 minutes, and proxied clients built from this
        // one share that pool.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(builder.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(builder.readTimeout, TimeUnit.SECONDS)
                .writeTimeout(builder.writeTimeout, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(200, 3, TimeUnit.MINUTES))
                .followRedirects(builder.redirect)
                .cookieJar(cookieJar);

        // In this mode certificate chains and host names are accepted without checks, and the JDK
        // disabled-algorithm lists are emptied through Security.setProperty, which changes them
        // for the whole JVM and not just this client.
        if (builder.sslUnsafe) {
            try {
                // 放行不安全算法
                Security.setProperty("jdk.certpath.disabledAlgorithms", "");
                Security.setProperty("jdk.tls.disabledAlgorithms", "");

                // 信任所有证书
                X509TrustManager trustAllCerts = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAllCerts}, new SecureRandom());

                clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustAllCerts)
                        .hostnameVerifier((hostname, session) -> true);

            } catch (Exception e) {
                // Any failure getting or initialising the TLS context aborts construction with an
                // unchecked exception.
                throw new RuntimeException("SSL配置失败", e);
            }

            // 配置协议降级
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .allEnabledTlsVersions()
                    .allEnabledCipherSuites()
                    .build();
            clientBuilder.connectionSpecs(CollUtil.newArrayList(spec, ConnectionSpec.CLEARTEXT));
        } else {
            clientBuilder.connectionSpecs(CollUtil.newArrayList(
                    ConnectionSpec.MODERN_TLS,
                    ConnectionSpec.COMPATIBLE_TLS,
                    ConnectionSpec.CLEARTEXT
            ));
        }

        this.baseClient = clientBuilder.build();
    }

    /* ================= 内部通用执行 ================= */
    private Response execute(Request request, boolean useProxy) throws IOException {
        // Holds only the most recent failure, which is attached to the fallback's exception as
        // suppressed.
        IOException lastException = null;

        for (int i = 0; i < maxRetry; i++) {
            ProxyInfo proxyInfo = useProxy ? ProxyPool.getInstance().getProxy()
                    : null;

            try {
                return execute(request, proxyInfo);
            } catch (IOException e) {
                lastException = e;

                // If the pool hands back null, the attempt goes through baseClient and lands in
                // the no-proxy branch.
                if (proxyInfo != null) {
                    log.error("请求失败，移除代理 {}，重试次数 {}，错误信息 {}", proxyInfo, i, e.getMessage());
                    ProxyPool.getInstance().removeProxy(proxyInfo);
                } else {
                    log.error("请求失败（无代理），重试次数 {}，错误信息 {}", i ,e.getMessage());
                }
            }
        }

        // 最后一次无代理尝试
        try {
            // The fallback always uses baseClient, whatever useProxy was.
            return baseClient.newCall(request).execute();
        } catch (IOException fallbackEx) {
            // Still null when maxRetry was zero or below, since the loop never ran.
            if (lastException != null) {
                fallbackEx.addSuppressed(lastException);
            }
            throw fallbackEx;
        }
    }

    /**
     * Makes one attempt with no retry, and the proxy is not removed from the pool on failure; a
     * null proxy means the base client.
     */
    private Response execute(Request request, ProxyInfo proxyInfo) throws IOException {
        OkHttpClient client = buildClientWithProxy(proxyInfo);
        return client.newCall(request).execute();
    }

    private OkHttpClient buildClientWithProxy(ProxyInfo proxyInfo) {
        if (proxyInfo == null) {
            return baseClient;
        }
        String cacheKey = proxyInfo.getHost() + ":" + proxyInfo.getPort() +
                (proxyInfo.isAuth() ? "@" + proxyInfo.getUsername() : "");

        // computeIfAbsent builds at most once per key, so the credential setup below runs only
        // when a key is first seen.
        return proxyClientCache.computeIfAbsent(cacheKey, key -> {
            Proxy proxy = new Proxy(proxyInfo.getType(),
                    new InetSocketAddress(proxyInfo.getHost(), proxyInfo.getPort()));
            OkHttpClient.Builder builder = baseClient.newBuilder().proxy(proxy);

            if (proxyInfo.isAuth()) {
                // SOCKS 认证走全局 Authenticator，按代理 host:port 取各自的账号
                PROXY_AUTH.put(proxyInfo.getHost() + ":" + proxyInfo.getPort(), proxyInfo);
                // setDefault replaces the JVM-wide Authenticator each time a new credentialed
                // client is built. Every installed instance reads the same static map, so
                // whichever is current answers for all proxies.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Unknown host:port pairs get null, which offers no credentials.
                        ProxyInfo auth = PROXY_AUTH.get(getRequestingHost() + ":" + getRequestingPort());
                        return auth == null ? null : new PasswordAuthentication(auth.getUsername(),
                                auth.getPassword().toCharArray());
                    }
                });
                // HTTP 代理的 407 由 OkHttp 的 proxyAuthenticator 应答
                builder.proxyAuthenticator((route, response) -> response.request().newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(proxyInfo.getUsername(), proxyInfo.getPassword()))
                        .build());
            }
            return builder.build();
        });
    }

    /**
     * body.string() reads the whole body into memory; closing is left to the callers'
     * try-with-resources. The status code is not checked, so an error page's text is returned like
     * any other body.
     */
    private String readBody(Response response, String url) throws IOException {
        ResponseBody body = response.body();
        if (body == null) throw new IOException("Response body is null for url: " + url);
        return body.string();
    }

    /* ================= GET ================= */
    public String getString(String url, Map<String, String> headers) throws IOException {
        return getString(url, headers, true);
    }

    public String getString(String url) throws IOException {
        return getString(url, null, true);
    }

    public String getString(String url, boolean useProxy) throws IOException {
        return getString(url, null, useProxy);
    }

    public String getString(String url, Map<String, String> headers, boolean useProxy) throws IOException {
        // The Response is closed once the body is read, freeing its connection for the pool.
        try (Response response = getResponse(url, headers, useProxy)) {
            return readBody(response, url);
        }
    }

    public String getString(String url, Map<String, String> headers, ProxyInfo proxyInfo) throws IOException {
        try (Response response = getResponse(url, headers, proxyInfo)) {
            return readBody(response, url);
        }
    }

    public JSONObject getJson(String url, Map<String, String> headers, boolean useProxy) throws IOException {
        // The body is parsed without checking the status first, so parse problems come from
        // fastjson rather than as IOException.
        return JSONObject.parseObject(getString(url, headers, useProxy));
    }

    public JSONObject getJson(String url, boolean useProxy) throws IOException {
        return getJson(url, null, useProxy);
    }

    public JSONObject getJson(String url) throws IOException {
        return getJson(url, null, true);
    }

    public Response getResponse(String url, boolean useProxy) throws IOException {
        return getResponse(url, null, useProxy);
    }

    public Response getResponse(String url) throws IOException {
        // Sends through the proxy pool by default.
        return getResponse(url, null, true);
    }

    /**
     * The caller owns the returned Response and must close it. Headers go through
     * HeadersUtils.convertRepeatably together with the URL, unlike the JSON methods.
     */
    public Response getResponse(String url, Map<String, String> headers, boolean useProxy) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(url).get();
        requestBuilder.headers(HeadersUtils.convertRepeatably(url, headers));
        Request request = requestBuilder.build();
        return execute(request, useProxy);
    }

    /**
     * One attempt through the given proxy, or direct when it is null, with no retries.
     */
    public Response getResponse(String url, Map<String, String> headers, ProxyInfo proxyInfo) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(url).get();
        requestBuilder.headers(HeadersUtils.convertRepeatably(url, headers));
        Request request = requestBuilder.build();
        return execute(request, proxyInfo);
    }

    /* ================= POST JSON ================= */
    public String postJsonString(String url, String jsonBody, Map<String, String> headers) throws IOException {
        return postJsonString(url, jsonBody, headers, true);
    }

    public String postJsonString(String url, String jsonBody, boolean useProxy) throws IOException {
        return postJsonString(url, jsonBody, null, useProxy);
    }

    public String postJsonString(String url, String jsonBody) throws IOException {
        return postJsonString(url, jsonBody, null, true);
    }

    public String postJsonString(String url, String jsonBody, Map<String, String> headers, boolean useProxy) throws IOException {
        try (Response response = postJsonResponse(url, jsonBody, headers, useProxy)) {
            return readBody(response, url);
        }
    }

    public String postJsonString(String url, String jsonBody, Map<String, String> headers, ProxyInfo proxyInfo) throws IOException {
        try (Response response = postJsonResponse(url, jsonBody, headers, proxyInfo)) {
            return readBody(response, url);
        }
    }

    public JSONObject postJsonJson(String url, String jsonBody, Map<String, String> headers, boolean useProxy) throws IOException {
        return JSONObject.parseObject(postJsonString(url, jsonBody, headers, useProxy));
    }

    public JSONObject postJsonJson(String url, String jsonBody, boolean useProxy) throws IOException {
        return postJsonJson(url, jsonBody, null, useProxy);
    }

    public JSONObject postJsonJson(String url, String jsonBody) throws IOException {
        return postJsonJson(url, jsonBody, null, true);
    }

    public Response postJsonResponse(String url, String jsonBody, boolean useProxy) throws IOException {
        return postJsonResponse(url, jsonBody, null, useProxy);
    }

    public Response postJsonResponse(String url, String jsonBody) throws IOException {
        return postJsonResponse(url, jsonBody, null, true);
    }

    public Response postJsonResponse(String url, String jsonBody, Map<String, String> headers, boolean useProxy) throws IOException {
        // RequestBody.create with a String encodes the JSON text as UTF-8.
        RequestBody body = RequestBody.create(jsonBody, MediaType.parse("application/json"));
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        // header() replaces any earlier value of the same name; a null or empty map adds no
        // headers.
        if (CollUtil.isNotEmpty(headers)) headers.forEach(requestBuilder::header);
        Request request = requestBuilder.build();
        return execute(request, useProxy);
    }

    public Response postJsonResponse(String url, String jsonBody, Map<String, String> headers, ProxyInfo proxyInfo) throws IOException {
        RequestBody body = RequestBody.create(jsonBody, MediaType.parse("application/json"));
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        if (CollUtil.isNotEmpty(headers)) headers.forEach(requestBuilder::header);
        Request request = requestBuilder.build();
        return execute(request, proxyInfo);
    }

    /* ================= POST FORM ================= */
    public String postFormString(String url, Map<String, String> formData, Map<String, String> headers) throws IOException {
        return postFormString(url, formData, headers, true);
    }

    public String postFormString(String url, Map<String, String> formData, boolean useProxy) throws IOException {
        return postFormString(url, formData, null, useProxy);
    }

    public String postFormString(String url, Map<String, String> formData) throws IOException {
        return postFormString(url, formData, null, true);
    }

    public String postFormString(String url, Map<String, String> formData, Map<String, String> headers, boolean useProxy) throws IOException {
        try (Response response = postFormResponse(url, formData, headers, useProxy)) {
            return readBody(response, url);
        }
    }

    public String postFormString(String url, Map<String, String> formData, Map<String, String> headers, ProxyInfo proxyInfo) throws IOException {
        try (Response response = postFormResponse(url, formData, headers, proxyInfo)) {
            return readBody(response, url);
        }
    }

    /**
     * formData must not be null because forEach is called on it directly. FormBody.Builder.add
     * URL-encodes each name and value.
     */
    public Response postFormResponse(String url, Map<String, String> formData, Map<String, String> headers, boolean useProxy) throws IOException {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formData.forEach(formBuilder::add);
        Request.Builder requestBuilder = new Request.Builder().url(url).post(formBuilder.build());
        requestBuilder.headers(HeadersUtils.convertRepeatably(url, headers));
        Request request = requestBuilder.build();
        return execute(request, useProxy);
    }

    /**
     * This is the single-attempt form of the form post, through the given proxy or direct when it
     * is null.
     */
    public Response postFormResponse(String url, Map<String, String> formData, Map<String, String> headers, ProxyInfo proxyInfo) throws IOException {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formData.forEach(formBuilder::add);
        Request.Builder requestBuilder = new Request.Builder().url(url).post(formBuilder.build());
        requestBuilder.headers(HeadersUtils.convertRepeatably(url, headers));
        Request request = requestBuilder.build();
        return execute(request, proxyInfo);
    }

    /* ================= PATCH ================= */
    public String patchJsonString(String url, String jsonBody, Map<String, String> headers) throws IOException {
        return patchJsonString(url, jsonBody, headers, true);
    }

    public String patchJsonString(String url, String jsonBody, boolean useProxy) throws IOException {
        return patchJsonString(url, jsonBody, null, useProxy);
    }

    public String patchJsonString(String url, String jsonBody) throws IOException {
        return patchJsonString(url, jsonBody, null, true);
    }

    public String patchJsonString(String url, String jsonBody, Map<String, String> headers, boolean useProxy) throws IOException {
        try (Response response = patchJsonResponse(url, jsonBody, headers, useProxy)) {
            return readBody(response, url);
        }
    }

    public String patchJsonString(String url, String jsonBody, Map<String, String> headers, ProxyInfo proxyInfo) throws IOException {
        try (Response response = patchJsonResponse(url, jsonBody, headers, proxyInfo)) {
            return readBody(response, url);
        }
    }

    /**
     * Builds the request the same way as postJsonResponse, but with the PATCH method.
     */
    public Response patchJsonResponse(String url, String jsonBody, Map<String, String> headers, boolean useProxy) throws IOException {
        RequestBody body = RequestBody.create(jsonBody, MediaType.parse("application/json"));
        Request.Builder requestBuilder = new Request.Builder().url(url).patch(body);
        if (CollUtil.isNotEmpty(headers)) headers.forEach(requestBuilder::header);
        Request request = requestBuilder.build();
        return execute(request, useProxy);
    }

    public Response patchJsonResponse(String url, String jsonBody, Map<String, String> headers, ProxyInfo proxyInfo) throws IOException {
        RequestBody body = RequestBody.create(jsonBody, MediaType.parse("application/json"));
        Request.Builder requestBuilder = new Request.Builder().url(url).patch(body);
        if (CollUtil.isNotEmpty(headers)) headers.forEach(requestBuilder::header);
        Request request = requestBuilder.build();
        return execute(request, proxyInfo);
    }

    public String getRedirectUrl(String url) throws IOException {
        return getRedirectUrl(url, true);
    }

    /**
     * Draws only one proxy from the pool; there is no retry and a failing proxy stays in the pool.
     */
    public String getRedirectUrl(String url, boolean useProxy) throws IOException {
        ProxyInfo proxyInfo = useProxy ? ProxyPool.getInstance().getProxy() : null;
        return getRedirectUrl(url, proxyInfo);
    }

    /**
     * The no-redirect client is built fresh on each call and never cached, but it still shares the
     * source client's connection pool. The result is the first response's Location header as sent,
     * possibly relative. It is null when the response is not a redirect or carries no such header.
     */
    public String getRedirectUrl(String url, ProxyInfo proxyInfo) throws IOException {
        // 构建一个 `followRedirects = false` 的客户端
        OkHttpClient client = buildClientWithProxy(proxyInfo)
                .newBuilder()
                .followRedirects(false)
                .build();
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            return response.header("Location");
        }
    }
}
