/*
 * Checks a fresh launch through the manifest's launcher intent. The main screen shows its empty
 * list and hides the progress bar, and it starts intro and login once each, in either order. A
 * second launch starts neither again.
 */
package com.dalnedex.trackmyprogress

import android.view.View
import com.dalnedex.trackmyprogress.ui.intro.IntroActivity
import com.dalnedex.trackmyprogress.ui.login.LoginActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a launcher does and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun freshInstallShowsEmptyMainScreenAndOpensIntroAndLoginOnce() {
        val main = launchApp()
        println(describeScreen(main))

        assertEquals(View.VISIBLE, main.emptyListView.visibility)
        assertEquals(View.GONE, main.progressBar.visibility)
        // Two reads of nextStartedActivity take the first two started intents. Comparing them as a
        // set leaves their order free.
        val started = listOf(shadowOf(main).nextStartedActivity, shadowOf(main).nextStartedActivity)
        assertEquals(setOf(LoginActivity::class.java.name, IntroActivity::class.java.name),
                started.map { it.component!!.className }.toSet())

        // This second launch has to start nothing, so intro and login are not shown on every
        // start.
        assertNull(shadowOf(launchApp()).nextStartedActivity)
    }
}
