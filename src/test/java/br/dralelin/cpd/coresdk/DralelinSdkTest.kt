/*
 * Checks that DralelinSdk.initialize copies the four OAuth settings from the app's manifest
 * meta-data and picks the base URL from its boolean argument. It also checks the defaults used
 * when the meta-data is empty.
 */
package br.dralelin.cpd.coresdk

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DralelinSdkTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun initializeReadsTheHostMetaDataAndPicksProduction() {
        setMetaData(context, Bundle().apply {
            putString("br.dralelin.sdk.clientid", "id")
            putString("br.dralelin.sdk.clientsecret", "secret")
            putString("br.dralelin.sdk.scope", "read")
            putString("br.dralelin.sdk.granttype", "client_credentials")
        })
        // setMetaData has to run before this call so that initialize reads the new bundle, and
        // true selects the production URL.
        DralelinSdk.initialize(context, true)

        assertEquals(listOf("id", "secret", "read", "client_credentials", "https://api.dralelin.br/"),
            with(DralelinSdk) { listOf(clientId, clientSecret, scope, grantType, baseUrl) })
    }

    @Test
    fun initializeFallsBackToDefaultsAndPicksDevelopment() {
        setMetaData(context, Bundle())
        DralelinSdk.initialize(context, false)

        // With no meta-data, the three credential strings default to empty and grantType defaults
        // to password.
        assertEquals(listOf("", "", "", "password", "https://api.dev.dralelin.br/"),
            with(DralelinSdk) { listOf(clientId, clientSecret, scope, grantType, baseUrl) })
    }
}
