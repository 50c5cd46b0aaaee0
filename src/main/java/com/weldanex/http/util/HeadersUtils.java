/*
 * Turns a header map into an OkHttp Headers object after filling in browser-style defaults, and
 * turns Headers back into a map from each name to its values. convertRepeatably first passes the
 * map through initHeaders, which adds each missing default and derives Host and Referer from the
 * URL. It then emits one header per value, expanding collections into repeated entries. Strings
 * with characters outside the allowed ranges are URL-encoded with the given charset before they
 * are added.
 */
package com.weldanex.http.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import lombok.extern.log4j.Log4j2;

import okhttp3.Headers;
import okhttp3.HttpUrl;

@Log4j2
public final class HeadersUtils {

    private HeadersUtils() {
    }

    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    public static Headers convertRepeatably(String url, Map<String, String> headers) {
        return convertRepeatably(url, headers, UTF_8);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Headers convertRepeatably(String url, Map headers, Charset charset) {
        // initHeaders fills the defaults into a copy and leaves the caller's map as it was.
        headers = initHeaders(url, headers);
        Headers.Builder builder = new Headers.Builder();
        headers.forEach((key, value) -> {
            String name = String.valueOf(key);
            if (StrUtil.isNotBlank(name)) {
                // A Collection value becomes several headers with the same name, one per element;
                // Accept mapped to [a, b] adds Accept: a and Accept: b.
                if (value instanceof Collection<?>) {
                    ((Collection) value)
                        .forEach((element) -> builder.add(encodeName(name, charset), encodeValue(String.valueOf(element), charset)));
                } else {
                    // A single value yields one header; String.valueOf turns a null value into the
                    // text "null".
                    builder.add(encodeName(name, charset), encodeValue(String.valueOf(value), charset));
                }
            }
        });
        return builder.build();
    }

    public static Map<String, List<String>> convertRepeatably(Headers headers) {
        // Null or empty input returns an immutable empty map; any other input returns a mutable
        // HashMap.
        if (Objects.isNull(headers) || headers.size() < 1) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> map = new HashMap<>();
        headers.names().forEach((name) -> {
            // names() ignores case and values(name) collects every entry with that name, so
            // repeated headers end up in one list in their original order.
            List<String> list = new ArrayList<>(headers.values(name));
            map.put(name, list);
        });
        return map;
    }

    /**
     * 名称中含空白、控制字符或非 ASCII 字符时进行 URL 编码
     */
    static String encodeName(String name, Charset charset) {
        if (Objects.isNull(name) || name.isEmpty()) {
            return name;
        }
        boolean needEncode = false;
        int length = name.length();
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            // Space (32) and below, and DEL (127) and above, trigger encoding; "X Id" becomes
            // "X+Id" because URLEncoder turns a space into a plus.
            if (c <= 32 || c >= 127) {
                needEncode = true;
                break;
            }
        }
        if (needEncode) {
            name = encode(name, charset);
        }
        return name;
    }

    /**
     * 值中含控制字符（制表符除外）或非 ASCII 字符时进行 URL 编码
     */
    static String encodeValue(String value, Charset charset) {
        if (Objects.isNull(value) || value.isEmpty()) {
            return value;
        }
        boolean needEncode = false;
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            // && binds before ||, so this reads (c <= 31 and not tab) or c >= 127, and plain
            // spaces are allowed. Once one character matches the whole string is encoded, so
            // "café/1" in UTF-8 becomes "caf%C3%A9%2F1".
            if (c <= 31 && c != 9 || c >= 127) {
                needEncode = true;
                break;
            }
        }
        if (needEncode) {
            value = encode(value, charset);
        }
        return value;
    }

    private static String encode(String str, Charset charset) {
        if (Objects.isNull(charset)) {
            charset = UTF_8;
        }
        try {
            // Uses form-urlencoded rules; a null charset was replaced with UTF-8 above.
            return URLEncoder.encode(str, charset.name());
        } catch (UnsupportedEncodingException e) {
            log.error("URLEncoder encode error", e);
            return str;
        }
    }

    private static Map<String, String> initHeaders(String url, Map<String, String> headersMap) {
        // Works on a copy whose keys match case-insensitively, so the caller's map, which may be
        // unmodifiable or reused for another URL, is left as it was.
        Map<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headersMap != null) {
            copy.putAll(headersMap);
        }
        headersMap = copy;
        // A null or empty map gets all ten defaults, which describe a desktop browser navigating
        // to a page.
        if (CollUtil.isEmpty(headersMap)) {
            headersMap.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36");
            headersMap.put("Accept", "application/json;q=0.9, application/xhtml+xml;q=0.8, text/html;q=0.7");
            headersMap.put("Accept-Language", "zh-CN,zh;q=0.9");
            headersMap.put("Connection", "keep-alive");
            headersMap.put("Upgrade-Insecure-Requests", "1");
            headersMap.put("Sec-Fetch-Dest", "document");
            headersMap.put("Sec-Fetch-Mode", "navigate");
            headersMap.put("Sec-Fetch-Site", "none");
            headersMap.put("Sec-Fetch-User", "?1");
            headersMap.put("Cache-Control", "max-age=0");
        } else {
            // containsKey ignores case, so a caller key such as "user-agent" blocks this default.
            if (!headersMap.containsKey("User-Agent")) {
                headersMap.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36");
            }
            if (!headersMap.containsKey("Accept")) {
                headersMap.put("Accept", "application/json;q=0.9, application/xhtml+xml;q=0.8, text/html;q=0.7");
            }
            if (!headersMap.containsKey("Accept-Language")) {
                headersMap.put("Accept-Language", "zh-CN,zh;q=0.9");
            }
            if (!headersMap.containsKey("Connection")) {
                headersMap.put("Connection", "keep-alive");
            }
            if (!headersMap.containsKey("Upgrade-Insecure-Requests")) {
                headersMap.put("Upgrade-Insecure-Requests", "1");
            }
            if (!headersMap.containsKey("Sec-Fetch-Dest")) {
                headersMap.put("Sec-Fetch-Dest", "document");
            }
            if (!headersMap.containsKey("Sec-Fetch-Mode")) {
                headersMap.put("Sec-Fetch-Mode", "navigate");
            }
            if (!headersMap.containsKey("Sec-Fetch-Site")) {
                headersMap.put("Sec-Fetch-Site", "none");
            }
            if (!headersMap.containsKey("Sec-Fetch-User")) {
                headersMap.put("Sec-Fetch-User", "?1");
            }
            if (!headersMap.containsKey("Cache-Control")) {
                headersMap.put("Cache-Control", "max-age=0");
            }
        }
        // Host and Referer are derived only when a URL is given; a Host or Referer already in the
        // map is kept.
        if (StrUtil.isNotBlank(url)) {
            try {
                HttpUrl httpUrl = HttpUrl.parse(url);
                if (!headersMap.containsKey("Host")) {
                    assert httpUrl != null;
                    headersMap.put("Host", httpUrl.host());
                }
            } catch (Exception e) {
                log.error("url 解析失败", e);
            }
            // Set from the raw URL string whether or not the Host step above succeeded.
            if (!headersMap.containsKey("Referer")) {
                headersMap.put("Referer", url);
            }
        }
        return headersMap;
    }
}
