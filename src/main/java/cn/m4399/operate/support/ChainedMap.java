package cn.m4399.operate.support;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * A {@link LinkedHashMap} based type that supports chained puts.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {
    /**
     * Put a pair into the map and return the map for chained calls.
     *
     * @param key   The key to pass to map.
     * @param value The key's pair value to pass to map.
     * @return This map.
     * @see #put(Object, Object)
     */
    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * Disassemble the map and return as jsonfy object string.
     *
     * @return The jsonfy object string.
     */
    public String jsonfy() {
        JSONStringer jsonStringer = new JSONStringer();

        try {
            jsonStringer.object();
            for (Map.Entry<K, V> entry : this.entrySet()) {
                // The key is tested twice, so entries with null values are still written as JSON
                // values.
                if (entry.getKey() != null && entry.getKey() != null) {
                    jsonStringer.key(String.valueOf(entry.getKey()))
                            .value(entry.getValue());
                }
            }
            jsonStringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // After a JSONException, this may return a partial or empty string instead of throwing.
        return jsonStringer.toString();
    }

    /**
     * Fetch value by key if exist, or fetch default value.
     *
     * @param key          Key to fetch value.
     * @param defaultValue The default value if current key is not exist.
     * @return The value got.
     */
    public V opt(K key, V defaultValue) {
        // A key mapped to null also yields the default.
        return get(key) != null ? get(key) : defaultValue;
    }

    /**
     * Convert map to string. The default format is:
     * "'key0'='value0', 'key1'='value1', 'key2'='value2', 'key3'..."
     *
     * @param format The first item, if not empty, is the pair format string, such as "'%s'='%s'",
     *               which wraps key and value by quotation, separated with '=' symbol.
     *               The second item, if given, is the separator between pairs, ", " by default.
     * @return Formatted one line string by current map.
     */
    public String string(String... format) {
        StringBuilder sb = new StringBuilder();
        String pairFormat = "'%s'='%s'";
        String separator = ", ";

        // An empty or missing format falls back to "'%s'='%s'". An empty separator given as the
        // second item is kept as it is.
        if (format.length >= 1 && !TextUtils.isEmpty(format[0])) {
            pairFormat = format[0];
        }

        if (format.length >= 2) {
            separator = format[1];
        }

        for (Map.Entry<K, V> entry : this.entrySet()) {
            String pair = String.format(pairFormat, entry.getKey(), entry.getValue());
            if (sb.length() != 0) {
                sb.append(separator);
            }
            sb.append(pair);
        }

        return sb.toString();
    }
}
