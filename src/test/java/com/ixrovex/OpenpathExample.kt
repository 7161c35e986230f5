/*
 * Drives OpenpathModule through one session as JavaScript would, printing each promise's outcome
 * rather than asserting it. promise() records a call in pending until it settles and hands
 * resolved values to a follow-up, so provision's opals feed switchUser and unprovision.
 */
package com.ixrovex

import android.content.Intent
import android.content.pm.PackageManager
import com.openpath.mobileaccesscore.OpenpathMobileAccessCore
import com.stripe.android.exception.APIConnectionException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException

/** Plays the React Native host's part, calling the module as JavaScript would. */
@RunWith(RobolectricTestRunner::class)
class OpenpathExample {
  @Test
  fun run() {
    // Sends Android log output to stdout so the module's log lines appear beside the printed
    // outcomes.
    ShadowLog.stream = System.out
    val host = ReactHost()
    val pending = LinkedHashSet<String>()
    val module = host.module
    fun promise(call: String, then: (Any?) -> Unit = {}) = host.promise { how, value ->
      pending -= call
      println("$call $how: $value")
      if (how == "resolved") then(value)
    }.also { pending += call }
    val activity = host.resume()
    // Advances the main looper one second, past the delay before the SDK is initialized.
    host.idle()

    module.getSDKVersion(promise("getSDKVersion()"))
    val opals = ArrayList<String>()
    for (token in System.getProperty("tokens", "").split(",")) {
      module.provision(token, promise("provision($token)") { opals += it as String })
    }
    // Needs at least one token from the comma-separated tokens property to have resolved by now.
    module.switchUser(opals[0], promise("switchUser(${opals[0]})"))
    module.syncUser(promise("syncUser()"))
    module.requestPermissions(promise("requestPermissions()"))
    // The activity's answers, all granted, as the host's activity hands them on.
    val asked = OpenpathMobileAccessCore.getInstance().authorizationStatuses.filter { it.status < 0 }.map { it.type }
    val answers = IntArray(asked.size) { PackageManager.PERMISSION_GRANTED }
    module.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, asked.toTypedArray(), answers)
    module.requestPermissions(promise("requestPermissions() again"))
    host.context.onNewIntent(activity, Intent("com.ixrovex.example.OPEN"))
    for (opal in opals) module.unprovision(opal, promise("unprovision($opal)"))
    module.syncUser(promise("syncUser() again"))
    // Names calls whose promise never settled.
    println("pending: $pending")

    // Prints the message once with the url property and once with none.
    for (url in listOf(System.getProperty("url"), null)) {
      println(APIConnectionException.create(IOException("connection refused"), url).message)
    }
  }
}
