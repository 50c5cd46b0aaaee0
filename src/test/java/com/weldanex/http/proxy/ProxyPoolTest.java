package com.weldanex.http.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ProxyPoolTest {

    private final ProxyPool pool = ProxyPool.getInstance();
    private final MockWebServer listServer = new MockWebServer();

    /** Leaves the process-wide pool empty, with no remote list and no schedule, so no request goes through a proxy. */
    public static void emptyPool() {
        ProxyPool pool = ProxyPool.getInstance();
        pool.stopAutoRefresh();
        pool.clearLocalProxies();
        pool.configureRemote(null);
        pool.refresh();
    }

    @BeforeEach
    void setUp() throws Exception {
        emptyPool();
        listServer.start();
        pool.configureRemote("http://127.0.0.1:" + listServer.getPort() + "/auto-task/proxy/list");
    }

    @AfterEach
    void tearDown() throws Exception {
        emptyPool();
        listServer.shutdown();
    }

    @Test
    void refreshLoadsTheRemoteListAndSkipsBadEntries() {
        listServer.enqueue(new MockResponse().setBody("{\"code\":200,\"message\":\"ok\",\"data\":["
                + "{\"host\":\"127.0.0.1\",\"port\":1080,\"type\":\"socks\",\"username\":\"u\",\"password\":\"p\"},"
                + "{\"host\":\"127.0.0.1\",\"port\":1081,\"type\":\"FTP\"},"
                + "{\"host\":\"127.0.0.1\",\"port\":3128,\"type\":\"HTTP\"}]}"));
        pool.addProxy(new ProxyInfo("127.0.0.1", 9, Proxy.Type.HTTP, null, null));

        pool.refresh();

        assertEquals(2, pool.size());
        assertEquals(new ProxyInfo("127.0.0.1", 1080, Proxy.Type.SOCKS, "u", "p"), pool.getProxy());
        assertEquals(new ProxyInfo("127.0.0.1", 3128, Proxy.Type.HTTP, null, null), pool.getProxy());
    }

    @Test
    void refreshFallsBackToTheLocalListOnABadAnswer() {
        ProxyInfo local = new ProxyInfo("127.0.0.1", 9, Proxy.Type.HTTP, null, null);
        pool.addProxy(local);
        listServer.enqueue(new MockResponse().setBody("{\"code\":500,\"message\":\"down\",\"data\":[]}"));
        listServer.enqueue(new MockResponse().setResponseCode(502));
        listServer.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":[]}"));

        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                pool.configureRemote("127.0.0.1:" + listServer.getPort() + "/auto-task/proxy/list");
            }
            pool.refresh();
            assertEquals(1, pool.size());
            assertEquals(local, pool.getProxy());
        }
    }

    @Test
    void getProxyRotatesRoundRobin() {
        ProxyInfo a = new ProxyInfo("127.0.0.1", 1, Proxy.Type.HTTP, null, null);
        ProxyInfo b = new ProxyInfo("127.0.0.1", 2, Proxy.Type.HTTP, null, null);
        ProxyInfo c = new ProxyInfo("127.0.0.1", 3, Proxy.Type.SOCKS, "u", "p");
        pool.addProxy(a);
        pool.addProxy(b);
        pool.addProxy(c);

        assertEquals(a, pool.getProxy());
        assertEquals(b, pool.getProxy());
        assertEquals(c, pool.getProxy());
        assertEquals(a, pool.getProxy());

        pool.removeProxy(b);
        assertEquals(c, pool.getProxy());
        assertEquals(a, pool.getProxy());
    }

    @Test
    void setRemoteTimeoutBoundsTheListFetch() {
        listServer.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS)
                .setBody("{\"code\":200,\"data\":[{\"host\":\"127.0.0.1\",\"port\":1080,\"type\":\"SOCKS\"}]}"));
        pool.setRemoteTimeout(300);
        try {
            long start = System.nanoTime();
            pool.refresh();
            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

            assertTrue(elapsedMs < 1500, "refresh took " + elapsedMs + " ms against a 3000 ms delay");
            assertEquals(0, pool.size());
        } finally {
            pool.setRemoteTimeout(5000);
        }
    }
}
