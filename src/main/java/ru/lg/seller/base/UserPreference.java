/*
 * Static accessors for the signed-in user's session and profile values, all kept in one private
 * SharedPreferences file. The application context stored by init is the only shared state, so init
 * must run before any getter or setter; LgApplication does this in onCreate. Every getter opens
 * the file again by name, and every setter commits at once, so a written value is readable on the
 * next call. Missing keys read as false, an empty string or 0.
 */
package ru.lg.seller.base;

import android.content.Context;
import android.content.SharedPreferences;

import ru.lg.seller.Constants;
import ru.lg.seller.Constants.Attribute.User.Authorize;
import ru.lg.seller.Constants.Attribute.User.Profile;

public class UserPreference {
    /**
     * Holds the application context; it is null until init runs, and any accessor called before
     * then fails on it.
     */
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isAuth() { return getPreferences().getBoolean(Authorize.AUTH_STATE, false); }

    public static void setAuth(boolean state) { getPreferences().edit().putBoolean(Authorize.AUTH_STATE, state).commit(); }

    public static String getAccessToken() { return getPreferences().getString(Authorize.ACCESS_TOKEN, ""); }

    public static void setAccessToken(String token) { getPreferences().edit().putString(Authorize.ACCESS_TOKEN, token).commit(); }

    public static int getAccessRules() { return getPreferences().getInt(Profile.ACCESS_RULES, 0); }

    public static void setAccessRules(int rules) { getPreferences().edit().putInt(Profile.ACCESS_RULES, rules).commit(); }

    public static int getAuthType() { return getPreferences().getInt(Authorize.AUTH_TYPE, 0); }

    public static void setAuthType(int type) { getPreferences().edit().putInt(Authorize.AUTH_TYPE, type).commit(); }

    public static String getLogin() { return getPreferences().getString(Authorize.LOGIN, ""); }

    public static void setLogin(String login) { getPreferences().edit().putString(Authorize.LOGIN, login).commit(); }

    public static String getPassword() { return getPreferences().getString(Authorize.PASS, ""); }

    public static void setPassword(String password) { getPreferences().edit().putString(Authorize.PASS, password).commit(); }
}
