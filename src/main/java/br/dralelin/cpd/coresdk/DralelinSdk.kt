package br.dralelin.cpd.coresdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

object DralelinSdk {

    private const val BASE_URL_DEV = "https://api.dev.dralelin.br/"
    private const val BASE_URL_PROD = "https://api.dralelin.br/"

    /**
     * Read by the rest of the SDK. Any read before initialize runs throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var baseUrl : String
    internal lateinit var clientId : String
    internal lateinit var clientSecret : String
    internal lateinit var scope : String
    internal lateinit var grantType : String

    /**
     * Initialize the SDK with values set in the AndroidManifest.xml.
     * @param [context] used to get meta-data from application context.
     * @param [setApiToProduction]  flag indicating if the sdk will connect to DRALELIN Production or Developer api.
     */
    fun initialize(context : Context, setApiToProduction : Boolean) {
        val app = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val bundle = app.metaData ?: Bundle()

        // A manifest without meta-data reads as an empty bundle. Absent keys fall back to the
        // given default, so missing credentials become empty strings and the grant type password.
        clientId = bundle.getString("br.dralelin.sdk.clientid", "")
        clientSecret = bundle.getString("br.dralelin.sdk.clientsecret", "")
        scope = bundle.getString("br.dralelin.sdk.scope", "")
        grantType = bundle.getString("br.dralelin.sdk.granttype", "password")

        baseUrl = if (setApiToProduction) BASE_URL_PROD else BASE_URL_DEV
    }
}
