// Stand-in for the framework class com.valvalio.service.util.DataCompatibility (the framework itself is not available).
package com.valvalio.service.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;

/**
 * Converts the data model to and from its text forms. JSON (also the wade wire form): scalars travel
 * as strings, a String[] as an array of strings, rows as objects. The bude ("httpmap") form of a map
 * is URL-encoded KEY=VALUE pairs joined by '&' (a String[] repeats its key); of a list, one such line
 * a row.
 */
public final class DataCompatibility {

    private DataCompatibility() {
    }

    /** A map from a JSON object text or from bude pairs; an empty map for blank text. */
    public static IData createDataMap(String text) {
        if (text == null || text.trim().length() == 0) {
            return new DataMap();
        }
        if (text.trim().startsWith("{")) {
            return (IData) new Reader(text).readWhole();
        }
        return readBude(text.trim());
    }

    /** A list from a JSON array text or from bude lines; an empty list for blank text. */
    @SuppressWarnings("unchecked")
    public static IDataset createDatasetList(String text) {
        if (text == null || text.trim().length() == 0) {
            return new DatasetList();
        }
        if (text.trim().startsWith("[")) {
            Object list = new Reader(text).readWhole();
            if (list instanceof IDataset) {
                return (IDataset) list;
            }
            IDataset values = new DatasetList();
            values.addAll(Arrays.asList((Object[]) list));
            return values;
        }
        IDataset list = new DatasetList();
        for (String line : text.trim().split("\n")) {
            list.add(readBude(line.trim()));
        }
        return list;
    }

    public static String toWadeString(IData data) {
        return toString(data);
    }

    public static String toWadeString(IDataset list) {
        return toString(list);
    }

    public static String toBudeString(IData data) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            Object[] values = value instanceof String[] ? (Object[]) value : new Object[] { value };
            for (Object v : values) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String text = v == null ? "" : v instanceof Map || v instanceof List ? write(new StringBuilder(), v).toString() : v.toString();
                sb.append(encode(entry.getKey())).append('=').append(encode(text));
            }
        }
        return sb.toString();
    }

    public static String toBudeString(IDataset list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(toBudeString(list.getData(i)));
        }
        return sb.toString();
    }

    private static IData readBude(String text) {
        IData data = new DataMap();
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            Object old = data.get(key);
            if (old == null) {
                data.put(key, value);
            } else {
                String[] olds = old instanceof String[] ? (String[]) old : new String[] { (String) old };
                String[] values = Arrays.copyOf(olds, olds.length + 1);
                values[olds.length] = value;
                data.put(key, values);
            }
        }
        return data;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON text of a map. */
    public static String toString(IData data) {
        return write(new StringBuilder(), data).toString();
    }

    /** JSON text of a list. */
    public static String toString(IDataset list) {
        return write(new StringBuilder(), list).toString();
    }

    static StringBuilder write(StringBuilder sb, Object value) {
        if (value == null) {
            return sb.append("null");
        }
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, String.valueOf(entry.getKey())).append(':');
                write(sb, entry.getValue());
            }
            return sb.append('}');
        }
        if (value instanceof List || value instanceof Object[]) {
            List<?> items = value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value);
            sb.append('[');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                write(sb, items.get(i));
            }
            return sb.append(']');
        }
        return quote(sb, value.toString());
    }

    static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.append('"');
    }

    /** A JSON reader giving DataMap, DatasetList and String values. */
    static final class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        Object readWhole() {
            Object value = read();
            skip();
            if (pos != text.length()) {
                throw error("unexpected text");
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        Object read() {
            skip();
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                pos++;
                IData data = new DataMap();
                skip();
                if (peek() == '}') {
                    pos++;
                    return data;
                }
                while (true) {
                    skip();
                    String key = readString();
                    skip();
                    expect(':');
                    data.put(key, read());
                    skip();
                    if (peek() == ',') {
                        pos++;
                    } else {
                        expect('}');
                        return data;
                    }
                }
            }
            if (c == '[') {
                pos++;
                IDataset list = new DatasetList();
                skip();
                if (peek() == ']') {
                    pos++;
                    return list;
                }
                boolean scalars = true;
                while (true) {
                    Object item = read();
                    scalars &= item == null || item instanceof String;
                    list.add(item);
                    skip();
                    if (peek() == ',') {
                        pos++;
                    } else {
                        expect(']');
                        // an array of plain values is a String[]; one holding rows is a list
                        return scalars ? list.toArray(new String[0]) : list;
                    }
                }
            }
            if (c == '"') {
                return readString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            if (word.length() == 0) {
                throw error("value expected");
            }
            return "null".equals(word) ? null : word;
        }

        private String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw error("unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: sb.append(e);
                }
            }
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error("'" + c + "' expected");
            }
            pos++;
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + pos + " in: " + text);
        }
    }
}
