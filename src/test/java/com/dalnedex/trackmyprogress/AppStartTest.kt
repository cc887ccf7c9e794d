package com.dalnedex.trackmyprogress

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalnedex.trackmyprogress.ui.intro.IntroActivity
import com.dalnedex.trackmyprogress.ui.login.LoginActivity
import com.dalnedex.trackmyprogress.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as a launcher does and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun freshInstallShowsEmptyMainScreenAndOpensIntroAndLoginOnce() {
        val main = launchApp().get() as MainActivity
        println(describeScreen(main))

        assertEquals(View.VISIBLE, main.emptyListView.visibility)
        assertEquals(View.GONE, main.progressBar.visibility)
        val started = listOf(shadowOf(main).nextStartedActivity, shadowOf(main).nextStartedActivity)
        assertEquals(setOf(LoginActivity::class.java.name, IntroActivity::class.java.name),
                started.map { it.component!!.className }.toSet())

        val again = launchApp().get()
        assertNull(shadowOf(again).nextStartedActivity)
    }
}

/**
 * The launcher intent that the manifest declares, started through the Application as on a device.
 */
fun launchApp(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activityClass, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().also { idle() }
}

fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

/**
 * The title, then the text of every visible TextView, one a line.
 */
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
