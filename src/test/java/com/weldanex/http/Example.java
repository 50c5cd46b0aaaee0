package com.weldanex.http;

import com.weldanex.http.proxy.ProxyPool;

/**
 * Fetches one page through the proxy pool: {@code Example URL}.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        HttpUtil http = new HttpUtil.Builder().cookieJar(true).build();
        System.out.println("proxies in pool: " + ProxyPool.getInstance().size());
        System.out.println(http.getString(args[0]));
    }
}
