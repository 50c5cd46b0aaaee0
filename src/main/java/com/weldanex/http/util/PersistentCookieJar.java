/*
 * Keeps OkHttp cookies in memory, keyed by the exact host of each URL, so cookies set by one
 * response are sent back on later requests to that same host. saveFromResponse merges a response's
 * cookies into that host's list inside an atomic compute, and loadForRequest filters the list by
 * expiry and URL match.
 */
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
        long currentTime = System.currentTimeMillis();

        cookieStore.compute(host, (key, existing) -> {
            List<Cookie> validCookies = new ArrayList<>();
            // A stored cookie stays unless this response sends one with the same name and path,
            // which replaces it, or removes it when that one has already expired.
            if (existing != null) {
                for (Cookie old : existing) {
                    // Only name and path are compared, so an incoming "sid" at "/" replaces a
                    // stored "sid" at "/" even if their domains differ.
                    if (cookies.stream().noneMatch(c -> c.name().equals(old.name()) && c.path().equals(old.path()))) {
                        validCookies.add(old);
                    }
                }
            }
            for (Cookie cookie : cookies) {
                // Session cookies and unexpired persistent ones are kept; an expired one has
                // already removed its stored match above.
                if (!cookie.persistent() || cookie.expiresAt() >= currentTime) {
                    validCookies.add(cookie);
                }
            }
            log.debug("Saved {} cookies for {}", validCookies.size(), host);
            // Returning null from compute removes the host's entry, so no empty lists stay in the
            // map.
            return validCookies.isEmpty() ? null : validCookies;
        });
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String host = url.host();
        List<Cookie> cookies = cookieStore.getOrDefault(host, Collections.emptyList());
        List<Cookie> matchedCookies = new ArrayList<>();
        long currentTime = System.currentTimeMillis();

        for (Cookie cookie : cookies) {
            // Expiry is checked again because stored cookies can expire after being saved.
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
        // Returns the stored list itself, or an empty list when the host has no entry.
        return cookieStore.getOrDefault(domain, Collections.emptyList());
    }
}
