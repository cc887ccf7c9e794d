/*
 * Stores a single boolean in a private preferences file, recording whether the login screen was
 * shown. Nothing here ever sets it back to false.
 */
package com.dalnedex.trackmyprogress.util

import android.content.Context
import android.content.SharedPreferences

internal object LoginActivityShown {

    private val LOGIN_ACTIVITY_SHOWN = "shown"
    private val PREFERENCES_NAME = "login_activity_shown"

    fun wasLoginActivityShown(context: Context): Boolean {
        return context.getPreferences().getBoolean(LOGIN_ACTIVITY_SHOWN, false)
    }

    fun setLoginActivityShown(context: Context) {
        context.getPreferences().edit().putBoolean(LOGIN_ACTIVITY_SHOWN, true).apply()
    }

    /**
     * Every call opens the same named private file, so reads and writes share one store.
     */
    private fun Context.getPreferences(): SharedPreferences {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }
}
