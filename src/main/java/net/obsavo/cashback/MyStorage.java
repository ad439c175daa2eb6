package net.obsavo.cashback;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value store: the "cashback" preferences file that every LoadPreferences reads.
 * Its members are static, so it is used both through instances and through the class.
 */
public class MyStorage {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("cashback", Context.MODE_PRIVATE);
    }

    public static void addProperty(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static String getProperty(String key) {
        return preferences.getString(key, "");
    }

    public static void addPropertyLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public static long getPropertyLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public static void addPropertyInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }
}
