package com.dalnedex.trackmyprogress.ui.base

import android.support.v7.app.AppCompatActivity

/**
 * The AppCompat base of the app's screens.
 */
abstract class BaseActivity : AppCompatActivity()
