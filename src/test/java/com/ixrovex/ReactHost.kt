// Does the React Native host's part under Robolectric; the shadows stand in for its JNI bridge, which
// runs only on a device, so that a PromiseImpl can reject.
package com.ixrovex

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.time.Duration

class ReactHost {
  val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  val module = OpenpathPackage().createNativeModules(context)[0] as OpenpathModule

  fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  fun resume(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }

  /** settle gets "resolved" and the value, or "rejected" and the error's strings. */
  fun promise(settle: (String, Any?) -> Unit) = PromiseImpl(
    Callback { settle("resolved", it[0]) },
    Callback { settle("rejected", Shadow.extract<ShadowWritableNativeMap>(it[0]).strings) })
}

@Implements(ReactBridge::class)
class ShadowReactBridge {
  companion object {
    @JvmStatic
    @Implementation
    fun staticInit() {}
  }
}

@Implements(WritableNativeMap::class)
class ShadowWritableNativeMap {
  val strings = LinkedHashMap<String, String?>()

  @Implementation
  fun putString(key: String, value: String?) {
    strings[key] = value
  }
}
