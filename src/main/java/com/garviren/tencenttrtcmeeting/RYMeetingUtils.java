/*
 * A lazily created singleton that sends a JSON body as an HTTP POST to the server plus a path and
 * reads a JSON reply. checkAuth and getUserSig both accept a reply only when its "status" is true.
 * Any exception collapses to a null reply, which checkAuth reports as false and getUserSig as
 * null. Such exceptions include a timeout, an HTTP error status or an unparsable body.
 */
package com.garviren.tencenttrtcmeeting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * sdktoken 平台接口: 服务地址取系统属性 ry.server, 未设置或无应答时一律视为未授权.
 */
public class RYMeetingUtils {

    private static RYMeetingUtils sInstance;

    public static synchronized RYMeetingUtils getInstance() {
        if (sInstance == null) {
            sInstance = new RYMeetingUtils();
        }
        return sInstance;
    }

    /**
     * Example: the reply {"status":true} gives true, and a reply without "status" gives false,
     * because getBooleanValue treats a missing key as false.
     */
    public boolean checkAuth(String path, JSONObject param) {
        JSONObject ret = post(path, param);
        return ret != null && ret.getBooleanValue("status");
    }

    public String getUserSig(String path, String userId) {
        JSONObject param = new JSONObject();
        param.put("userId", userId);
        JSONObject ret = post(path, param);
        return ret != null && ret.getBooleanValue("status") ? ret.getString("userSig") : null;
    }

    private JSONObject post(String path, JSONObject param) {
        String server = System.getProperty("ry.server");
        if (server == null) {
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
            // Each limit is 5 s, so one call can block its thread for several seconds before it
            // returns null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(param.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            // For an HTTP error status, HttpURLConnection throws from getInputStream, and the
            // catch below turns that into null.
            try (InputStream in = conn.getInputStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        }
    }
}
