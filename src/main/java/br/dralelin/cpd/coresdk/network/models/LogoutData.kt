/*
 * Payload holding the reply's Status field; registerGcmDevice uses it, not logout.
 */
package br.dralelin.cpd.coresdk.network.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class LogoutData (
    @SerializedName("Status")
    @Expose
    val status: String
)
