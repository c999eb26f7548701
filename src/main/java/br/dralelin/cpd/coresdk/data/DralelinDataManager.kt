package br.dralelin.cpd.coresdk.data

import android.content.Context
import android.preference.PreferenceManager
import br.dralelin.cpd.coresdk.data.models.DralelinToken
import com.google.gson.Gson
import java.util.Date

class DralelinDataManager {

    companion object {
        private const val KEY_TOKEN = "token"
    }

    /**
     * Save Token in local storage.
     * @param [context] to access preferences.
     * @param [token] the dralelin token to save.
     */
    internal fun saveToken(context : Context, token : DralelinToken) {
        val serializedToken = Gson().toJson(token)
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(KEY_TOKEN, serializedToken)
            .apply()
    }

    /**
     * Get Token from local storage.
     * @param [context] to access preferences.
     */
    internal fun getToken(context : Context) : DralelinToken? {
        // Runs first so an expired token is removed before the read below, making this return null
        // instead of a stale token.
        validateToken(context)

        val serializedToken = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_TOKEN, null)

        return serializedToken?.let { Gson().fromJson(serializedToken, DralelinToken::class.java) }
    }

    /**
     * Delete Token from local storage.
     * @param [context] to access preferences.
     */
    internal fun deleteToken(context : Context) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .remove(KEY_TOKEN)
            .apply()
    }

    /**
     * Validate Token from local storage.
     * If the token is expired, it is deleted.
     * @param [context] to access preferences.
     */
    private fun validateToken(context : Context) {
        val serializedToken = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_TOKEN, null)

        // Gson returns null for a null string, so when no token is stored the check is skipped.
        val token : DralelinToken? = Gson().fromJson(serializedToken, DralelinToken::class.java)

        token?.let {
            // Expiry is in epoch milliseconds. A token expiring exactly now counts as expired.
            if(token.expiresAt <= Date().time) {
                deleteToken(context)
            }
        }
    }
}
