/*
 * Parses a JSON reply body into a code, a message and a data map, and isSuccess is true only when
 * code equals the string "0".
 */
package com.lantalix.gksdk.network;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ApiResponse{
    public String code;
    public String message;
    public Map data;

    public ApiResponse(String body) {
        Gson gson = new Gson();
        Map<String, Object> map = new HashMap<>();
        try {
            map = gson.fromJson(body, Map.class);
        } catch (Exception ignored) {
            map.put("code", "-1");
            map.put("message", "json error");
        }
        // A null map from Gson gives code "-1" with empty data, so data is never null after
        // construction and callers can call get on it directly.
        if (map != null) {
            this.code = (String) map.get("code");
            this.message = (String) map.get("message");
            this.data = (Map) map.get("data");
            if (this.data == null) {
                this.data = new HashMap<String, Object>();
            }
        } else {
            this.code = "-1";
            this.data = new HashMap<String, Object>();
        }
    }

    public boolean isSuccess() {
        return "0".equals(this.code);
    }
}
