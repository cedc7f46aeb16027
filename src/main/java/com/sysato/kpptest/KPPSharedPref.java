/*
 * Stores and reads a few app settings in the private shared-preferences file named by NAME. These
 * settings are the current subject ID, whether the user reviewed the app, the time of the last
 * review request, and revision progress strings under caller-chosen keys. Each method opens the
 * file itself, and writes go through apply. Two getters seed a default value when their key is
 * absent.
 */
package com.sysato.kpptest;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

public class KPPSharedPref {
    public static final String NAME = "kpp";

    public static final String CURRENT_SUBJECT_PREF_NAME = "CURRENT_SUBJECT";

    private static final String TAG = "KPPSharedPref";

    public static final String REVISION_SHOW_ANSWER_PREF_NAME = "REVISION_SHOW_ANS";

    public static final String LAST_REQUEST_REVIEW_DATE_NAME = "LAST_REQUEST_REVIEW_DATE";

    /**
     * Stored as epoch milliseconds so getLastRequestReviewDate can rebuild the same Date.
     */
    public static void saveLastRequestReviewDate(@NonNull Context context, @NonNull Date date) {
        SharedPreferences pref = context.getSharedPreferences(KPPSharedPref.NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(LAST_REQUEST_REVIEW_DATE_NAME, date.getTime());
            editor.apply();
        }
    }

    @Nullable
    public static Date getLastRequestReviewDate(@NonNull Context context) {
        SharedPreferences pref = context.getSharedPreferences(KPPSharedPref.NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            // Long.MIN_VALUE marks an absent key. On the first read the current time is saved and
            // returned, so later reads return that first-read time until a new date is saved.
            long dateEpoch = pref.getLong(LAST_REQUEST_REVIEW_DATE_NAME, Long.MIN_VALUE);
            if (dateEpoch == Long.MIN_VALUE) {
                Date date = new Date();
                saveLastRequestReviewDate(context, date);
                return date;
            } else {
                return new Date(dateEpoch);
            }
        }
        return null;
    }

    public static final String USER_REVIEWED_APP_NAME = "USER_REVIEWED_APP";

    public static void saveUserReviewedApp(@NonNull Context context, boolean userReviewedApp) {
        SharedPreferences pref = context.getSharedPreferences(KPPSharedPref.NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(USER_REVIEWED_APP_NAME, userReviewedApp);
            editor.apply();
        }
    }

    public static boolean getUserReviewedApp(@NonNull Context context) {
        SharedPreferences pref = context.getSharedPreferences(KPPSharedPref.NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            // When the key is missing, false is written so later reads find it; the result is
            // false either way.
            if (pref.contains(USER_REVIEWED_APP_NAME)) {
                return pref.getBoolean(USER_REVIEWED_APP_NAME, false);
            } else {
                saveUserReviewedApp(context, false);
            }
        }
        return false;
    }

    @Nullable
    public static String getCurrentSubjectPref(@NonNull Context context) {
        SharedPreferences pref = context.getSharedPreferences(KPPSharedPref.NAME, Context.MODE_PRIVATE);
        if (pref == null) {
            return null;
        }
        return pref.getString(CURRENT_SUBJECT_PREF_NAME, null);
    }

    public static void setCurrentSubjectPref(@NonNull Context context, @NonNull String subjectID) {
        SharedPreferences pref = context.getSharedPreferences(KPPSharedPref.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(CURRENT_SUBJECT_PREF_NAME, subjectID);
        editor.apply();
    }

    /**
     * The key is used as given, in the same file as the fixed settings above, so a key equal to
     * one of those constant names would overwrite that setting.
     */
    public static void saveRevisionProgress(@NonNull Context context, @NonNull String key, @NonNull String data) {
        SharedPreferences pref = context.getSharedPreferences(KPPSharedPref.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, data);
        editor.apply();
    }

    @Nullable
    public static String getRevisionProgress(@NonNull Context context, @NonNull String key) {
        SharedPreferences pref = context.getSharedPreferences(KPPSharedPref.NAME, Context.MODE_PRIVATE);
        // Returns null when nothing was saved under the key.
        return pref.getString(key, null);
    }
}
