/*
 * Signs the user in with a Google account, turns its ID token into a Firebase credential, then
 * copies the locally stored params and their entries through ParamDataManager. Control runs from
 * the sign-in button through googleLogin, onActivityResult, handleSignInResult and
 * firebaseAuthWithGoogle to importParams, which ends the activity with RESULT_OK. importParams
 * copies the params loaded in onCreate. backEnabled, shared with onBackPressed, blocks leaving
 * once copying has begun. Closing with the close icon or back sets no result, and a failed sign-in
 * leaves the screen open with a toast.
 */
package com.dalnedex.trackmyprogress.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.data.ParamDataManager
import com.dalnedex.trackmyprogress.data.realm.RealmParamDataManager
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.ui.base.BaseActivity
import com.dalnedex.trackmyprogress.util.Utils
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread

class LoginActivity : BaseActivity() {

    /**
     * Set to false only when importParams starts copying, and onBackPressed reads it.
     */
    private var backEnabled = true

    /**
     * Filled by the getAllParams callback in onCreate and read by importParams after sign-in.
     */
    private lateinit var params: List<Param>

    companion object {
        // Request code that onActivityResult matches to pick out the sign-in result.
        private const val GOOGLE_SIGN_IN = 1
        private const val PRIVACY_POLICY = "https://app-policy.example/privacy_policy.html"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        ParamDataManager.getAllParams(this) {
            params = it
        }

        findViewById<SignInButton>(R.id.googleLogin).setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("LoginClicked"))
            googleLogin()
        }

        findViewById<AppCompatImageView>(R.id.closeIcon).setOnClickListener {
            Answers.getInstance().logCustom(CustomEvent("LoginClose"))
            finish()
        }

        findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            Utils.openUrl(this, PRIVACY_POLICY)
        }

        findViewById<TextView>(R.id.text1).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_white_20dp, 0, 0, 0)
        findViewById<TextView>(R.id.text2).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_white_20dp, 0, 0, 0)
        findViewById<TextView>(R.id.text3).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_white_20dp, 0, 0, 0)

        Answers.getInstance().logCustom(CustomEvent("LoginShown"))
    }

    /**
     * GOOGLE LOGIN
     * */
    private fun googleLogin() {

        // Asks for the email and an ID token for the server client id in google_login_server_id.
        // firebaseAuthWithGoogle builds its credential from that token.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.google_login_server_id))
                .build()

        val mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // Clears any account this client had signed in before the sign-in intent is started.
        mGoogleSignInClient.signOut()

        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GOOGLE_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled. The catch shows
            // the message in a long toast, logs it to Crashlytics and keeps the screen open.
            val account = completedTask.getResult(ApiException::class.java)!!

            firebaseAuthWithGoogle(account)

        } catch (e: ApiException) {
            val error = getString(R.string.login_error, e.localizedMessage)
            longToast(error)
            Crashlytics.logException(e)
        }

    }

    private fun importParams() {
        // With no local params there is nothing to copy, so the activity ends at once with
        // RESULT_OK.
        if (params.isEmpty()) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            // Back stays disabled from here until finish. The sign-in, close and policy views are
            // hidden while the progress text and bar show.
            backEnabled = false

            findViewById<TextView>(R.id.importingParamsText).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.importingParamsProgress).visibility = View.VISIBLE
            findViewById<SignInButton>(R.id.googleLogin).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.closeIcon).visibility = View.GONE
            findViewById<TextView>(R.id.privacyPolicy).visibility = View.GONE

            // The copy runs 3500 ms after the views switch, so the progress stays on screen at
            // least that long.
            Handler().postDelayed({
                runOnUiThread {
                    params.forEach {
                        ParamDataManager.saveParam(it)
                        it.entries.forEach { entry ->
                            ParamDataManager.addEntry(this@LoginActivity, it.id, entry)
                        }
                    }
                    // Runs only after every param and entry has been handed to ParamDataManager,
                    // so the Realm copies are removed once the loop is done.
                    RealmParamDataManager.deleteAllParams()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }, 3500)
        }
    }

    override fun onBackPressed() {
        if (backEnabled) {
            super.onBackPressed()
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Only the ID token is passed, and the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // Sign in success, import the local params
                        Answers.getInstance().logCustom(CustomEvent("LoginSuccess"))
                        importParams()
                    } else {
                        // If sign in fails, display a message to the user.
                        val exception = task.exception
                        // Shows the message and logs any exception. The sign-in button stays
                        // visible so the user can try again.
                        longToast(getString(R.string.login_error, exception?.localizedMessage))
                        exception?.let { Crashlytics.logException(it) }
                    }

                }
    }

}
