/*
 * Collects a card or user value and a password on a screen launched for a result, asks a token
 * manager for a token, and returns that token to the caller. Callers launch the screen with one of
 * the start functions, which use LOGIN_REQUEST_CODE. On RESULT_OK the caller reads the Parcelable
 * stored under TOKEN. The login button checks both fields and then calls getTokenFromAPI, whose
 * listener either sets the result and finishes or shows error text. The Done key and background
 * taps reuse the button click and the back handling.
 */
package br.dralelin.cpd.coresdk.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat

import br.dralelin.cpd.coresdk.R
import br.dralelin.cpd.coresdk.data.models.DralelinToken
import br.dralelin.cpd.coresdk.token.OnTokenListener
import br.dralelin.cpd.coresdk.token.DralelinTokenManager

import com.google.android.material.textfield.TextInputLayout

class LoginDialog : AppCompatActivity() {

    companion object {
        /**
         * Key of the Parcelable token extra in the result intent, so the caller must read it with
         * this same key.
         */
        const val TOKEN = "token"
        /**
         * The caller matches this code in onActivityResult to tell this screen's result from
         * others.
         */
        const val LOGIN_REQUEST_CODE = 13

        fun start(activity: Activity, animateView: View) {
            // Shared-element transitions exist only from Lollipop on, and the given view is paired
            // with this screen through the shared element name string resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.startActivityForResult(
                    Intent(
                        activity,
                        LoginDialog::class.java
                    ),
                    LOGIN_REQUEST_CODE, ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        animateView,
                        activity.getString(R.string.shared_element_name_login_button)
                    ).toBundle()
                )
            } else {
                // Older platforms get a plain launch with the same request code, so the caller's
                // result handling does not change.
                activity.startActivityForResult(
                    Intent(
                        activity,
                        LoginDialog::class.java
                    ),
                    LOGIN_REQUEST_CODE
                )
            }
        }

        /**
         * Launches with no transition, for callers that have no view to animate.
         */
        fun start(activity: Activity) {
            activity.startActivityForResult(Intent(activity, LoginDialog::class.java), LOGIN_REQUEST_CODE)
        }
    }

    private val FORGOT_PASSWORD_URL = "https://www1.dralelin.br/trocasenhas/esqueciSenha/"

    /**
     * Each view is looked up on first access, so none may be touched before setContentView in
     * onCreate.
     */
    private val loginBackground: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.login_background)
    }
    private val loginButton: Button by lazy {
        findViewById<Button>(R.id.login_button)
    }
    private val loginCard: EditText by lazy {
        findViewById<EditText>(R.id.et_login_card)
    }
    private val loginPassword: EditText by lazy {
        findViewById<EditText>(R.id.et_login_password)
    }
    private val loginLayoutCard: TextInputLayout by lazy {
        findViewById<TextInputLayout>(R.id.login_layout_card)
    }
    private val loginLayoutPassword: TextInputLayout by lazy {
        findViewById<TextInputLayout>(R.id.login_layout_password)
    }
    private val loginForgotPasswordTextView: TextView by lazy {
        findViewById<TextView>(R.id.login_forgot_password_text_view)
    }
    private val loginErrorMessage: TextView by lazy {
        findViewById<TextView>(R.id.login_error_message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_dialog)

        // Tapping the area around the form acts like back and closes the screen without setting a
        // result.
        loginBackground.setOnClickListener {
            onBackPressed()
        }

        loginButton.setOnClickListener {
            // The keyboard is closed on every click, before validation, whether or not the input
            // passes.
            val imm =
                getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                loginLayoutPassword.windowToken,
                0
            )
            // Both fields are checked before either error is set, so both errors can show at once.
            // For example, an empty user with a password filled in marks only the card layout.
            // Whitespace-only input counts as filled, because the text is not trimmed.
            val isUserEmpty = loginCard.text.toString().isEmpty()
            val isPasswordEmpty = loginPassword.text.toString().isEmpty()
            if (isUserEmpty) {
                loginLayoutCard.isErrorEnabled = true
                loginLayoutCard.error = getString(R.string.user_needed)
            } else {
                // Clearing here removes an error left from an earlier click once the field is
                // filled.
                loginLayoutCard.isErrorEnabled = false
                loginLayoutCard.error = ""
            }
            if (isPasswordEmpty) {
                loginLayoutPassword.isErrorEnabled = true
                loginLayoutPassword.error = getString(R.string.password_needed)
            } else {
                loginLayoutPassword.isErrorEnabled = false
                loginLayoutPassword.error = ""
            }

            // The request is sent only when both fields are non-empty, and the raw untrimmed texts
            // are passed.
            if (!isUserEmpty && !isPasswordEmpty) {
                getTokenFromAPI(
                    loginCard.text.toString(),
                    loginPassword.text.toString()
                )
            }
        }

        // The Done key runs the same validation and request path as the button. Other actions
        // return false, so the default handling still applies.
        loginPassword.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    loginButton.performClick()
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }

        loginForgotPasswordTextView.setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(FORGOT_PASSWORD_URL))
            startActivity(browserIntent)
        }
    }

    /**
     * From Lollipop on, supportFinishAfterTransition plays the shared-element return animation
     * before closing. In every case no result is set, so the caller gets RESULT_CANCELED.
     */
    override fun onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            supportFinishAfterTransition()
        } else {
            finish()
        }
    }

    private fun getTokenFromAPI(user: String, password: String) {
        // A new manager is created for each request, and this activity is passed in as the
        // context.
        DralelinTokenManager().requestNewToken(
            this,
            user,
            password,
            object : OnTokenListener {
                // On success the token is put into the result intent under TOKEN, and the screen
                // closes with RESULT_OK.
                override fun onTokenReady(token: DralelinToken) {
                    val bundle = Bundle()
                    bundle.putParcelable(
                        TOKEN,
                        token
                    )
                    val intent =
                        Intent()
                    intent.putExtras(bundle)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }

                override fun onError(error: String) {
                    // The label always shows the fixed wrong-user-or-password text, whatever the
                    // failure was, while the raw error string goes only to the toast.
                    loginErrorMessage.visibility = View.GONE
                    loginErrorMessage.setText(R.string.wrong_user_or_password)
                    loginErrorMessage.visibility = View.VISIBLE

                    val toast = Toast.makeText(
                        this@LoginDialog, error,
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
            }
        )
    }
}
