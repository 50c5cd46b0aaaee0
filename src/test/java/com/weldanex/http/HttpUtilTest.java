package com.weldanex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.weldanex.http.proxy.ProxyInfo;
import com.weldanex.http.proxy.ProxyPool;
import com.weldanex.http.proxy.ProxyPoolTest;

import java.io.IOException;
import java.net.Authenticator;
import java.net.Proxy;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpUtilTest {

    private final MockWebServer server = new MockWebServer();
    private final HttpUtil http = new HttpUtil.Builder().maxRetry(1).build();

    @BeforeEach
    void setUp() throws Exception {
        ProxyPoolTest.emptyPool();
        server.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        ProxyPoolTest.emptyPool();
        server.shutdown();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    @Test
    void getSendsBrowserHeadersAndReadsStringAndJson() throws Exception {
        String url = url("/page");
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));

        assertEquals("hello", http.getString(url));
        JSONObject json = http.getJson(url);

        assertTrue(json.getBooleanValue("ok"));
        RecordedRequest request = server.takeRequest();
        assertEquals("GET /page HTTP/1.1", request.getRequestLine());
        assertTrue(request.getHeader("User-Agent").startsWith("Mozilla/5.0"));
        assertEquals("zh-CN,zh;q=0.9", request.getHeader("Accept-Language"));
        assertEquals("127.0.0.1", request.getHeader("Host"));
        assertEquals(url, request.getHeader("Referer"));
    }

    @Test
    void getGoesThroughAProxyFromTheRemoteList() throws Exception {
        try (MockWebServer listServer = new MockWebServer()) {
            listServer.enqueue(new MockResponse().setBody("{\"code\":200,\"message\":\"ok\",\"data\":[{\"host\":\"127.0.0.1\",\"port\":"
                    + server.getPort() + ",\"type\":\"HTTP\"}]}"));
            ProxyPool.getInstance().configureRemote("http://127.0.0.1:" + listServer.getPort() + "/auto-task/proxy/list");
            ProxyPool.getInstance().refresh();
        }
        server.enqueue(new MockResponse().setBody("proxied"));
        String url = url("/target");

        assertEquals("proxied", http.getString(url));
        assertEquals("GET " + url + " HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    void postJsonSendsTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":7}"));

        JSONObject answer = http.postJsonJson(url("/items"), "{\"name\":\"a\"}");

        assertEquals(7, answer.getIntValue("id"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"name\":\"a\"}", request.getBody().readUtf8());
    }

    @Test
    void postFormSendsEncodedFields() throws Exception {
        server.enqueue(new MockResponse().setBody("done"));
        Map<String, String> form = new HashMap<>();
        form.put("q", "a b");

        assertEquals("done", http.postFormString(url("/form"), form));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        assertEquals("q=a%20b", request.getBody().readUtf8());
    }

    @Test
    void patchJsonSendsTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("patched"));

        assertEquals("patched", http.patchJsonString(url("/items/7"), "{\"name\":\"b\"}"));

        RecordedRequest request = server.takeRequest();
        assertEquals("PATCH", request.getMethod());
        assertEquals("{\"name\":\"b\"}", request.getBody().readUtf8());
    }

    @Test
    void getRedirectUrlReturnsLocationWithoutFollowing() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
        server.enqueue(new MockResponse().setBody("next"));

        assertEquals("/next", http.getRedirectUrl(url("/start")));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    void httpsToASelfSignedServerIsRefusedUnlessSslUnsafeIsOn() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("secure"));
        String url = "https://127.0.0.1:" + server.getPort() + "/s";

        assertThrows(SSLException.class, () -> http.getString(url));
        assertNotEquals("", Security.getProperty("jdk.tls.disabledAlgorithms"));
        HttpUtil unsafe = new HttpUtil.Builder().maxRetry(1).sslUnsafe(true).build();
        assertEquals("secure", unsafe.getString(url));
    }

    @Test
    void proxyCredentialsGoToTheirOwnProxy() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic realm=\"p\""));
        server.enqueue(new MockResponse().setBody("through"));
        ProxyInfo httpProxy = new ProxyInfo("127.0.0.1", server.getPort(), Proxy.Type.HTTP, "u", "p");

        assertEquals("through", http.getString("http://example.test/", null, httpProxy));
        server.takeRequest();
        assertEquals(Credentials.basic("u", "p"), server.takeRequest().getHeader("Proxy-Authorization"));

        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        for (ProxyInfo socks : Arrays.asList(new ProxyInfo("127.0.0.1", closed.getPort(), Proxy.Type.SOCKS, "a", "pw"),
                new ProxyInfo("localhost", closed.getPort(), Proxy.Type.SOCKS, "b", "pw"))) {
            assertThrows(IOException.class, () -> http.getString(url("/"), null, socks));
        }
        assertEquals("a", Authenticator.requestPasswordAuthentication("127.0.0.1", null, closed.getPort(),
                "SOCKS5", "SOCKS authentication", null).getUserName());
    }

    @Test
    void cookieJarKeepsSessionCookies() throws Exception {
        HttpUtil withCookies = new HttpUtil.Builder().cookieJar(true).build();
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/"));
        server.enqueue(new MockResponse());

        withCookies.getString(url("/login"));
        withCookies.getString(url("/me"));

        server.takeRequest();
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    void cookieJarMergesNewCookiesAndDropsOnlyExpiredOnes() throws Exception {
        HttpUtil withCookies = new HttpUtil.Builder().cookieJar(true).build();
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/"));
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "lang=en; Path=/"));
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=gone; Path=/; Max-Age=0"));
        server.enqueue(new MockResponse());

        for (int i = 0; i < 4; i++) {
            withCookies.getString(url("/" + i));
        }

        server.takeRequest();
        server.takeRequest();
        assertEquals("sid=abc; lang=en", server.takeRequest().getHeader("Cookie"));
        assertEquals("lang=en", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    void headerMapIsLeftAloneAndMatchedCaseInsensitively() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("user-agent", "mine/1.0");
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());

        http.getString(url("/a"), headers);
        http.getString("http://localhost:" + server.getPort() + "/b", headers);
        http.getString(url("/c"), Collections.singletonMap("Accept", "text/plain"));

        assertEquals(Collections.singletonMap("user-agent", "mine/1.0"), headers);
        server.takeRequest();
        RecordedRequest second = server.takeRequest();
        assertEquals("localhost", second.getHeader("Host"));
        assertEquals(Arrays.asList("mine/1.0"), second.getHeaders().values("User-Agent"));
        assertEquals("text/plain", server.takeRequest().getHeader("Accept"));
    }

    @Test
    void singleValuedHeaderNamesAreEncoded() throws Exception {
        server.enqueue(new MockResponse());

        http.getString(url("/"), Collections.singletonMap("X Id", "7"), false);

        assertEquals("7", server.takeRequest().getHeader("X+Id"));
    }

    @Test
    void aProxyThatFailedLeavesTheRotation() throws Exception {
        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        ProxyInfo dead = new ProxyInfo("127.0.0.1", closed.getPort(), Proxy.Type.HTTP, null, null);
        ProxyInfo live = new ProxyInfo("127.0.0.1", server.getPort(), Proxy.Type.HTTP, null, null);
        ProxyPool.getInstance().addProxy(dead);
        ProxyPool.getInstance().addProxy(live);
        server.enqueue(new MockResponse().setBody("direct"));

        assertEquals("direct", http.getString(url("/x")));

        assertEquals(1, ProxyPool.getInstance().size());
        assertEquals(live, ProxyPool.getInstance().getProxy());
    }
}
