// Stand-in for the JSON library that the project imports (its maker's, not fetched here): a JSON object that
// keeps its keys in the order they were put.
package com.alibaba.fastjson;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject extends JSON {
    final Map<String, Object> map = new LinkedHashMap<>();

    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public JSONArray getJSONArray(String key) {
        return (JSONArray) map.get(key);
    }
}
