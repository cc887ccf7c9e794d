/*
 * Date formatting through Utils, and delayed running of a block on the UI thread.
 */
package com.dalnedex.trackmyprogress.extension

import android.content.Context
import android.os.Handler
import com.dalnedex.trackmyprogress.util.Utils
import org.jetbrains.anko.runOnUiThread
import java.util.Date

fun Date.format(context: Context): String {
    return Utils.formatDate(context, time)
}

fun Context.runOnUiTrheadDelayed(milis: Long, code: Context.() -> Unit){
    // Handler() binds to the calling thread's Looper, so the caller must have one.
    Handler().postDelayed({
        runOnUiThread(code)
    }, milis)
}
