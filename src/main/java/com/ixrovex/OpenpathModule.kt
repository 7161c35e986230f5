/*
 * Bridges the Openpath mobile access SDK to React Native JavaScript. Each @ReactMethod stores its
 * Promise in a field and then starts an asynchronous SDK call, and the matching SDK callback later
 * settles that stored promise. The module registers itself as the SDK's event handler during
 * construction and as an activity event listener. It forwards new intents and permission results
 * back into the SDK. Each operation has a single promise slot, so a later call of the same kind
 * overwrites the stored promise and the callback settles the most recent one. Most other callbacks
 * just log or have empty bodies.
 */
package com.ixrovex

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.PermissionListener
import com.openpath.mobileaccesscore.OpenpathItem
import com.openpath.mobileaccesscore.OpenpathLocationStatus
import com.openpath.mobileaccesscore.OpenpathLockdownPlan
import com.openpath.mobileaccesscore.OpenpathMobileAccessCore
import com.openpath.mobileaccesscore.OpenpathOrderingItem
import com.openpath.mobileaccesscore.OpenpathProvisionResponse
import com.openpath.mobileaccesscore.OpenpathRequestResponse
import com.openpath.mobileaccesscore.OpenpathResponse
import com.openpath.mobileaccesscore.OpenpathSwitchUserResponse
import com.openpath.mobileaccesscore.OpenpathSyncUserResponse
import com.openpath.mobileaccesscore.OpenpathUserSettings
import org.json.JSONObject

class OpenpathModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
  OpenpathMobileAccessCore.OpenpathEventHandler,
  PermissionListener, ActivityEventListener {

  /**
   * These four fields pass a promise from a bridge method to its SDK callback; each is assigned
   * before the SDK call and is not cleared after being settled.
   */
  var onProvisionDone: Promise? = null
  var onUnprovisionDone: Promise? = null
  var onSyncUserDone: Promise? = null
  var onSwitchUserDone: Promise? = null

  override fun getName(): String {
    return "Openpath"
  }

  init {
    // The SDK is given the application context and this module as handler, so every SDK response
    // below is delivered to this instance.
    val context = reactContext.applicationContext as Application
    reactContext.addActivityEventListener(this)
    // The SDK is initialized on the UI thread after a one second delay
    UiThreadUtil.runOnUiThread({ OpenpathMobileAccessCore.getInstance().init(context, this) }, 1000L)
  }

  @ReactMethod
  fun getSDKVersion(promise: Promise) {
    // The version string is read from a nested object: the sdkVersion property of the SDK's
    // sdkVersion result.
    promise.resolve(OpenpathMobileAccessCore.getInstance().sdkVersion.sdkVersion)
  }

  @ReactMethod
  fun provision(setupToken: String, promise: Promise) {
    // Storing the promise first lets onProvisionResponse find it; it resolves with the provisioned
    // user's opal or rejects with the SDK error's code and message.
    this.onProvisionDone = promise
    OpenpathMobileAccessCore.getInstance().provision("coveApp", setupToken)
  }

  @ReactMethod
  fun unprovision(userOpal: String, promise: Promise) {
    this.onUnprovisionDone = promise
    OpenpathMobileAccessCore.getInstance().unprovision(userOpal)
  }

  @ReactMethod
  fun switchUser(userOpal: String, promise: Promise) {
    this.onSwitchUserDone = promise
    OpenpathMobileAccessCore.getInstance().switchUser(userOpal)
  }

  @ReactMethod
  fun syncUser(promise: Promise) {
    this.onSyncUserDone = promise
    OpenpathMobileAccessCore.getInstance().syncUser()
  }

  @ReactMethod
  fun requestPermissions(promise: Promise) {
    // Requests authorization for each status type whose value is negative. For example, statuses
    // of 0 and -1 lead to one request, for the second type.
    for (status in OpenpathMobileAccessCore.getInstance().authorizationStatuses) {
      Log.i("COVE", status.type + " " + status.status)
      if (status.status < 0) {
        OpenpathMobileAccessCore.getInstance().requestAuthorization(currentActivity, status.type)
      }
    }
    // Resolves immediately without waiting for the user's answer; the outcome arrives later
    // through onRequestPermissionsResult.
    promise.resolve("OK")
  }

  override fun onInit() {
    Log.i("COVE", "Initialized Openpath")
  }

  /**
   * Settles the promise stored by provision; the safe call does nothing if provision was never
   * called from JavaScript.
   */
  override fun onProvisionResponse(provisionResponse: OpenpathProvisionResponse) {
    if (provisionResponse.hasError()) {
      println(provisionResponse.error.code + " " + provisionResponse.error.message)
      this.onProvisionDone?.reject(provisionResponse.error.code, provisionResponse.error.message)
    } else {
      this.onProvisionDone?.resolve(provisionResponse.user.opal)
    }
  }

  override fun onEvent(event: JSONObject?) {
    Log.i("COVE", "ON EVENT")
    Log.i("COVE", event.toString())
  }

  override fun onSwitchUserResponse(switchUserResponse: OpenpathSwitchUserResponse) {
    Log.i("COVE", "SWITCHED USER")
    Log.i("COVE", switchUserResponse.userOpal)
    this.onSwitchUserDone?.resolve(switchUserResponse.userOpal)
  }

  /**
   * On failure this rejects with the fixed code "350" and the error's string form, rather than the
   * SDK's own code as provisioning does.
   */
  override fun onSyncUserResponse(response: OpenpathSyncUserResponse) {
    if (!response.hasError()) {
      Log.i("COVE", "SYNCED USER SUCCESSFULLY")
      this.onSyncUserDone?.resolve("SYNCED USER")
    } else {
      Log.i("COVE", "SYNC USER FAILED")
      Log.i("COVE", response.error.code)
      Log.i("COVE", response.error.message)
      this.onSyncUserDone?.reject("350", response.error.toString())
    }
  }

  override fun onBluetoothStatusChanged(isAvailable: Boolean, isEnabled: Boolean) {
    Log.i("COVE", "BLUETOOTH STATUS CHANGED")
    Log.i("COVE", isEnabled.toString())
  }

  override fun onUnprovisionResponse(opal: String?) {
    Log.i("COVE", "UNPROVISIONED")
    // The opal passed in may be null, and it is resolved as given.
    this.onUnprovisionDone?.resolve(opal)
  }

  override fun onInternetStatusChanged(isConnected: Boolean) {
    Log.i("COVE", "INTERNET STATUS CHANGED")
    Log.i("COVE", isConnected.toString())
  }

  override fun onBluetoothError(errorCode: Int, message: String?) {
    Log.i("COVE", "BLUETOOTH ERROR")
  }

  /**
   * The remaining handler methods are required by OpenpathEventHandler but have empty bodies, so
   * these SDK events are not passed to JavaScript.
   */
  override fun onTriggerLockdownPlanResponse(response: OpenpathRequestResponse?) {}
  override fun onRevertLockdownPlanResponse(response: OpenpathRequestResponse?) {}
  override fun onLockdownPlansSet(lockdownPlans: ArrayList<OpenpathLockdownPlan>?) {}
  override fun onBatteryOptimizationStatusChanged(appStartReason: Boolean) {}
  override fun onNotificationClicked(userOpal: String?, type: Int) {}
  override fun onLocationStatusChanged(locationStatus: OpenpathLocationStatus?) {}
  override fun onOverrideResponse(response: OpenpathRequestResponse?) {}
  override fun onItemsSet(items: ArrayList<OpenpathItem>?, orderingItems: ArrayList<OpenpathOrderingItem>?) {}
  override fun onItemsUpdated(items: ArrayList<OpenpathItem>?) {}
  override fun onUnlockResponse(response: OpenpathRequestResponse?) {}
  override fun onUserSettingsSet(settings: OpenpathUserSettings?) {}
  override fun onRevertResponse(response: OpenpathRequestResponse?) {}
  override fun onFeedbackResponse(response: OpenpathResponse?) {}

  override fun onNewIntent(intent: Intent) {
    Log.i("COVE", "NEW INTENT")
    Log.i("COVE", intent.toString())
    // Hands the intent to the SDK so it can process intents that reach the activity.
    OpenpathMobileAccessCore.getInstance().onNewIntent(intent)
  }

  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    Log.i("COVE", "ACTIVITY RESULT")
    Log.i("COVE", resultCode.toString())
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
    Log.i("COVE", "PERMISSIONS RESULT")
    Log.i("COVE", "PERMISSIONS RESULT: " + permissions)
    // Returning false tells React Native not to remove this listener after the result.
    OpenpathMobileAccessCore.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults)
    return false
  }
}
