/*
 * Shows a three-slide intro through the AppIntro base class and closes when the user taps done.
 * Each slide takes the same index from parallel lists of images, titles and texts and from the
 * intro_colors array. Skipping is disabled and the done button gets the start label.
 */
package com.dalnedex.trackmyprogress.ui.intro

import android.os.Build
import android.os.Build.VERSION_CODES.KITKAT
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.WindowManager
import com.dalnedex.trackmyprogress.R
import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment

class IntroActivity : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {

        // The translucent status flag is added before super.onCreate, ahead of the base class's
        // own setup.
        if (Build.VERSION.SDK_INT >= KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        super.onCreate(savedInstanceState)

        val colors = resources.getIntArray(R.array.intro_colors)

        val images = listOf(R.drawable.intro_screen_1, R.drawable.intro_screen_2, R.drawable.intro_screen_3)
        val titles = listOf(R.string.intro_title_1, R.string.intro_title_2, R.string.intro_title_3)
        val texts = listOf(R.string.intro_text_1, R.string.intro_text_2, R.string.intro_text_3)

        // Needs at least three colors, one per slide. With fewer, no slide is added.
        if (colors.size > 2) {
            addSlide(AppIntroFragment.newInstance(getString(titles[0]), getString(texts[0]), images[0], colors[0]));
            addSlide(AppIntroFragment.newInstance(getString(titles[1]), getString(texts[1]), images[1], colors[1]));
            addSlide(AppIntroFragment.newInstance(getString(titles[2]), getString(texts[2]), images[2], colors[2]));
        }

        skipButtonEnabled = false;
        setDoneText(getString(R.string.start))
        setSeparatorColor(ContextCompat.getColor(this, R.color.white_transparent));

    }

    /**
     * Finishes without setting a result.
     */
    override fun onDonePressed(currentFragment: Fragment?) {
        finish()
    }
}
