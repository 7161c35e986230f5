// Stand-in for the Openpath SDK, which no registry serves: only the members that OpenpathModule uses,
// keeping what it is told in memory and answering through the handler given to init.
package com.openpath.mobileaccesscore

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import org.json.JSONObject
import java.util.UUID

class OpenpathMobileAccessCore private constructor() {

  interface OpenpathEventHandler {
    fun onInit()
    fun onProvisionResponse(provisionResponse: OpenpathProvisionResponse)
    fun onEvent(event: JSONObject?)
    fun onSwitchUserResponse(switchUserResponse: OpenpathSwitchUserResponse)
    fun onSyncUserResponse(response: OpenpathSyncUserResponse)
    fun onBluetoothStatusChanged(isAvailable: Boolean, isEnabled: Boolean)
    fun onUnprovisionResponse(opal: String?)
    fun onInternetStatusChanged(isConnected: Boolean)
    fun onBluetoothError(errorCode: Int, message: String?)
    fun onTriggerLockdownPlanResponse(response: OpenpathRequestResponse?)
    fun onRevertLockdownPlanResponse(response: OpenpathRequestResponse?)
    fun onLockdownPlansSet(lockdownPlans: ArrayList<OpenpathLockdownPlan>?)
    fun onBatteryOptimizationStatusChanged(appStartReason: Boolean)
    fun onNotificationClicked(userOpal: String?, type: Int)
    fun onLocationStatusChanged(locationStatus: OpenpathLocationStatus?)
    fun onOverrideResponse(response: OpenpathRequestResponse?)
    fun onItemsSet(items: ArrayList<OpenpathItem>?, orderingItems: ArrayList<OpenpathOrderingItem>?)
    fun onItemsUpdated(items: ArrayList<OpenpathItem>?)
    fun onUnlockResponse(response: OpenpathRequestResponse?)
    fun onUserSettingsSet(settings: OpenpathUserSettings?)
    fun onRevertResponse(response: OpenpathRequestResponse?)
    fun onFeedbackResponse(response: OpenpathResponse?)
  }

  class SdkVersion(val sdkVersion: String)

  val sdkVersion = SdkVersion("1.0.0-stand-in")
  private lateinit var application: Application
  private lateinit var handler: OpenpathEventHandler
  private val provisioned = LinkedHashSet<String>()
  private var currentOpal: String? = null
  private val answers = HashMap<String, Boolean>()

  fun init(application: Application, handler: OpenpathEventHandler) {
    this.application = application
    this.handler = handler
    handler.onInit()
    val adapter = application.getSystemService(BluetoothManager::class.java)?.adapter
    val enabled = adapter?.isEnabled == true
    handler.onBluetoothStatusChanged(adapter != null, enabled)
    if (!enabled) handler.onBluetoothError(1, "Bluetooth is unavailable")
    val connectivity = application.getSystemService(ConnectivityManager::class.java)
    handler.onInternetStatusChanged(connectivity?.activeNetworkInfo?.isConnected == true)
  }

  fun provision(app: String, setupToken: String) {
    val response = OpenpathProvisionResponse()
    if (setupToken.isBlank()) {
      response.error = OpenpathError("400", "The setup token is blank")
    } else {
      val opal = "opal:" + UUID.nameUUIDFromBytes(setupToken.toByteArray())
      provisioned.add(opal)
      currentOpal = opal
      response.user = OpenpathUser(opal)
    }
    handler.onProvisionResponse(response)
  }

  fun unprovision(opal: String) {
    val removed = provisioned.remove(opal)
    if (removed && currentOpal == opal) currentOpal = null
    handler.onUnprovisionResponse(if (removed) opal else null)
  }

  fun switchUser(opal: String) {
    if (opal in provisioned) currentOpal = opal
    handler.onSwitchUserResponse(OpenpathSwitchUserResponse(currentOpal.orEmpty()))
  }

  fun syncUser() {
    val response = OpenpathSyncUserResponse()
    if (currentOpal == null) response.error = OpenpathError("404", "No user to sync")
    handler.onSyncUserResponse(response)
  }

  val authorizationStatuses: List<OpenpathAuthorizationStatus>
    get() = PERMISSIONS.map {
      val held = application.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
      OpenpathAuthorizationStatus(it, if (held || answers[it] == true) 1 else -1)
    }

  fun requestAuthorization(activity: Activity?, type: String) {
    activity?.requestPermissions(arrayOf(type), 1)
  }

  fun onNewIntent(intent: Intent) {
    handler.onEvent(JSONObject().put("action", intent.action))
  }

  fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
    permissions?.forEachIndexed { i, permission ->
      answers[permission] = grantResults?.getOrNull(i) == PackageManager.PERMISSION_GRANTED
    }
  }

  companion object {
    private val PERMISSIONS = listOf(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT
    )
    private val instance = OpenpathMobileAccessCore()

    fun getInstance() = instance
  }
}

class OpenpathAuthorizationStatus(val type: String, val status: Int)

data class OpenpathError(val code: String, val message: String)

class OpenpathUser(val opal: String)

open class OpenpathResponse {
  lateinit var error: OpenpathError

  fun hasError() = ::error.isInitialized
}

class OpenpathProvisionResponse : OpenpathResponse() {
  lateinit var user: OpenpathUser
}

class OpenpathSyncUserResponse : OpenpathResponse()

class OpenpathRequestResponse : OpenpathResponse()

class OpenpathSwitchUserResponse(val userOpal: String)

class OpenpathItem

class OpenpathOrderingItem

class OpenpathLockdownPlan

class OpenpathLocationStatus

class OpenpathUserSettings
