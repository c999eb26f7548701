package br.dralelin.cpd.coresdk

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import org.robolectric.Shadows.shadowOf
import stubs.ApiServerStandIn

const val USER = "12345"
const val PASSWORD = "secret"
const val DEVICE = "device-1"

fun setMetaData(context: Context, metaData: Bundle) {
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo.metaData = metaData
}

/** Initializes the SDK as a host app would on a device with an Android ID, and points it at a new API stand-in. */
fun startApi(context: Context): ApiServerStandIn {
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
    DralelinSdk.initialize(context, false)
    return ApiServerStandIn(USER, PASSWORD).also { DralelinSdk.baseUrl = it.server.url("/").toString() }
}

/** Runs the paused main looper, where Dispatchers.Main posts, until [done] holds or 10 s pass. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
