/*
 * Checks and requests runtime permissions through the support library, turning the lists that
 * callers pass into the arrays it takes.
 */
package com.dalnedex.trackmyprogress.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object PermissionUtils {

    fun isPermissionGranted(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * An empty list gives true, since all() holds for no items. Otherwise the check stops at the
     * first permission that isn't granted.
     */
    fun arePermissionsGranted(context: Context, permissions: List<String>): Boolean =
            permissions.all { isPermissionGranted(context, it) }

    /**
     * The answer comes to the activity's onRequestPermissionsResult with requestCode.
     */
    fun requestPermission(activity: Activity, permission: String, requestCode: Int) {
        requestPermissions(activity, listOf(permission), requestCode)
    }

    fun requestPermissions(activity: Activity, permissions: List<String>, requestCode: Int) {
        // Only the system dialog starts here, so nothing is granted yet when this returns.
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), requestCode)
    }
}
