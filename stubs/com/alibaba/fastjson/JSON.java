// Stand-in for the JSON library that the project imports (its maker's, not fetched here): a small working
// replacement with only the members the project calls. It parses and writes plain JSON and binds a JSON object
// onto a bean through its setters.
package com.alibaba.fastjson;

import com.alibaba.fastjson.parser.Feature;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

public abstract class JSON {

    /**
     * Malformed text fails with IllegalArgumentException in this stub, whereas fastjson throws its
     * own JSONException.
     */
    public static JSONObject parseObject(String text) {
        Reader reader = new Reader(text);
        Object value = reader.readValue();
        if (!(value instanceof JSONObject) || reader.skipBlanks() < text.length()) {
            throw new IllegalArgumentException("not a JSON object: " + text);
        }
        return (JSONObject) value;
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        JSONObject object = parseObject(text);
        try {
            T bean = clazz.getConstructor().newInstance();
            for (Method method : clazz.getMethods()) {
                String name = method.getName();
                if (name.length() > 3 && name.startsWith("set") && method.getParameterCount() == 1) {
                    String value = object.getString(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                    if (value != null) {
                        // Only String, byte[] and enum setters get a fitting value here; any other
                        // parameter type receives the raw text and invoke throws, whereas fastjson
                        // converts numbers and booleans.
                        method.invoke(bean, convert(value, method.getParameterTypes()[0]));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T parseObject(byte[] bytes, Class<T> clazz, Feature... features) {
        // The features are ignored here, unlike fastjson, which applies them while parsing.
        return parseObject(new String(bytes, StandardCharsets.UTF_8), clazz);
    }

    // A byte[] is read from Base64 text and an enum by its constant's name.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String value, Class<?> type) {
        if (type == byte[].class) {
            return Base64.getDecoder().decode(value);
        }
        return type.isEnum() ? Enum.valueOf((Class) type, value) : value;
    }

    public String toJSONString() {
        StringBuilder out = new StringBuilder();
        write(out, this);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof JSONObject) {
            out.append('{');
            String separator = "";
            for (Map.Entry<String, Object> entry : ((JSONObject) value).map.entrySet()) {
                out.append(separator);
                quote(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof JSONArray || value instanceof Collection) {
            out.append('[');
            String separator = "";
            for (Object item : value instanceof JSONArray ? ((JSONArray) value).list : (Collection<?>) value) {
                out.append(separator);
                write(out, item);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else {
            out.append(value);
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    private static final class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        int skipBlanks() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos;
        }

        private char next() {
            if (skipBlanks() >= text.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            return text.charAt(pos++);
        }

        private char expect(String allowed) {
            char c = next();
            if (allowed.indexOf(c) < 0) {
                throw new IllegalArgumentException(String.format("expected one of %s at %d", allowed, pos - 1));
            }
            return c;
        }

        Object readValue() {
            char c = next();
            if (c == '{') {
                JSONObject object = new JSONObject();
                if (skipBlanks() < text.length() && text.charAt(pos) == '}') {
                    pos++;
                    return object;
                }
                do {
                    expect("\"");
                    String key = readString();
                    expect(":");
                    object.put(key, readValue());
                } while (expect(",}") == ',');
                return object;
            } else if (c == '[') {
                JSONArray array = new JSONArray();
                if (skipBlanks() < text.length() && text.charAt(pos) == ']') {
                    pos++;
                    return array;
                }
                do {
                    array.list.add(readValue());
                } while (expect(",]") == ',');
                return array;
            } else if (c == '"') {
                return readString();
            }
            int start = pos - 1;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "+-.".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            String word = text.substring(start, pos);
            switch (word) {
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                case "null":
                    return null;
                default:
                    // Every number becomes a BigDecimal in this stub, whereas fastjson gives
                    // Integer or Long for whole numbers.
                    return new BigDecimal(word);
            }
        }

        private String readString() {
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw new IllegalArgumentException("unterminated JSON string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                } else if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = text.charAt(pos++);
                switch (escaped) {
                    case 'b':
                        out.append('\b');
                        break;
                    case 'f':
                        out.append('\f');
                        break;
                    case 'n':
                        out.append('\n');
                        break;
                    case 'r':
                        out.append('\r');
                        break;
                    case 't':
                        out.append('\t');
                        break;
                    case 'u':
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default:
                        out.append(escaped);
                }
            }
        }
    }
}
