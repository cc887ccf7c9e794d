package com.dalnedex.trackmyprogress.util

import android.content.Context
import com.dalnedex.trackmyprogress.data.SharedPreferencesManager

object RateAppHelper {

    /**
     * The prompt opens on every third call, until its rate button was clicked.
     */
    private const val SHOW_EVERY_TIMES = 3

    /**
     * Each call counts one time, so call it once per occasion to prompt.
     */
    fun shouldShowRateAppDialog(context: Context): Boolean =
            !SharedPreferencesManager.wasRateButtonClicked(context) &&
                    (SharedPreferencesManager.getAppOpenTimesAndIncrement(context) + 1) % SHOW_EVERY_TIMES == 0

    fun setRateButtonClicked(context: Context) {
        SharedPreferencesManager.setRateButtonClicked(context)
    }
}
