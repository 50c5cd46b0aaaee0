package com.weldanex.http.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersistentCookieJar implements CookieJar {

    private static final Logger log = LogManager.getLogger(PersistentCookieJar.class);
    private final Map<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String host = url.host();
        List<Cookie> validCookies = new ArrayList<>();
        long currentTime = System.currentTimeMillis();

        for (Cookie cookie : cookies) {
            // Session cookies (persistent() false) are kept regardless of expiresAt; persistent
            // ones are kept only if not yet expired at save time.
            if (!cookie.persistent() || cookie.expiresAt() >= currentTime) {
                validCookies.add(cookie);
            }
        }

        if (!validCookies.isEmpty()) {
            // Replaces the whole list for this host, so cookies from earlier responses that are
            // absent from this one are dropped.
            cookieStore.put(host, validCookies);
            log.debug("Saved {} cookies for {}", validCookies.size(), host);
        } else {
            // A response whose cookies are all expired clears everything stored for the host.
            cookieStore.remove(host);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String host = url.host();
        List<Cookie> cookies = cookieStore.getOrDefault(host, Collections.emptyList());
        List<Cookie> matchedCookies = new ArrayList<>();
        long currentTime = System.currentTimeMillis();

        for (Cookie cookie : cookies) {
            // Expiry is rechecked here because stored cookies can lapse after saving; matches(url)
            // also applies path and secure rules.
            if (cookie.expiresAt() > currentTime && cookie.matches(url)) {
                matchedCookies.add(cookie);
            }
        }

        log.debug("Loaded {} cookies for {}", matchedCookies.size(), url);
        return matchedCookies;
    }

    public void clearCookies() {
        cookieStore.clear();
        log.debug("Cleared all cookies");
    }

    public List<Cookie> getCookies(String domain) {
        // Keys are exact hosts from url.host(), not cookie domains, so a parent domain returns
        // nothing.
        return cookieStore.getOrDefault(domain, Collections.emptyList());
    }
}
