/*
 * Shows the user's params as a list and routes the floating button, action-bar menu and dialogs to
 * the other screens. onCreate wires the listeners, runs the one-time flows (reminder scheduling,
 * login prompt, intro) and starts the first list load. Screens started for a result report back in
 * onActivityResult, keyed by the three request codes; the result decides whether to reload the
 * list, restart this activity or open the rating screen. Logging in and logging out both end by
 * starting a fresh MainActivity and finishing this one, so the menu is rebuilt for the new sign-in
 * state.
 */
package com.dalnedex.trackmyprogress.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.data.ParamDataManager
import com.dalnedex.trackmyprogress.data.SharedPreferencesManager
import com.dalnedex.trackmyprogress.ui.detail.ParamDetailActivity
import com.dalnedex.trackmyprogress.ui.editparams.EditParamsActivity
import com.dalnedex.trackmyprogress.ui.input.AddInputActivity
import com.dalnedex.trackmyprogress.ui.intro.IntroActivity
import com.dalnedex.trackmyprogress.ui.login.LoginActivity
import com.dalnedex.trackmyprogress.ui.rate.RateAppActivity
import com.dalnedex.trackmyprogress.util.AddParamNotificationHelper
import com.dalnedex.trackmyprogress.util.Const
import com.dalnedex.trackmyprogress.util.InputReminderNotificationHelper
import com.dalnedex.trackmyprogress.util.LoginActivityShown
import com.dalnedex.trackmyprogress.util.RateAppHelper
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class MainActivity : AppCompatActivity() {

    /**
     * Created on first use, when onCreate attaches it to the list. A click on an item passes that
     * item's param, chart view and color here. The chart becomes the shared element of the
     * transition to the detail screen, keyed by its transition name; the !! throws if the chart
     * has no transition name set.
     */
    private val mAdapter by lazy {
        ShowParamAdapter(this) { param, chart, color ->
            val options = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(this, chart, ViewCompat.getTransitionName(chart)!!)
            startActivity(ParamDetailActivity.newIntent(this, param.id, color), options.toBundle())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter

        fabButton.setOnClickListener {

            // The adapter's item count tells whether any param is loaded. With zero items there is
            // nothing to add entries for, so the user is asked to create params first.
            if (mAdapter.itemCount > 0) {
                startActivityForResult<AddInputActivity>(REQUEST_ADD_ENTRIES)
            } else {
                showAddParamDialog()
            }
        }

        // Reminder scheduling runs only while the helper reports that this is the first time the
        // job is set up.
        if (InputReminderNotificationHelper.isFirstTimeJob(this)) {
            InputReminderNotificationHelper.scheduleReminderNotification(this)
        }

        addParamsTextView.setOnClickListener {
            startActivityForResult<EditParamsActivity>(REQUEST_EDIT_PARAMS)
        }

        // The flag is set right after the launch, so the login screen opens at most once by this
        // path, even if the user backs out. A successful login comes back as REQUEST_LOGIN.
        if (!LoginActivityShown.wasLoginActivityShown(this)) {
            startActivityForResult<LoginActivity>(REQUEST_LOGIN)
            LoginActivityShown.setLoginActivityShown(this)
        }

        // The first-run flag is cleared straight away, so the intro and the two-hour add-param
        // reminder happen only on the first launch.
        if (SharedPreferencesManager.isFirstAppRunning(this)) {
            startActivity<IntroActivity>()
            SharedPreferencesManager.setNotFirstAppRunning(this)
            AddParamNotificationHelper.scheduleReminderNotification(this, AddParamNotificationHelper.TIME_2_HOURS)
        }

        // The spinner shows until updateParams' callback arrives and picks either the list or the
        // empty view.
        progressBar.visibility = View.VISIBLE
        emptyListView.visibility = View.GONE

        updateParams(true, false)

        // Ad event
        Answers.getInstance().logCustom(CustomEvent("Ad Shown"))
    }

    private fun showAddParamDialog() {

        AlertDialog.Builder(this)
                .setTitle(R.string.params_no_added_dialog_title)
                .setMessage(R.string.params_no_added_dialog_message)
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    startActivityForResult<EditParamsActivity>(REQUEST_EDIT_PARAMS)
                }
                .setNegativeButton(android.R.string.no, null).show()
    }

    /**
     * fromOnCreate decides whether the slide-in animation plays. fromEditParams is passed through
     * to the adapter's updateData. The result arrives in a callback, which then sets which views
     * are visible.
     */
    private fun updateParams(fromOnCreate: Boolean, fromEditParams: Boolean) {

        ParamDataManager.getAllParams(this) { params ->

            progressBar.visibility = View.GONE

            mAdapter.updateData(params, fromEditParams)
            // An empty result leaves the list empty and hidden behind the empty view.
            if (params.isEmpty()) {
                emptyListView.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                // Remember that at least one param exists
                SharedPreferencesManager.setAnyParamAdded(this)
                recyclerView.visibility = View.VISIBLE
                emptyListView.visibility = View.GONE
                // Reset items animations
                if (fromOnCreate) runLayoutAnimation()
            }
        }
    }

    /**
     * The animation applies only to children laid out after it is set. notifyDataSetChanged forces
     * the items to be re-laid out, so scheduleLayoutAnimation has views to animate.
     */
    private fun runLayoutAnimation() {

        val controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_slide_in)
        recyclerView.layoutAnimation = controller
        recyclerView.adapter?.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)

        // Exactly one of the log-in and log-out items is visible, depending on whether Firebase
        // has a current user.
        val isUserLogged = FirebaseAuth.getInstance().currentUser != null
        menu.findItem(R.id.action_log_in).isVisible = !isUserLogged
        menu.findItem(R.id.action_log_out).isVisible = isUserLogged

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_edit_params -> {
                startActivityForResult<EditParamsActivity>(REQUEST_EDIT_PARAMS)
                true
            }
            R.id.action_send_feedback -> {
                openFeedbackEmailApp()
                true
            }
            R.id.share_app -> {
                shareAppIntent()
                true
            }
            R.id.action_log_in -> {
                startActivityForResult<LoginActivity>(REQUEST_LOGIN)
                true
            }
            R.id.action_log_out -> {
                showLogOutDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun shareAppIntent() {
        Answers.getInstance().logCustom(CustomEvent("ShareApp"))

        // The store link is built from this app's own package name.
        val appLink = "http://play.google.com/store/apps/details?id=$packageName"
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message, appLink))
        }

        // The chooser is started only if some app can handle the intent, because startActivity
        // would otherwise throw ActivityNotFoundException. If no app can handle it, nothing
        // happens.
        if (sendIntent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)))
        }
    }

    private fun showLogOutDialog() {

        AlertDialog.Builder(this)
                .setTitle(R.string.log_out)
                .setMessage(R.string.log_out_dialog_message)
                .setPositiveButton(R.string.yes) { _, _ ->
                    logOut()
                }
                .setNegativeButton(R.string.no, null)
                .show()
    }

    private fun logOut() {
        Answers.getInstance().logCustom(CustomEvent("LogOut"))
        // Signing out alone would leave the menu showing log out, so restartActivity rebuilds the
        // screen afterwards.
        FirebaseAuth.getInstance().signOut()
        restartActivity()
    }

    /**
     * A new instance runs onCreate again, which reloads the list and rebuilds the menu for the
     * current sign-in state.
     */
    private fun restartActivity() {
        startActivity<MainActivity>()
        finish()
    }

    private fun openFeedbackEmailApp() {
        val message = Intent(Intent.ACTION_SEND).apply {
            // The MIME type message/rfc822 limits the chooser to apps that handle email messages.
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(Const.FEEDBACK_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject))
        }

        if (message.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(message, getString(R.string.send_email)))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is acted on; cancelled results from any of the three screens leave the
        // list as it is.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            restartActivity()
        } else if (requestCode == REQUEST_ADD_ENTRIES && resultCode == Activity.RESULT_OK) {
            // Update list, since a new input was added
            updateParams(false, false)
            // The rating screen can only open after entries were successfully added, and only when
            // the helper allows it.
            if (RateAppHelper.shouldShowRateAppDialog(this)) {
                startActivity<RateAppActivity>()
            }
        } else if (requestCode == REQUEST_EDIT_PARAMS && resultCode == Activity.RESULT_OK) {
            // Reloads the list with fromEditParams set to true, because the set of params may have
            // changed.
            updateParams(false, true)
        }
    }

    /**
     * Each screen started for a result gets a distinct code, so onActivityResult can tell which
     * screen returned.
     */
    companion object {
        private const val REQUEST_LOGIN = 1
        private const val REQUEST_ADD_ENTRIES = 2
        private const val REQUEST_EDIT_PARAMS = 3
    }
}
