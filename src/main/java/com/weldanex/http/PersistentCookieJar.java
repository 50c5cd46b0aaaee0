/*
 * Keeps cookies in memory for OkHttp, keyed by exact request host, accepting only persistent,
 * unexpired cookies. On a request it returns those still unexpired that match the URL. Each save
 * merges the response's cookies into the host's list inside ConcurrentHashMap.compute, so
 * concurrent saves for the same host do not lose each other's entries.
 */
package com.weldanex.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 持久化CookieJar实现
 * 功能：
 * 1. 自动保存/加载Cookie到内存
 * 2. 支持Cookie过期管理
 * 3. 线程安全
 */
@Log4j2
public class PersistentCookieJar implements CookieJar {

    // Cookie存储结构：Key=域名，Value=该域名下的所有Cookie
    private final Map<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

    /**
     * 从响应中保存Cookie
     * @param url 请求URL
     * @param cookies 收到的Cookie列表
     */
    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // The key is the request host, not the cookie's Domain attribute. A cookie set by
        // a.example.com for example.com is therefore sent back only to a.example.com.
        String host = url.host();

        // 过滤非持久及过期Cookie
        long currentTime = System.currentTimeMillis();
        List<Cookie> validCookies = new ArrayList<>();
        for (Cookie cookie : cookies) {
            // Session cookies with no expiry are dropped here, as are cookies whose expiry has
            // passed.
            if (cookie.persistent() && cookie.expiresAt() > currentTime) {
                validCookies.add(cookie);
            }
        }

        // 更新存储：与已存Cookie按名称和路径合并，同名者被新Cookie替换或随过期Cookie移除
        cookieStore.compute(host, (key, existing) -> {
            if (existing != null) {
                for (Cookie old : existing) {
                    // An old cookie is kept unless the response named a cookie with the same name
                    // and path. The check runs against the full incoming list, filtered ones
                    // included, so a stored sid on path "/" is deleted when the response resends
                    // sid with a past expiry.
                    if (cookies.stream().noneMatch(c -> c.name().equals(old.name()) && c.path().equals(old.path()))) {
                        validCookies.add(old);
                    }
                }
            }
            // Returning null from compute removes the host's entry.
            if (validCookies.isEmpty()) {
                return null; // 无有效Cookie时移除条目
            }
            log.debug("Saved cookies for {}: {}", host, validCookies);
            return validCookies;
        });
    }

    /**
     * 加载请求所需的Cookie
     * @param url 请求URL
     * @return 匹配的Cookie列表
     */
    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String host = url.host();

        // 获取存储的Cookie
        List<Cookie> cookies = cookieStore.getOrDefault(host, Collections.emptyList());
        List<Cookie> matchedCookies = new ArrayList<>();

        // 过滤有效Cookie
        long currentTime = System.currentTimeMillis();
        for (Cookie cookie : cookies) {
            // Expired cookies stay stored until the host's next save and are skipped here;
            // Cookie.matches checks domain, path and the secure flag against the URL.
            if (cookie.expiresAt() > currentTime && cookie.matches(url)) {
                matchedCookies.add(cookie);
            }
        }

        log.debug("Loaded cookies for {}: {}", url, matchedCookies);
        return matchedCookies;
    }

    /**
     * 移除所有Cookie
     */
    public void clearCookies() {
        cookieStore.clear();
        log.debug("Cleared all cookies");
    }

    /**
     * 获取指定域名的Cookie
     * @param domain 域名
     * @return Cookie列表
     */
    public List<Cookie> getCookies(String domain) {
        // The lookup uses the exact host string the cookies were stored under, and returns an
        // empty list when nothing is stored.
        return cookieStore.getOrDefault(domain, Collections.emptyList());
    }
}
