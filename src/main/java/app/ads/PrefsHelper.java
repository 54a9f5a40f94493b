/*
 * Singleton wrapper over the SDK context's private SharedPreferences. Floats are stored in a base
 * file, and strings go into the base file or a named group file. Writes use apply, so they return
 * before the data reaches disk. Every read and write catches any error, prints it and falls back
 * to a default.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torrotra.sdk.ling.ic.bh.BHAdSdk;

public class PrefsHelper {
    public static PrefsHelper instance;

    public static PrefsHelper getInstance() {
        if (instance == null) {
            synchronized (PrefsHelper.class) {
                if (instance == null) {
                    instance = new PrefsHelper();
                }
            }
        }
        return instance;
    }

    /**
     * A null or empty name selects the base file; otherwise the name is appended after a dot, so
     * group "ads" opens SP_com.torrotra.sdk.ling.ic.bh.ads.
     */
    public final SharedPreferences getPrefs(String name) {
        if (TextUtils.isEmpty(name)) {
            return BHAdSdk.getInstance().getContext().getSharedPreferences("SP_com.torrotra.sdk.ling.ic.bh", Context.MODE_PRIVATE);
        }
        return BHAdSdk.getInstance().getContext().getSharedPreferences("SP_com.torrotra.sdk.ling.ic.bh." + name, Context.MODE_PRIVATE);
    }

    public void putFloat(String key, float value) {
        try {
            getPrefs("").edit().putFloat(key, value).apply();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public float getFloat(String key) {
        try {
            // A missing key and any failure both give 0.0f, so a stored zero cannot be told apart
            // from an absent value.
            return getPrefs("").getFloat(key, 0.0f);
        } catch (Throwable t) {
            t.printStackTrace();
            return 0.0f;
        }
    }

    public void putString(String key, String value) {
        // A null group routes to the base file, the same file the float methods use.
        putStringIn(null, key, value);
    }

    public void putStringIn(String groupName, String key, String value) {
        try {
            getPrefs(groupName).edit().putString(key, value).apply();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public String getString(String key) {
        return getStringIn(null, key);
    }

    public String getStringIn(String groupName, String key) {
        try {
            // Returns null both when the key is absent and when the read fails.
            return getPrefs(groupName).getString(key, null);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
