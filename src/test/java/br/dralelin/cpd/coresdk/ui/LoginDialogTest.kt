/*
 * Drives the LoginDialog activity under Robolectric against the local API server. It covers how
 * start launches the dialog for a result, field validation, successful and failed logins,
 * cancelling, and the forgot-password link. Tests type into the card and password fields, then
 * press the button or send an IME action. They then wait with idleUntil for the asynchronous login
 * to finish the activity or show its error. Outcomes are read back from the activity shadow's
 * result code, result intent and started intents.
 */
package br.dralelin.cpd.coresdk.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import br.dralelin.cpd.coresdk.PASSWORD
import br.dralelin.cpd.coresdk.R
import br.dralelin.cpd.coresdk.USER
import br.dralelin.cpd.coresdk.data.models.DralelinToken
import br.dralelin.cpd.coresdk.idleUntil
import br.dralelin.cpd.coresdk.startApi
import br.dralelin.cpd.coresdk.token.DralelinTokenManager
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginDialogTest {

    private val context = RuntimeEnvironment.getApplication()
    private val api = startApi(context)

    @After
    fun stopApi() = api.server.shutdown()

    /**
     * setup() takes the activity through create, start and resume, so its views exist and respond
     * to clicks.
     */
    private fun openDialog() = Robolectric.buildActivity(LoginDialog::class.java).setup().get()

    /**
     * Fills both fields and presses the login button, following the same path a user takes.
     */
    private fun LoginDialog.login(card: String, password: String) {
        findViewById<EditText>(R.id.et_login_card).setText(card)
        findViewById<EditText>(R.id.et_login_password).setText(password)
        findViewById<View>(R.id.login_button).performClick()
    }

    @Test
    fun startOpensTheLoginScreenForResult() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = View(host).also { host.setContentView(it) }

        LoginDialog.start(host)
        // The overload that takes a view launches with a scene transition that uses this view as
        // the shared element.
        LoginDialog.start(host, button)

        // Robolectric hands back the newest start first.
        val animated = shadowOf(host).nextStartedActivityForResult
        val plain = shadowOf(host).nextStartedActivityForResult
        for (started in listOf(plain, animated)) {
            assertEquals(LoginDialog::class.java.name, started.intent.component!!.className)
            assertEquals(LoginDialog.LOGIN_REQUEST_CODE, started.requestCode)
        }
        val sharedElements = "mSharedElementNames=[${host.getString(R.string.shared_element_name_login_button)}]"
        // The transition options must carry the shared-element name from the string resource,
        // which shows the button was passed as the shared element.
        assertTrue(animated.options.get("android:activity.sceneTransitionInfo").toString().contains(sharedElements))
    }

    @Test
    fun emptyFieldsShowErrorsUntilFilledAndDoneLogsIn() {
        val dialog = openDialog()
        val card = dialog.findViewById<TextInputLayout>(R.id.login_layout_card)
        val password = dialog.findViewById<TextInputLayout>(R.id.login_layout_password)

        dialog.login("", "")
        assertEquals(dialog.getString(R.string.user_needed), card.error)
        assertEquals(dialog.getString(R.string.password_needed), password.error)

        val passwordText = dialog.findViewById<EditText>(R.id.et_login_password)
        dialog.findViewById<EditText>(R.id.et_login_card).setText(USER)
        // IME_ACTION_DONE on the password field runs the same validation as the button. With the
        // card now filled, only the password error remains.
        passwordText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertNull(card.error)
        assertEquals(dialog.getString(R.string.password_needed), password.error)

        passwordText.setText(PASSWORD)
        passwordText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The dialog finishes only after a successful login, and the password error clears because
        // the field is now filled.
        idleUntil { dialog.isFinishing }
        assertNull(password.error)
        // Only the last press, with both fields filled, reached the server.
        assertEquals(1, api.server.requestCount)
    }

    @Test
    fun goodAccountFinishesWithTheParcelledToken() {
        val dialog = openDialog()
        dialog.login(USER, PASSWORD)
        idleUntil { dialog.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)
        // The result intent goes through a Parcel and back, to check that the token survives
        // marshalling as it would on its way to the calling activity.
        val parcel = Parcel.obtain()
        shadowOf(dialog).resultIntent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Without this class loader, getParcelableExtra could not unmarshal the DralelinToken
        // extra.
        val result = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(DralelinToken::class.java.classLoader) }
        // The returned token must equal the one stored by the dialog's login, read here through a
        // new manager.
        assertEquals(DralelinTokenManager().getToken(context), result.getParcelableExtra<DralelinToken>(LoginDialog.TOKEN))
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysOpen() {
        val dialog = openDialog()
        val message = dialog.findViewById<TextView>(R.id.login_error_message)
        dialog.login(USER, "wrong")
        // Waits for the inline error message, since the failed login happens asynchronously.
        idleUntil { message.visibility == View.VISIBLE }

        assertEquals(dialog.getString(R.string.wrong_user_or_password), message.text.toString())
        // Besides the inline text, a toast with the generic login error is shown.
        assertEquals(dialog.getString(R.string.login_error), ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isFinishing)
    }

    @Test
    fun backOrABackgroundTapCancels() {
        val back = openDialog().apply { onBackPressed() }
        // A tap on the background view must cancel the same way the back button does.
        val tap = openDialog().apply { findViewById<View>(R.id.login_background).performClick() }

        for (dialog in listOf(back, tap)) {
            assertTrue(dialog.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).resultCode)
            // Cancelling sets RESULT_CANCELED and returns no data intent.
            assertNull(shadowOf(dialog).resultIntent)
        }
    }

    @Test
    fun forgotPasswordOpensTheBrowser() {
        val dialog = openDialog()
        dialog.findViewById<View>(R.id.login_forgot_password_text_view).performClick()

        val intent = shadowOf(dialog).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The link opens through ACTION_VIEW with a fixed address rather than a screen inside the
        // app.
        assertEquals(Uri.parse("https://www1.dralelin.br/trocasenhas/esqueciSenha/"), intent.data)
    }
}
