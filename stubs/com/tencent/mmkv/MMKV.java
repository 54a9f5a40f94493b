// Working JVM replacement for Tencent's MMKV key-value store (its native library cannot load here): each store id
// is kept in the app's own SharedPreferences file "mmkv.<id>" under the app's data dir, so values survive a restart.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import java.util.Set;

public class MMKV implements SharedPreferences, SharedPreferences.Editor {
  public static final int SINGLE_PROCESS_MODE = 1 << 0;
  public static final int MULTI_PROCESS_MODE = 1 << 1;
  private static Context context;
  private final SharedPreferences prefs;

  private MMKV(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public static synchronized String initialize(Context ctx) {
    context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    // Real MMKV keeps its files under this returned path; this stub writes nothing there, since
    // every store lives in a SharedPreferences file instead.
    return context.getFilesDir().getAbsolutePath() + "/mmkv";
  }

  public static MMKV mmkvWithID(String mmapID) {
    return mmkvWithID(mmapID, SINGLE_PROCESS_MODE);
  }

  /**
   * The mode is ignored: each id maps to one private SharedPreferences file, so MULTI_PROCESS_MODE
   * gives none of the cross-process sharing that real MMKV provides.
   */
  public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
    if (context == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
    return new MMKV(context.getSharedPreferences("mmkv." + mmapID, Context.MODE_PRIVATE));
  }

  public static MMKV defaultMMKV() {
    return mmkvWithID("mmkv.default");
  }

  public boolean encode(String key, boolean value) { prefs.edit().putBoolean(key, value).commit(); return true; }
  public boolean encode(String key, int value) { prefs.edit().putInt(key, value).commit(); return true; }
  public boolean encode(String key, long value) { prefs.edit().putLong(key, value).commit(); return true; }
  public boolean encode(String key, float value) { prefs.edit().putFloat(key, value).commit(); return true; }
  public boolean encode(String key, double value) { prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).commit(); return true; }
  public boolean encode(String key, String value) {
    if (value == null) { removeValueForKey(key); return true; }
    prefs.edit().putString(key, value).commit(); return true;
  }
  public boolean encode(String key, Set<String> value) {
    if (value == null) { removeValueForKey(key); return true; }
    prefs.edit().putStringSet(key, value).commit(); return true;
  }
  public boolean encode(String key, byte[] value) {
    if (value == null) { removeValueForKey(key); return true; }
    return encode(key, Base64.encodeToString(value, Base64.NO_WRAP));
  }

  public boolean decodeBool(String key) { return decodeBool(key, false); }
  public boolean decodeBool(String key, boolean defaultValue) { return prefs.getBoolean(key, defaultValue); }
  public int decodeInt(String key) { return decodeInt(key, 0); }
  public int decodeInt(String key, int defaultValue) { return prefs.getInt(key, defaultValue); }
  public long decodeLong(String key) { return decodeLong(key, 0L); }
  public long decodeLong(String key, long defaultValue) { return prefs.getLong(key, defaultValue); }
  public float decodeFloat(String key) { return decodeFloat(key, 0f); }
  public float decodeFloat(String key, float defaultValue) { return prefs.getFloat(key, defaultValue); }
  public double decodeDouble(String key) { return decodeDouble(key, 0d); }
  public double decodeDouble(String key, double defaultValue) {
    return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0L)) : defaultValue;
  }
  public String decodeString(String key) { return decodeString(key, null); }
  public String decodeString(String key, String defaultValue) { return prefs.getString(key, defaultValue); }
  public Set<String> decodeStringSet(String key) { return decodeStringSet(key, null); }
  public Set<String> decodeStringSet(String key, Set<String> defaultValue) { return prefs.getStringSet(key, defaultValue); }
  public byte[] decodeBytes(String key) {
    String s = prefs.getString(key, null);
    return s == null ? null : Base64.decode(s, Base64.NO_WRAP);
  }

  public boolean containsKey(String key) { return prefs.contains(key); }
  public String[] allKeys() { return prefs.getAll().keySet().toArray(new String[0]); }
  public long count() { return prefs.getAll().size(); }
  public void removeValueForKey(String key) { prefs.edit().remove(key).commit(); }
  public void removeValuesForKeys(String[] keys) {
    SharedPreferences.Editor e = prefs.edit();
    for (String k : keys) e.remove(k);
    e.commit();
  }
  public void clearAll() { prefs.edit().clear().commit(); }
  /**
   * Both are empty here, unlike real MMKV, where sync and async flush the store to disk; in this
   * stub each write has already been committed by the time it returns.
   */
  public void sync() {}
  public void async() {}

  // SharedPreferences
  @Override public java.util.Map<String, ?> getAll() { return prefs.getAll(); }
  @Override public String getString(String key, String defValue) { return prefs.getString(key, defValue); }
  @Override public Set<String> getStringSet(String key, Set<String> defValues) { return prefs.getStringSet(key, defValues); }
  @Override public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
  @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
  @Override public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
  @Override public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
  @Override public boolean contains(String key) { return prefs.contains(key); }
  @Override public SharedPreferences.Editor edit() { return this; }
  /**
   * Listeners are handed to the backing preferences and so fire here, unlike real MMKV, which
   * throws UnsupportedOperationException for both register and unregister.
   */
  @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { prefs.registerOnSharedPreferenceChangeListener(l); }
  @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { prefs.unregisterOnSharedPreferenceChangeListener(l); }

  // SharedPreferences.Editor: every write lands at once, as MMKV's does
  @Override public SharedPreferences.Editor putString(String key, String value) { encode(key, value); return this; }
  @Override public SharedPreferences.Editor putStringSet(String key, Set<String> values) { encode(key, values); return this; }
  @Override public SharedPreferences.Editor putInt(String key, int value) { encode(key, value); return this; }
  @Override public SharedPreferences.Editor putLong(String key, long value) { encode(key, value); return this; }
  @Override public SharedPreferences.Editor putFloat(String key, float value) { encode(key, value); return this; }
  @Override public SharedPreferences.Editor putBoolean(String key, boolean value) { encode(key, value); return this; }
  @Override public SharedPreferences.Editor remove(String key) { removeValueForKey(key); return this; }
  @Override public SharedPreferences.Editor clear() { clearAll(); return this; }
  @Override public boolean commit() { return true; }
  @Override public void apply() {}
}
