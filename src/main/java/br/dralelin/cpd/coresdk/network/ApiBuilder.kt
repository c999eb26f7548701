/*
 * Assembles the Retrofit object behind the SDK's HTTP calls. It pairs an OkHttp client that has
 * 60-second read and connect timeouts with Gson parsing and a coroutine call adapter.
 */
package br.dralelin.cpd.coresdk.network

import br.dralelin.cpd.coresdk.DralelinSdk
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object ApiBuilder {

    private fun getClient(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        // At level NONE the interceptor logs nothing; a higher level would write requests,
        // including their form fields, to the log.
        interceptor.level = HttpLoggingInterceptor.Level.NONE

        return OkHttpClient.Builder().addInterceptor(interceptor)
            .readTimeout(60, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS).build()
    }

    /**
     * Builds a new Retrofit and client on each call, reading DralelinSdk.baseUrl at that moment.
     */
    fun retrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(DralelinSdk.baseUrl)
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(getClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
