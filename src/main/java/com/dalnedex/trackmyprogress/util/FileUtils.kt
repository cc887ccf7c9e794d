/*
 * Builds file locations in an app-named folder at the root of external storage, creating that
 * folder on demand. The CSV path combines a parameter's name with today's formatted date.
 */
package com.dalnedex.trackmyprogress.util

import android.content.Context
import android.os.Environment
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.model.Param
import java.io.File

object FileUtils {

    fun getAppExternalDir(context: Context): File {
        val dir = File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name))
        createDirIfNeeded(dir)
        return dir
    }

    fun createDirIfNeeded(file: File) {
        if (!file.exists()) {
            file.mkdir()
        }
    }

    /**
     * Only builds the path and creates no file. A second export on the same date with the same
     * parameter name gives the same path.
     */
    fun getParamCSVFile(context: Context, param: Param): File {
        return File(getAppExternalDir(context),
                "${param.name}-${Utils.formatDate(context, System.currentTimeMillis())}.csv")
    }
}
