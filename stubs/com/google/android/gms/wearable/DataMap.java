// Stand-in for the Google Play Services class com.google.android.gms.wearable.DataMap
// (Play Services is a host program these machines lack), written from its callers.
// Typed values by key (sorted, so equal maps give equal bytes), with a byte form of its own (DataOutputStream) that the data layer stores.
package com.google.android.gms.wearable;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TreeMap;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the library's DataMap, which compares maps by their entries, this stub does not override
 * equals or hashCode, so two maps holding the same entries are equal only when they are the same
 * object; their toByteArray output can be compared instead.
 */
public class DataMap {
    private static final int NULL = 0, STRING = 1, INT = 2, LONG = 3, BOOLEAN = 4, FLOAT = 5,
            STRING_ARRAY = 6, ASSET = 7;

    private final Map<String, Object> values = new TreeMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putStringArray(String key, String[] value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object v = values.get(key);
        return v instanceof Long ? (Long) v : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public float getFloat(String key, float defaultValue) {
        Object v = values.get(key);
        return v instanceof Float ? (Float) v : defaultValue;
    }

    public String[] getStringArray(String key) {
        Object v = values.get(key);
        return v instanceof String[] ? (String[]) v : null;
    }

    public Asset getAsset(String key) {
        Object v = values.get(key);
        return v instanceof Asset ? (Asset) v : null;
    }

    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Map.Entry<String, Object> e : values.entrySet()) {
                writeString(out, e.getKey());
                Object v = e.getValue();
                if (v == null) {
                    out.writeByte(NULL);
                } else if (v instanceof String) {
                    out.writeByte(STRING);
                    writeString(out, (String) v);
                } else if (v instanceof Integer) {
                    out.writeByte(INT);
                    out.writeInt((Integer) v);
                } else if (v instanceof Long) {
                    out.writeByte(LONG);
                    out.writeLong((Long) v);
                } else if (v instanceof Boolean) {
                    out.writeByte(BOOLEAN);
                    out.writeBoolean((Boolean) v);
                } else if (v instanceof Float) {
                    out.writeByte(FLOAT);
                    out.writeFloat((Float) v);
                } else if (v instanceof String[]) {
                    out.writeByte(STRING_ARRAY);
                    String[] array = (String[]) v;
                    out.writeInt(array.length);
                    for (String s : array) writeString(out, s);
                } else {
                    Asset a = (Asset) v;
                    out.writeByte(ASSET);
                    writeString(out, a.uri == null ? null : a.uri.toString());
                    writeBytes(out, a.data);
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            DataMap map = new DataMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = readString(in);
                Object v;
                switch (in.readByte()) {
                    case NULL: v = null; break;
                    case STRING: v = readString(in); break;
                    case INT: v = in.readInt(); break;
                    case LONG: v = in.readLong(); break;
                    case BOOLEAN: v = in.readBoolean(); break;
                    case FLOAT: v = in.readFloat(); break;
                    case STRING_ARRAY: {
                        String[] array = new String[in.readInt()];
                        for (int j = 0; j < array.length; j++) array[j] = readString(in);
                        v = array;
                        break;
                    }
                    case ASSET: {
                        String uri = readString(in);
                        v = new Asset(readBytes(in), uri == null ? null : Uri.parse(uri));
                        break;
                    }
                    default: throw new IOException("bad DataMap bytes");
                }
                map.values.put(key, v);
            }
            return map;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        writeBytes(out, s == null ? null : s.getBytes("UTF-8"));
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = readBytes(in);
        return b == null ? null : new String(b, "UTF-8");
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(b.length);
            out.write(b);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
