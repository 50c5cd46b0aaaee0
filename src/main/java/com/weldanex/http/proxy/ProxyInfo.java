package com.weldanex.http.proxy;

import cn.hutool.core.util.StrUtil;

import java.net.Proxy;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

/**
 * 代理信息：地址、端口、类型及可选的认证用户名和密码
 */
@Data
@AllArgsConstructor
public class ProxyInfo {

    private final String host;
    private final int port;
    private final Proxy.Type type;
    private final String username;
    @ToString.Exclude
    private final String password;

    /**
     * 是否需要认证：用户名和密码都给出时为 true
     */
    public boolean isAuth() {
        return StrUtil.isNotEmpty(username) && StrUtil.isNotEmpty(password);
    }
}
