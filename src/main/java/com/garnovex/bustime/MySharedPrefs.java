/*
 * Wraps one private SharedPreferences file with static getters and setters, each reopening it
 * through getSharedPrefs so no state is held here. Every write uses commit(), which saves
 * synchronously on the calling thread before returning. Stored values are a token paired with the
 * app's version code, a millisecond timestamp, an alternative host string, two run-once flags and
 * a notification flag; clearSharedPreferences removes them all at once.
 */
package com.garnovex.bustime;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public class MySharedPrefs {

  /**
   * Every accessor uses this file name, so changing it leaves values saved under the old name
   * unreachable.
   */
  private static final String PREFS = "IrisPrefs";

  // Preference keys
  public static final String PREF_TOKEN = "android_token";
  public static final String PREF_VERSION = "version";
  public static final String PREF_TIMESTAMP = "timestamp";
  public static final String PREF_ALTHOST = "althost";
  public static final String PREF_LOC_HAS_RUN = "loc_first_run";
  public static final String PREF_CAM_HAS_RUN = "cam_first_run";
  public static final String PREF_NOTIFICATIONS = "notifications";

  /**
   * Get shared preferences
   *
   * @param context
   * @return          SharedPreferences object
   */
  public static SharedPreferences getSharedPrefs ( Context context ) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE );
  }

  /**
   * Saves the token and version code inside SharedPreferences
   *
   * @param context Activity context.
   * @param token Android registration token to be saved.
   */
  public static void setGCMSettings ( Activity context, String token ) {
    SharedPreferences prefs = getSharedPrefs( context );

    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PREF_TOKEN, token);
    // Records which build saved the token; getVersionCode needs an Activity, which is why this
    // method takes one rather than a plain Context.
    editor.putInt(PREF_VERSION, MySharedPrefs.getVersionCode(context));
    editor.commit();
  }

  /**
   * Save the current time stamp in the preferences
   *
   * @param context
   */
  public static void setTimestamp ( Context context ) {
    SharedPreferences prefs = getSharedPrefs( context );

    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(PREF_TIMESTAMP, System.currentTimeMillis());
    editor.commit();
  }

  /**
   * Return the timestamp from the preferences
   *
   * @param context
   * @return      Long containing the time stamp,
   *              or current the time stamp if unavailable
   */
  public static Long getTimestamp ( Context context ) {
    SharedPreferences prefs = getSharedPrefs( context );
    // If never set, this returns the time of the call, so a missing timestamp reads as "now"
    // rather than zero; on a fresh install the result is about System.currentTimeMillis().
    return prefs.getLong(PREF_TIMESTAMP, System.currentTimeMillis());
  }

  public static void setAltHost ( Context context, String host ) {
    SharedPreferences prefs = getSharedPrefs( context );
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PREF_ALTHOST, host);
    editor.commit();
  }

  public static String getAltHost ( Context context ) {
    SharedPreferences prefs = getSharedPrefs(context);
    // An empty string, not null, means no alternative host has been saved.
    return prefs.getString(PREF_ALTHOST, "");
  }

  public static void setLocHasRun ( Context context ) {
    SharedPreferences prefs = getSharedPrefs( context );
    SharedPreferences.Editor editor = prefs.edit();
    // Only ever set to true here; clearSharedPreferences is the one way back to the default.
    editor.putBoolean(PREF_LOC_HAS_RUN, true);
    editor.commit();
  }

  public static Boolean getLocHasRun ( Context context ) {
    SharedPreferences prefs = getSharedPrefs(context);
    // Defaults to false, so a fresh install reports that this has not yet run.
    return prefs.getBoolean(PREF_LOC_HAS_RUN, false);
  }

  public static void setCamHasRun ( Context context ) {
    SharedPreferences prefs = getSharedPrefs( context );
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(PREF_CAM_HAS_RUN, true);
    editor.commit();
  }

  public static Boolean getCamHasRun ( Context context ) {
    SharedPreferences prefs = getSharedPrefs(context);
    return prefs.getBoolean(PREF_CAM_HAS_RUN, false);
  }

  /**
   * isEnabled is auto-unboxed by putBoolean, so a null argument throws NullPointerException.
   */
  public static void setPushNotificationPreferences ( Context context, Boolean isEnabled ) {
    SharedPreferences prefs = getSharedPrefs( context );
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean( PREF_NOTIFICATIONS, isEnabled );
    editor.commit();
  }

  /**
   * Clears shared preferences.
   *
   * @param context Activity context.
   */
  public static void clearSharedPreferences ( Context context ) {
    SharedPreferences prefs = getSharedPrefs( context );
    SharedPreferences.Editor editor = prefs.edit();
    // Removes every key in the file, including the token and both run-once flags, so each getter
    // then falls back to its default.
    editor.clear();
    editor.commit();
  }

  public static final Integer getVersionCode ( Activity activity ) {
    try {
      // Looks up this app's own package, so the name should always resolve and the catch is only a
      // fallback.
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    } catch ( PackageManager.NameNotFoundException e ) {
      Log.e("VersionCode", "NameNotFoundException");
      // Zero marks an unknown version, and setGCMSettings then stores it as is.
      return 0;
    }
  }

}
