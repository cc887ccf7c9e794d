// Stand-in for Anko (org.jetbrains.anko, not served): the helpers the app calls, on plain Android APIs.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Toast
import java.io.Serializable

val Context.defaultSharedPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

fun Context.runOnUiThread(code: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) code() else Handler(Looper.getMainLooper()).post { code() }
}

/**
 * Each extra is put as a Serializable here, so a Bundle or Parcelable value throws
 * ClassCastException, unlike Anko, which puts each supported type with its own putExtra.
 */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(intentFor<T>(params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
        startActivityForResult(intentFor<T>(params), requestCode)

/** The extras are the Serializable values the app passes: strings, numbers and lists of strings. */
inline fun <reified T : Activity> Context.intentFor(params: Array<out Pair<String, Any?>>): Intent =
        Intent(this, T::class.java).apply { params.forEach { (key, value) -> putExtra(key, value as Serializable?) } }

fun Context.toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.toast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.longToast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

fun Int.withAlpha(alpha: Int): Int = (this and 0x00FFFFFF) or (alpha shl 24)
