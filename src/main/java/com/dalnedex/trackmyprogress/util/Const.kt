/*
 * Holds app-wide constant values read from elsewhere in the app.
 */
package com.dalnedex.trackmyprogress.util

object Const {
    val FEEDBACK_EMAIL = "feedback@feedback.example"
    val CLOSE_ACTIVITY_TIME = 1200L
}
