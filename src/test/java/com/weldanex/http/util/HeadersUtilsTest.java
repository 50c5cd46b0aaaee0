package com.weldanex.http.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.junit.jupiter.api.Test;

class HeadersUtilsTest {

    @Test
    void mapToHeadersRepeatsCollectionsEncodesValuesAndConvertsBack() {
        Map<String, Object> map = new HashMap<>();
        map.put("Accept", Arrays.asList("text/html", "application/json"));
        map.put("X-Name", "café/1");

        Headers headers = HeadersUtils.convertRepeatably("http://127.0.0.1/a", map, StandardCharsets.UTF_8);

        assertEquals(Arrays.asList("text/html", "application/json"), headers.values("Accept"));
        assertEquals("caf%C3%A9%2F1", headers.get("X-Name"));
        assertEquals("127.0.0.1", headers.get("Host"));

        Map<String, List<String>> back = HeadersUtils.convertRepeatably(headers);
        assertEquals(Arrays.asList("text/html", "application/json"), back.get("Accept"));
        assertEquals(headers.names().size(), back.size());
    }
}
