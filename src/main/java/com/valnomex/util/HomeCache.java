/*
 * Stores each value as a UTF-8 file, named by its key, inside the HomeCache folder of the app's
 * cache directory. An instance holds nothing but the folder, so get can make a new one on every
 * call and all of them share the same files. The JSON methods are built on the string methods.
 * Every read returns null instead of throwing when a key is missing or cannot be read.
 */
package com.valnomex.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

// Key/value cache of strings and JSON arrays, one file per key under the app's cache dir.
public class HomeCache {
    private File cacheDir;

    private HomeCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "HomeCache");
    }

    public static HomeCache get(Context context) {
        return new HomeCache(context);
    }

    public String getAsString(String key) {
        File file = new File(cacheDir, key);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void put(String key, String value) {
        // The folder may be gone after a cache clear, so it is created again before every write.
        // put overwrites an existing key.
        cacheDir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(cacheDir, key));
            out.write(value.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getArray(String key) {
        String value = getAsString(key);
        if (value == null) {
            return null;
        }
        try {
            return new JSONArray(value);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void putArray(String key, JSONArray value) {
        put(key, value.toString());
    }

    public void remove(String key) {
        new File(cacheDir, key).delete();
    }
}
