package com.dalnedex.trackmyprogress

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalnedex.trackmyprogress.data.ParamDataManager
import com.dalnedex.trackmyprogress.model.Entry
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.model.ParamUnit
import com.dalnedex.trackmyprogress.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()!!

/** The launcher intent that the manifest declares, started through the Application as on a device. */
fun launchApp(): MainActivity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(launcher, intent).setup().get().also { idle() } as MainActivity
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Starts, as Android would, the next activity of class T that `from` started, skipping others, on top of it. */
inline fun <reified T : Activity> next(from: Activity): T {
    val intent = generateSequence { shadowOf(from).nextStartedActivity }
            .first { it.component?.className == T::class.java.name }
    val controller = Robolectric.buildActivity(T::class.java, intent)
    shadowOf(controller.get()).setIsTaskRoot(false)
    return controller.setup().get().also { idle() }
}

/** Hands the finished child's result to the activity that started it. */
fun returnResult(child: Activity, parent: Activity) {
    shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    idle()
}

fun Activity.clickMenu(id: Int) {
    shadowOf(this).clickMenuItem(id)
    idle()
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.click(which: Int) {
    getButton(which).performClick()
    idle()
}

fun latestToast(): String = ShadowToast.getTextOfLatestToast().toString()

fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

fun param(name: String, unit: String, position: Int = 0, vararg entries: Pair<Long, Double>) = Param().apply {
    id = name
    this.name = name
    this.unit = ParamUnit(unit, false)
    this.position = position
    entries.forEach { (date, value) -> this.entries.add(Entry(date, name, value)) }
}

/** Stores the params through the app's own data manager, as the params editor and inputs do. */
fun store(vararg params: Param) = params.forEach { ParamDataManager.saveParam(it) }

fun storedParams(activity: Activity): List<Param> {
    var params = emptyList<Param>()
    ParamDataManager.getAllParams(activity) { params = it }
    idle()
    return params
}

/** The title, then the text of every visible TextView, one a line. */
fun describeScreen(activity: Activity): String {
    val lines = mutableListOf("[${activity.javaClass.simpleName}] ${activity.title}")
    fun walk(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) lines += "  ${view.text}"
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    walk(activity.window.decorView)
    return lines.joinToString("\n")
}
