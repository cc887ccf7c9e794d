package com.dalnedex.trackmyprogress.util

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.provider.MediaStore
import com.dalnedex.trackmyprogress.R
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Utils {

    /**
     * SharedParamActivity takes the ids from the last path segment, "<uid>-<paramId>".
     */
    private const val SHARE_PARAM_URL = "https://trackmyprogress.example/chart/"

    private val DATE_FORMAT = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * A date such as "16 Dec 2026", read in UTC, where AddInputActivity keeps each day: it has no
     * "/", so it can go into a file name, and no comma, so it is one field of a CSV row.
     */
    fun formatDate(context: Context, date: Long): String = DATE_FORMAT.format(Date(date))

    /**
     * At most two decimals, as TwoDecimalEditText takes them: 72.5 gives "72.5", 80 gives "80".
     */
    fun formatFloat(value: Float): String = DecimalFormat("0.##").format(value)

    /**
     * The colours repeat once the list is longer than param_colors.
     */
    fun getParamColor(context: Context, position: Int): Int {
        val colors = context.resources.getIntArray(R.array.param_colors)
        return colors[position % colors.size]
    }

    /**
     * The colour after the given one in param_colors, the first one after the last or for an unknown colour.
     */
    fun getNextParamColor(context: Context, color: Int): Int {
        val colors = context.resources.getIntArray(R.array.param_colors)
        return colors[(colors.indexOf(color) + 1) % colors.size]
    }

    fun isUserLoggedIn(): Boolean = FirebaseAuth.getInstance().currentUser != null

    fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    fun getShareParamLink(context: Context, uid: String, paramId: String, paramName: String): String =
            context.getString(R.string.share_param_text, paramName, "$SHARE_PARAM_URL$uid-$paramId")

    /**
     * Uses the system display metrics, so it works before any Context exists.
     */
    fun convertDpToPixel(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density

    /**
     * A gallery pick, offered together with a camera capture into externalCacheDir/fileName, where
     * ImageUtilKt looks for a capture. With allowMultiple the picked images come back in clipData.
     */
    fun getPickImageChooserIntent(context: Context, fileName: String, allowMultiple: Boolean): Intent {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(context.externalCacheDir, fileName)))
        val pickIntent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        return Intent.createChooser(pickIntent, null)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
    }
}
