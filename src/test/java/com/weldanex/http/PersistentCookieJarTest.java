package com.weldanex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.jupiter.api.Test;

class PersistentCookieJarTest {

    @Test
    void laterCookiesMergeAndAnExpiredOneRemovesOnlyItself() {
        PersistentCookieJar jar = new PersistentCookieJar();
        HttpUrl url = HttpUrl.get("http://127.0.0.1/");

        jar.saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "sid=abc; Max-Age=60")));
        jar.saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "lang=en; Max-Age=60")));
        assertEquals("[lang, sid]", names(jar, url));

        jar.saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "sid=gone; Max-Age=0")));
        assertEquals("[lang]", names(jar, url));
    }

    private static String names(PersistentCookieJar jar, HttpUrl url) {
        return jar.loadForRequest(url).stream().map(Cookie::name).sorted().collect(Collectors.toList()).toString();
    }
}
