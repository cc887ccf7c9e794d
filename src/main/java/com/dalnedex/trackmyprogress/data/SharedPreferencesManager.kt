/*
 * Keeps a few app-wide flags and one counter in the default SharedPreferences. They record the
 * first launch, the number of app opens, whether the rate button was clicked and whether any param
 * was added. Writes use apply, so later reads see them at once while the disk write happens
 * asynchronously.
 */
package com.dalnedex.trackmyprogress.data

import android.content.Context
import org.jetbrains.anko.defaultSharedPreferences

object SharedPreferencesManager {

    private const val IS_FIRST_APP_RUNNING = "is_first_app_running"
    private const val APP_OPEN_TIMES = "app_open_times"
    private const val RATE_BUTTON_CLICKED = "rate_button_clicked"
    private const val PARAM_ADDED = "param_added"

    /**
     * Defaults to true when the key was never written, so a fresh install reports a first run
     * until setNotFirstAppRunning is called.
     */
    fun isFirstAppRunning(context: Context): Boolean =
            context.defaultSharedPreferences.getBoolean(IS_FIRST_APP_RUNNING, true)

    fun setNotFirstAppRunning(context: Context) {
        context.defaultSharedPreferences.edit().putBoolean(IS_FIRST_APP_RUNNING, false).apply()
    }

    /**
     * Returns the count from before the increment: the very first call returns 0 and stores 1.
     */
    fun getAppOpenTimesAndIncrement(context: Context): Int {
        val sp = context.defaultSharedPreferences
        val times = sp.getInt(APP_OPEN_TIMES, 0)

        sp.edit().putInt(APP_OPEN_TIMES, times + 1).apply()

        return times
    }

    fun wasRateButtonClicked(context: Context): Boolean = context.defaultSharedPreferences.getBoolean(RATE_BUTTON_CLICKED, false)

    fun setRateButtonClicked(context: Context) {
        context.defaultSharedPreferences.edit().putBoolean(RATE_BUTTON_CLICKED, true).apply()
    }

    fun setAnyParamAdded(context: Context) {
        context.defaultSharedPreferences.edit().putBoolean(PARAM_ADDED, true).apply()
    }

    fun wasAnyParamAdded(context: Context): Boolean = context.defaultSharedPreferences.getBoolean(PARAM_ADDED, false)

}
