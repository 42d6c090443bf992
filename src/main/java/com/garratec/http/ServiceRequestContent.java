/*
 * Holds the app, cmd and params that ServiceProxy posts. params must be non-null because the proxy
 * iterates over its keys, and the three-argument constructor keeps the given map itself.
 */
package com.garratec.http;

import java.util.HashMap;
import java.util.Map;

//服务请求数据类（POST）
public class ServiceRequestContent {
    public String app;
    public String cmd;
    public Map<String, Object> params;

    public ServiceRequestContent() {
        app = "";
        cmd = "";
        params = new HashMap<String, Object>();
    }

    public ServiceRequestContent(String _app, String _cmd, Map<String, Object> _params) {
        app = _app;
        cmd = _cmd;
        params = _params;
    }
}
