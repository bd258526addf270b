// Stand-in for the JSON library that the project imports (its maker's, not fetched here): a JSON array.
package com.alibaba.fastjson;

import java.util.ArrayList;
import java.util.List;

public class JSONArray extends JSON {
    final List<Object> list = new ArrayList<>();

    // Text is asked for by String.class; other items are cast to the class.
    public <T> List<T> toJavaList(Class<T> clazz) {
        List<T> items = new ArrayList<>();
        for (Object item : list) {
            items.add(clazz == String.class && item != null ? clazz.cast(item.toString()) : clazz.cast(item));
        }
        return items;
    }
}
