/*
 * Robolectric tests that take the app through Google sign-in, the import of local params into the
 * cloud, logging out, adding params and inputs while signed in, and sharing and opening chart
 * links. signIn answers the sign-in request with a RESULT_OK Intent that carries an idToken, and
 * login runs it after moving to LoginActivity. Tests that need params call store before launchApp.
 * Each screen is reached with next from the activity that opened it, and returnResult hands a
 * finished screen's result back. uid gives the signed-in user, while cards, localParams and
 * menuItems turn the cloud list, the Realm store and the visible menu into plain values to
 * compare.
 */
package com.dalnedex.trackmyprogress.ui.login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.app
import com.dalnedex.trackmyprogress.click
import com.dalnedex.trackmyprogress.clickMenu
import com.dalnedex.trackmyprogress.data.firebase.FirebaseParamDataManager
import com.dalnedex.trackmyprogress.data.realm.RealmParamDataManager
import com.dalnedex.trackmyprogress.idle
import com.dalnedex.trackmyprogress.latestDialog
import com.dalnedex.trackmyprogress.latestToast
import com.dalnedex.trackmyprogress.launchApp
import com.dalnedex.trackmyprogress.message
import com.dalnedex.trackmyprogress.next
import com.dalnedex.trackmyprogress.param
import com.dalnedex.trackmyprogress.returnResult
import com.dalnedex.trackmyprogress.store
import com.dalnedex.trackmyprogress.storedParams
import com.dalnedex.trackmyprogress.string
import com.dalnedex.trackmyprogress.ui.detail.ParamDetailActivity
import com.dalnedex.trackmyprogress.ui.editparams.EditParamsActivity
import com.dalnedex.trackmyprogress.ui.input.AddInputActivity
import com.dalnedex.trackmyprogress.ui.main.MainActivity
import com.dalnedex.trackmyprogress.ui.sharedparam.SharedParamActivity
import com.dalnedex.trackmyprogress.widget.ParamInputView
import com.dalnedex.trackmyprogress.widget.TwoDecimalEditText
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_compare_params.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.param_input_view.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {

    /**
     * This is a getter, so each read asks FirebaseAuth for the current user again; it is null
     * while no one is signed in, which the logout test checks.
     */
    private val uid get() = FirebaseAuth.getInstance().currentUser?.uid

    /** Taps the Google button and answers the sign-in Intent with an account holding the token, or none. */
    private fun LoginActivity.signIn(idToken: String?) {
        (googleLogin as ViewGroup).getChildAt(0).performClick()
        // Robolectric keeps the Intent that the button started for a result, and passing it back
        // to receiveResult delivers the answer as if an account picker had returned one; a null
        // idToken is how the failed sign-in test gets its error.
        val signInIntent = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(signInIntent, Activity.RESULT_OK, Intent().putExtra("idToken", idToken))
        idle()
    }

    /**
     * The tests treat different tokens as different users: the last test signs in with another
     * token to view the first user's link.
     */
    private fun login(from: Activity, idToken: String = "token-of-ana"): LoginActivity =
            next<LoginActivity>(from).apply { signIn(idToken) }

    /**
     * Only onCreateOptionsMenu runs, on a fresh RoboMenu, so the visibility is as that method
     * leaves it; the result is the ids of the visible items in menu order.
     */
    private fun Activity.menuItems() = RoboMenu(this).also { onCreateOptionsMenu(it) }.run {
        (0 until size()).map { getItem(it) }.filter { it.isVisible }.map { it.itemId }
    }

    /**
     * Each param becomes "name unit [values]", for example "Weight kg [72.5, 71.0]", or "Waist cm
     * []" when it has no entries; unit!! throws if a stored param has no unit.
     */
    private fun MainActivity.cards() = storedParams(this).map { "${it.name} ${it.unit!!.name} ${it.entries.map { e -> e.value }}" }

    private fun localParams(activity: Activity): List<String> {
        var names = emptyList<String>()
        // The callback writes into names, which is returned as it stands once getAllParams
        // returns.
        RealmParamDataManager.getAllParams(activity, null) { params -> names = params.map { it.name } }
        return names
    }

    @Test
    fun loggingInImportsTheLocalParamsIntoTheCloudAndLoggingOutGoesBackToLocal() {
        store(param("Weight", "kg", 0, 1000L to 72.5, 2000L to 71.0), param("Waist", "cm", 1))
        val main = launchApp()
        val login = login(main)
        // The import notice shows as soon as the sign-in result arrives, before any idling.
        assertEquals(View.VISIBLE, login.importingParamsText.visibility)
        // Back is pressed while the import is still running, and the screen must stay open.
        login.onBackPressed()
        assertFalse(login.isFinishing)
        // Only after this idle has the import finished: the result is RESULT_OK, the screen closes
        // and the Realm store has no params left.
        idle(3600)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(login.isFinishing)
        assertTrue(localParams(main).isEmpty())

        returnResult(login, main)
        val cloudMain = next<MainActivity>(main)
        // The cloud copy keeps both params, in the same order, with Weight's entries in timestamp
        // order and Waist's list empty.
        assertEquals(listOf("Weight kg [72.5, 71.0]", "Waist cm []"), cloudMain.cards())
        assertEquals(2, cloudMain.recyclerView.childCount)
        // The signed-in menu holds exactly these four items in this order, so the log-in item is
        // hidden.
        assertEquals(listOf(R.id.action_edit_params, R.id.action_send_feedback, R.id.share_app, R.id.action_log_out), cloudMain.menuItems())

        cloudMain.clickMenu(R.id.action_log_out)
        // Logging out asks first; only the positive button signs out and opens a fresh
        // MainActivity.
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        val localMain = next<MainActivity>(cloudMain)
        assertEquals(null, uid)
        // After logout the local store is shown, and it is empty because the import moved
        // everything to the cloud.
        assertEquals(View.VISIBLE, localMain.emptyListView.visibility)
        assertTrue(R.id.action_log_in in localMain.menuItems())
    }

    @Test
    fun aFailedSignInShowsTheErrorAndTheCloseIconCloses() {
        val login = next<LoginActivity>(launchApp())
        login.signIn(null)
        // Formatting login_error with an empty argument and trimming leaves its fixed text, so the
        // check holds whatever detail fills the placeholder, as long as that detail comes at the
        // end.
        assertTrue(latestToast().startsWith(string(R.string.login_error, "").trim()))
        assertFalse(login.isFinishing)
        login.closeIcon.performClick()
        assertTrue(login.isFinishing)
    }

    @Test
    fun signedInParamsAndInputsGoToTheCloudAndTheListFollowsIt() {
        val main = launchApp()
        returnResult(login(main), main)
        val cloudMain = next<MainActivity>(main)
        cloudMain.addParamsTextView.performClick()
        val editor = next<EditParamsActivity>(cloudMain)
        (editor.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0) as ParamInputView).nameText.setText("Weight")
        editor.clickMenu(R.id.action_save_params)
        // The new card shows right after saving, before any idling.
        assertEquals(1, cloudMain.recyclerView.childCount)

        idle(1300)
        returnResult(editor, cloudMain)
        cloudMain.fabButton.performClick()
        val input = next<AddInputActivity>(cloudMain)
        input.findViewById<TwoDecimalEditText>(R.id.paramName).setText("72.5")
        input.clickMenu(R.id.action_save_input)
        assertEquals(string(R.string.num_entries, "1"), cloudMain.recyclerView.getChildAt(0).findViewById<TextView>(R.id.paramEntries).text)
        // The editor only set the name, yet the card reads kg, so the saved unit is the one the
        // editor's first row starts with.
        assertEquals(listOf("Weight kg [72.5]"), cloudMain.cards())
        // Params created while signed in go only to the cloud, never into Realm.
        assertTrue(localParams(cloudMain).isEmpty())
    }

    @Test
    fun sharingAChartNeedsALoginThenSharesItsLinkOnceEnabled() {
        store(param("Weight", "kg", 0, 1000L to 70.0))
        val main = launchApp()
        main.recyclerView.getChildAt(0).performClick()
        next<ParamDetailActivity>(main).clickMenu(R.id.action_share_chart)
        // Before login, sharing shows a dialog instead of a link.
        assertEquals(string(R.string.share_chart_not_logged_in), latestDialog().message)

        returnResult(login(main).also { idle(3600) }, main)
        val cloudMain = next<MainActivity>(main)
        cloudMain.recyclerView.getChildAt(0).performClick()
        val detail = next<ParamDetailActivity>(cloudMain)
        detail.clickMenu(R.id.action_share_chart)
        val dialog = latestDialog()
        // The share button stays disabled until the enabled box is ticked; ticking it saves
        // shareLinkEnabled on the param once the queued work has run.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        dialog.findViewById<CheckBox>(R.id.enabled)!!.performClick()
        idle()
        assertTrue(storedParams(cloudMain).single().shareLinkEnabled)
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        val shared = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The link is made of the owner's uid, a dash and the param name, for example
        // ".../chart/<uid>-Weight".
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://trackmyprogress.example/chart/$uid-Weight"))
    }

    /**
     * The activity is built directly from a VIEW Intent, taken through create, start and resume by
     * setup, and then left to idle so the chart can load.
     */
    private fun openLink(link: String) = Robolectric.buildActivity(SharedParamActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get().also { idle() }

    /**
     * The title and the entry count of the first data set, such as "Weight (kg) 2"; with no data
     * the safe calls give "null", so "<app name> null" means nothing was loaded.
     */
    private val SharedParamActivity.chart get() = "$title ${lineChart.data?.dataSets?.get(0)?.entryCount}"

    @Test
    fun aSharedLinkShowsTheOwnersChartToAnotherUserOnlyWhileSharingIsOn() {
        store(param("Weight", "kg", 0, 1000L to 70.0, 2000L to 69.0))
        val main = launchApp()
        login(main)
        idle(3600)
        val owner = uid!!
        val link = "https://trackmyprogress.example/chart/$owner-Weight"
        // The owner sees the chart through the link even before sharing is turned on.
        assertEquals("Weight (kg) 2", openLink(link).chart)
        assertEquals("${string(R.string.app_name)} null", openLink("https://trackmyprogress.example/chart/$owner-Missing").chart)
        FirebaseAuth.getInstance().signOut()

        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // The manifest routes these links to SharedParamActivity.
        val component = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
        assertEquals(SharedParamActivity::class.java.name, component)
        val shared = openLink(link)
        latestDialog().run {
            // With no one signed in, opening a link first asks the user to log in.
            assertEquals(string(R.string.see_shared_chart_not_logged_in), message)
            click(DialogInterface.BUTTON_POSITIVE)
        }
        returnResult(login(shared, "token-of-ben"), shared)
        // Another user sees nothing while the owner has not enabled sharing, and a link for an
        // unknown owner shows nothing either.
        assertEquals("${string(R.string.app_name)} null", shared.chart)
        assertEquals("${string(R.string.app_name)} null", openLink("https://trackmyprogress.example/chart/0a1b2c3d-ffff0000").chart)

        // The owner ticks the share switch, which the share dialog stores
        FirebaseParamDataManager.setShareParamLinkEnabled(owner, "Weight", true)
        assertEquals("Weight (kg) 2", openLink(link).chart)

        // A path with no dash between owner and name is rejected with a toast, and the activity
        // finishes.
        val bad = openLink("https://trackmyprogress.example/chart/nodash")
        assertEquals(string(R.string.invalid_shared_param_url), latestToast())
        assertTrue(bad.isFinishing)
    }
}
