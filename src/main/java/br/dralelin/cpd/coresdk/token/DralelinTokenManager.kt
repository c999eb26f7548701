/*
 * Handles the SDK's login token: it reads, saves and deletes the stored token through
 * DralelinDataManager and asks the API for new tokens using the client credentials held by
 * DralelinSdk. Login sends the username and password, stores the resulting DralelinToken, then
 * reports back either through an OnTokenListener or through a Deferred answer. Logout and push
 * registration first build a "Bearer" header from the stored token and send it along with the
 * device's ANDROID_ID. Network calls are awaited on Dispatchers.IO inside GlobalScope coroutines,
 * so they are not cancelled along with any caller's lifecycle.
 */
package br.dralelin.cpd.coresdk.token

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import br.dralelin.cpd.coresdk.R
import br.dralelin.cpd.coresdk.DralelinSdk
import br.dralelin.cpd.coresdk.data.DralelinDataManager
import br.dralelin.cpd.coresdk.data.models.DralelinToken
import br.dralelin.cpd.coresdk.network.ApiBuilder
import br.dralelin.cpd.coresdk.network.ApiInterface
import br.dralelin.cpd.coresdk.network.models.ApiAnswer
import br.dralelin.cpd.coresdk.network.models.TokenData
import retrofit2.HttpException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DralelinTokenManager {
    /**
     * These values are read from DralelinSdk once, when the manager is constructed.
     */
    private val clientId = DralelinSdk.clientId
    private val clientSecret = DralelinSdk.clientSecret
    private val scope = DralelinSdk.scope
    private val grantType = DralelinSdk.grantType
    /**
     * Lazy, so the Retrofit service is built on the first network call rather than at
     * construction.
     */
    private val service: ApiInterface by lazy { ApiBuilder.retrofit().create(ApiInterface::class.java) }

    /**
     * Only checks whether a token is stored; the token's contents are not inspected.
     */
    fun isLoggedIn(context: Context): Boolean {
        return DralelinDataManager().getToken(context)?.let {
            true
        } ?: false
    }

    /**
     * Each call creates a new DralelinDataManager and reads storage again; nothing is cached in
     * this class.
     */
    fun getToken(context: Context): DralelinToken? {
        return DralelinDataManager().getToken(context)
    }
    fun getAccessToken(context: Context): String? {
        val dralelinToken = DralelinDataManager().getToken(context)
        return dralelinToken?.accessToken
    }

    /**
     * For example, a stored access token "abc" yields "Bearer abc".
     */
    fun getBearerToken(context: Context): String ? {
        // No stored access token means there is no header to send
        return DralelinDataManager().getToken(context)?.accessToken?.let { "Bearer $it" }
    }

    @SuppressLint("HardwareIds")
    fun logout(context: Context, callback: OnLogoutComplete) {
        // Without a stored token, the callback gets false and no request is made.
        val token = getBearerToken(context)
        if (token == null) {
            callback.onLogoutReady(false)
            return
        }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val request = service.logoutFromAPI(token, androidId)
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The stored token is deleted only after the server call succeeds, so a failed
                // logout leaves the user logged in locally.
                withContext(Dispatchers.IO) { request.await() }
                DralelinDataManager().deleteToken(context)
                callback.onLogoutReady(true)
            } catch (e: Exception) {
                callback.onLogoutReady(false)
            }
        }
    }

    /**
     * The callback runs on the main thread and receives only the localized login_error text, not
     * the server's error body.
     */
    fun requestNewToken(context: Context, username: String, password: String, callback: OnTokenListener) {
        GlobalScope.launch(Dispatchers.Main) {
            val tokenRequest = service.getToken(clientId, clientSecret, grantType, username, password, scope)
            try {
                val answer = withContext(Dispatchers.IO) { tokenRequest.await() }
                val token = answer.data
                val dralelinToken = DralelinToken.newInstance(token)
                // The token is saved before onTokenReady, so the listener can already read it from
                // storage.
                DralelinDataManager().saveToken(context, dralelinToken)
                callback.onTokenReady(dralelinToken)
            } catch (e: Exception) {
                val errorMessage = (e as? HttpException)?.response()?.errorBody()?.string() ?: "unknown error"
                callback.onError(context.getString(R.string.login_error))
            }
        }
    }

    /**
     * Failures do not throw from await(); the caller instead gets a failure ApiAnswer with null
     * data and the HTTP error body text, or "unknown error" when there is none.
     */
    fun requestNewToken(context: Context, username: String, password: String): Deferred<ApiAnswer<out TokenData?>> = GlobalScope.async {
        val tokenRequest = service.getToken(clientId, clientSecret, grantType, username, password, scope)
        try {
            val answer = withContext(Dispatchers.IO) { tokenRequest.await() }
            val token = answer.data
            val dralelinToken = DralelinToken.newInstance(token)
            DralelinDataManager().saveToken(context, dralelinToken)
            answer
        } catch (e: Exception) {
            val errorMessage = (e as? HttpException)?.response()?.errorBody()?.string() ?: "unknown error"
            ApiAnswer("", "false", errorMessage, null)
        }
    }

    @SuppressLint("HardwareIds")
    fun registerGcmToken(context: Context, gcmToken: String) {
        // Returns quietly when no token is stored, and request failures are only printed, so the
        // caller is never told whether registration worked.
        val token = getBearerToken(context) ?: return
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        GlobalScope.launch(Dispatchers.Main) {
            val request = service.registerGcmDevice(token, gcmToken, androidId)
            try {
                withContext(Dispatchers.IO) { request.await() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
