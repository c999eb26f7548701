/*
 * Declares the SDK's three HTTP endpoints for Retrofit: a token request, a logout, and
 * registration of a push token for a device. Every call is form-encoded and returns a Deferred
 * that the caller awaits. Deferred works only because ApiBuilder adds the coroutine call adapter.
 */
package br.dralelin.cpd.coresdk.network

import br.dralelin.cpd.coresdk.network.models.ApiAnswer
import br.dralelin.cpd.coresdk.network.models.LogoutData
import br.dralelin.cpd.coresdk.network.models.TokenData
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

internal interface ApiInterface {

    @FormUrlEncoded
    @POST("v1/token")
    fun getToken(
        @Field("client_id") client_id: String,
        @Field("client_secret") client_secret: String,
        @Field("grant_type") grant_type: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("scope") scope: String
    ): Deferred<ApiAnswer<TokenData>>

    @FormUrlEncoded
    @POST("v1/logout")
    fun logoutFromAPI(
        @Header("Authorization") authorizationHeader: String,
        @Field("deviceID") deviceId: String
    ): Deferred<ResponseBody>

    @FormUrlEncoded
    @PUT("v1/dispositivo")
    fun registerGcmDevice(
        @Header("Authorization") authorizationHeader: String,
        @Field("iid") gcmToken: String,
        @Field("deviceID") deviceUID: String
    ): Deferred<ApiAnswer<LogoutData>>
}
