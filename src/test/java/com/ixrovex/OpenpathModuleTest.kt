package com.ixrovex

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.openpath.mobileaccesscore.OpenpathMobileAccessCore
import com.stripe.android.exception.APIConnectionException
import com.stripe.android.exception.StripeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class OpenpathModuleTest {
  private val host = ReactHost().also { it.idle() }
  private val module = host.module
  /**
   * Maps each call's label to its resolved value or, when rejected, to the error's string map, so
   * a rejection is told apart only by its type.
   */
  private val settled = HashMap<String, Any?>()

  private fun promise(call: String) = host.promise { _, value -> settled[call] = value }

  private fun logged() = ShadowLog.getLogsForTag("COVE").map { it.msg }

  /**
   * getValue throws if the promise has not settled by the time provision returns.
   */
  private fun provision(token: String): String {
    module.provision(token, promise(token))
    return settled.getValue(token) as String
  }

  @Test
  fun packageGivesTheOneModule() {
    assertEquals(listOf("Openpath"), OpenpathPackage().createNativeModules(host.context).map { it.name })
    assertTrue(OpenpathPackage().createViewManagers(host.context).isEmpty())
  }

  @Test
  fun sdkIsInitializedOneSecondAfterCreation() {
    // A second host whose delayed initialization is timed here; the log reset drops the first
    // host's lines so only the new one can match.
    ReactHost()
    ShadowLog.reset()
    host.idle(999)
    assertFalse("Initialized Openpath" in logged())
    host.idle(1)
    assertTrue("Initialized Openpath" in logged())
  }

  @Test
  fun getSDKVersionResolvesTheVersion() {
    module.getSDKVersion(promise("version"))
    assertEquals(OpenpathMobileAccessCore.getInstance().sdkVersion.sdkVersion, settled["version"])
  }

  @Test
  fun provisionResolvesTheOpalOrRejectsTheError() {
    assertTrue(provision("provision-token").isNotBlank())
    val stdout = System.out
    val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
    // A blank token rejects with code 400, and the test expects something printed to stdout
    // meanwhile, hence the redirect.
    module.provision(" ", promise("blank"))
    System.setOut(stdout)
    assertTrue(out.toString().isNotBlank())
    assertEquals("400", (settled["blank"] as Map<*, *>)["code"])
  }

  @Test
  fun unprovisionResolvesTheOpalPassedBack() {
    val opal = provision("unprovision-token")
    module.unprovision(opal, promise("known"))
    // The opal is already gone, so the second unprovision resolves null rather than rejecting.
    module.unprovision(opal, promise("unknown"))
    assertEquals(listOf(opal, null), listOf("known", "unknown").map { settled.getValue(it) })
  }

  @Test
  fun switchUserResolvesTheOpalSwitchedTo() {
    val first = provision("switch-token-1")
    // Provisioning the second token makes it current, so the switch back to the first is what sets
    // the result.
    provision("switch-token-2")
    module.switchUser(first, promise("switch"))
    assertEquals(first, settled["switch"])
  }

  @Test
  fun syncUserResolvesOrRejectsWith350() {
    val opal = provision("sync-token")
    module.syncUser(promise("synced"))
    module.unprovision(opal, promise("unprovision"))
    module.syncUser(promise("failed"))
    assertEquals("SYNCED USER", settled["synced"])
    assertEquals("350", (settled["failed"] as Map<*, *>)["code"])
  }

  @Test
  fun requestPermissionsAsksOnlyForThoseMissing() {
    val activity = host.resume()
    module.requestPermissions(promise("first"))
    assertEquals("OK", settled["first"])
    val missing = OpenpathMobileAccessCore.getInstance().authorizationStatuses.filter { it.status < 0 }.map { it.type }
    // Only one permission is left as last requested, and it is the last of the missing ones.
    assertEquals(missing.last(), shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    assertTrue(missing.all { "$it -1" in logged() })

    // Once all are granted, a fresh activity sees no request at all.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*missing.toTypedArray())
    val again = host.resume()
    module.requestPermissions(promise("again"))
    assertNull(shadowOf(again).lastRequestedPermission)
  }

  @Test
  fun hostCallbacksReachTheSdk() {
    val activity = host.resume()
    host.context.onNewIntent(activity, Intent("com.ixrovex.OPEN"))
    assertTrue("{\"action\":\"com.ixrovex.OPEN\"}" in logged())
    host.context.onActivityResult(activity, 1, Activity.RESULT_OK, null)
    assertTrue("ACTIVITY RESULT" in logged())

    val type = OpenpathMobileAccessCore.getInstance().authorizationStatuses.first().type
    // The module returns false here, and the granted answer then shows as status 1 when
    // requestPermissions logs the statuses.
    assertFalse(module.onRequestPermissionsResult(1, arrayOf(type), intArrayOf(PackageManager.PERMISSION_GRANTED)))
    module.requestPermissions(promise("permissions"))
    assertTrue("$type 1" in logged())
  }

  @Test
  fun sdkReportsAreLogged() {
    // These are logged during init, which the field host has already run.
    assertTrue(logged().containsAll(listOf("BLUETOOTH STATUS CHANGED", "INTERNET STATUS CHANGED", "BLUETOOTH ERROR")))
  }

  @Test
  fun apiConnectionExceptionNamesTheRequest() {
    val cause = IOException("down")
    val e: StripeException = APIConnectionException.create(cause, "https://x.test")
    assertTrue(e.message!!.startsWith("IOException during API request to Stripe (https://x.test): down."))
    assertEquals(cause, e.cause)
    // A blank URL drops the parenthesized part of the message.
    assertTrue(APIConnectionException.create(cause, " ").message!!.startsWith("IOException during API request to Stripe: down."))
  }
}
