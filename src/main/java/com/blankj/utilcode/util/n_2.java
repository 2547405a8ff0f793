package com.blankj.utilcode.util;

import android.app.Application;

/** The short names that InitTask and ResponseCallback call, each handed on to utilcodex's public API. */
public final class n_2 {
    public static Application c() {
        return Utils.getApp();
    }

    public static int d(String packageName) {
        return AppUtils.getAppVersionCode(packageName);
    }

    public static String e() {
        return AppUtils.getAppVersionName();
    }

    public static String g() {
        return DeviceUtils.getMacAddress();
    }

    public static String j(String key) {
        return SPUtils.getInstance().getString(key);
    }

    /** type 3 reads a double, 4 a string. */
    public static Object k(String json, String key, Object defaultValue, byte type) {
        return type == 3 ? JsonUtils.getDouble(json, key, (Double) defaultValue) : JsonUtils.getString(json, key, (String) defaultValue);
    }

    public static boolean p(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean s(String s) {
        return StringUtils.isSpace(s);
    }

    public static void t(String key, String value) {
        SPUtils.getInstance().put(key, value);
    }
}
