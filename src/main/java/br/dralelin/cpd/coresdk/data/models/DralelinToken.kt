/*
 * Turns token response data into a parcelable token whose expiry is stored as an absolute epoch
 * time in milliseconds, fixed when the token is created.
 */
package br.dralelin.cpd.coresdk.data.models

import android.os.Parcelable
import br.dralelin.cpd.coresdk.network.models.TokenData
import kotlinx.android.parcel.Parcelize
import java.util.Date

@Parcelize
data class DralelinToken(
    val accessToken : String,
    val refreshToken : String,
    val tokenType : String,
    val expiresAt : Long
) : Parcelable {

    companion object {
        fun newInstance(tokenData : TokenData) : DralelinToken {
            // The relative lifetime in seconds is added to the current whole epoch second, then
            // scaled to milliseconds. For example, expires_in 3600 at 1,000,000,500 ms gives (3600
            // + 1,000,000) * 1000 = 1,003,600,000.
            val expiresAt = (tokenData.expires_in + (Date().time / 1000)) * 1000

            return DralelinToken(
                accessToken = tokenData.access_token,
                refreshToken = tokenData.refresh_token,
                tokenType = tokenData.token_type,
                expiresAt = expiresAt
            )
        }
    }
}
