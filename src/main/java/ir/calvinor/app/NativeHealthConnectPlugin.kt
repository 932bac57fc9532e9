/*
 * Exposes Health Connect to the web layer as a Capacitor plugin that checks availability and
 * permissions, asks for read access, and reads aggregated step and sleep totals. Each plugin
 * method hands its body to runCall, which runs it as a coroutine and turns thrown exceptions into
 * rejections with error codes. requestAccess opens the system permission screen, and
 * permissionResult re-reads the granted permissions when it closes. The shared
 * permissionRequestInFlight flag lets only one such request run at a time. Reads go through
 * clientFor, which demands the kind's permissions and takes its time window from
 * HealthReadWindows.
 */
package ir.calvinor.app

import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

@CapacitorPlugin(name = "NativeHealthConnect")
class NativeHealthConnectPlugin : Plugin() {
  /**
   * SupervisorJob stops one failing call from cancelling the others, and Dispatchers.Main runs
   * every call body on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Set just before the permission screen is launched. It is cleared in permissionResult or when
   * the launch throws, and while it is set requestAccess rejects with BUSY.
   */
  private var permissionRequestInFlight = false

  /**
   * A null or unknown kind throws IllegalArgumentException, which runCall reports as
   * INVALID_ARGUMENT. For example, "background" maps to the background-read permission alone.
   */
  private fun permissions(kind: String?): Set<String> {
    return when (kind) {
      "steps" -> setOf(HealthPermission.getReadPermission(StepsRecord::class))
      "sleep" -> setOf(HealthPermission.getReadPermission(SleepSessionRecord::class))
      "background" -> setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
      else -> throw IllegalArgumentException("نوع داده باید steps یا sleep باشد")
    }
  }

  private fun sdkStatus(): Int {
    // Below Android 9 the plugin reports SDK_UNAVAILABLE without querying the Health Connect SDK.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return HealthConnectClient.SDK_UNAVAILABLE
    return HealthConnectClient.getSdkStatus(context)
  }

  private fun availableClient(): HealthConnectClient {
    // check throws IllegalStateException, which runCall's generic branch reports as
    // HEALTH_CONNECT_ERROR.
    check(sdkStatus() == HealthConnectClient.SDK_AVAILABLE) {
      "Health Connect در دسترس نیست یا نیاز به نصب/به‌روزرسانی دارد"
    }
    return HealthConnectClient.getOrCreate(context)
  }

  private fun runCall(call: PluginCall, block: suspend () -> Unit) {
    scope.launch {
      try {
        block()
      } catch (error: CancellationException) {
        throw error
      } catch (error: SecurityException) {
        call.reject(
          "مجوز خواندن داده سلامت داده نشده یا لغو شده است",
          "HEALTH_PERMISSION_REQUIRED",
          error
        )
      } catch (error: IllegalArgumentException) {
        // This branch receives errors from permissions() and from the background-support check in
        // requestAccess.
        call.reject(error.message ?: "ورودی نامعتبر است", "INVALID_ARGUMENT", error)
      } catch (error: Exception) {
        call.reject("خواندن Health Connect انجام نشد؛ دسترسی و نسخه برنامه سلامت را بررسی کنید", "HEALTH_CONNECT_ERROR", error)
      }
    }
  }

  @PluginMethod
  fun checkStatus(call: PluginCall) = runCall(call) {
    val kind = call.getString("kind")
    // kind is checked first, so an invalid kind is rejected even when Health Connect is
    // unavailable.
    val wanted = permissions(kind)
    val status = sdkStatus()
    // The && short-circuits, so availableClient is reached only when the status is available and
    // its check cannot fail here.
    val granted = status == HealthConnectClient.SDK_AVAILABLE &&
      availableClient().permissionController.getGrantedPermissions().containsAll(wanted)
    val backgroundOk = status == HealthConnectClient.SDK_AVAILABLE &&
      availableClient().features.getFeatureStatus(
        HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
      ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

    call.resolve(JSObject().apply {
      put("available", status == HealthConnectClient.SDK_AVAILABLE)
      put("needsUpdate", status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED)
      put("permissionsGranted", granted)
      put("backgroundAvailable", backgroundOk)
      // For example, an available SDK without the permissions gives "PERMISSION_REQUIRED", and any
      // status other than available or update-required gives "UNAVAILABLE".
      put("reason", when (status) {
        HealthConnectClient.SDK_AVAILABLE -> if (granted) "OK" else "PERMISSION_REQUIRED"
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "PROVIDER_UPDATE_REQUIRED"
        else -> "UNAVAILABLE"
      })
    })
  }

  @PluginMethod
  fun requestAccess(call: PluginCall) = runCall(call) {
    val kind = call.getString("kind")
    val wanted = permissions(kind)
    val client = availableClient()
    // The background permission is requested only when the installed Health Connect supports
    // background reads.
    if (kind == "background" &&
      client.features.getFeatureStatus(
        HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
      ) != HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    ) {
      throw IllegalArgumentException("خواندن پس‌زمینه در این نسخهٔ Health Connect پشتیبانی نمی‌شود")
    }
    val granted = client.permissionController.getGrantedPermissions()
    // When the permissions are already held, the call resolves without showing any UI.
    if (granted.containsAll(wanted)) {
      call.resolve(JSObject().put("granted", true))
      return@runCall
    }
    if (permissionRequestInFlight) {
      call.reject("درخواست مجوز دیگری در حال اجراست", "BUSY")
      return@runCall
    }
    permissionRequestInFlight = true
    try {
      // Capacitor keeps the call and routes the activity result to the method named
      // "permissionResult".
      startActivityForResult(
        call,
        PermissionController.createRequestPermissionResultContract().createIntent(context, wanted),
        "permissionResult"
      )
    } catch (error: Exception) {
      permissionRequestInFlight = false
      throw error
    }
  }

  @ActivityCallback
  private fun permissionResult(call: PluginCall?, result: ActivityResult) {
    // The flag is cleared first, so it is also cleared when no call is attached.
    permissionRequestInFlight = false
    call ?: return
    runCall(call) {
      val kind = call.getString("kind")
      // The answer comes from re-reading the granted permissions; the ActivityResult is not used.
      val granted = availableClient()
        .permissionController.getGrantedPermissions()
        .containsAll(permissions(kind))
      call.resolve(JSObject().put("granted", granted))
    }
  }

  private suspend fun clientFor(kind: String): HealthConnectClient {
    val client = availableClient()
    val granted = client.permissionController.getGrantedPermissions()
    // runCall reports this as HEALTH_PERMISSION_REQUIRED.
    if (!granted.containsAll(permissions(kind))) throw SecurityException()
    return client
  }

  private fun interval(window: HealthReadWindow): JSObject = JSObject().apply {
    // Instant.toString produces ISO-8601 UTC text.
    put("startTime", window.start.toString())
    put("endTime", window.end.toString())
    put("dateISO", window.date.toString())
  }

  @PluginMethod
  fun readSteps(call: PluginCall) = runCall(call) {
    val client = clientFor("steps")
    val window = HealthReadWindows.steps(Instant.now())
    val result = client.aggregate(
      AggregateRequest(
        metrics = setOf(StepsRecord.COUNT_TOTAL),
        timeRangeFilter = TimeRangeFilter.between(window.start, window.end)
      )
    )
    call.resolve(interval(window).apply {
      // When there is no data the total is absent and JSON null is sent instead of zero.
      put("steps", result[StepsRecord.COUNT_TOTAL] ?: JSONObject.NULL)
      // Sorting gives the package names a stable order in the reply.
      put("sources", JSArray(result.dataOrigins.map { it.packageName }.sorted()))
    })
  }

  @PluginMethod
  fun readSleep(call: PluginCall) = runCall(call) {
    val client = clientFor("sleep")
    val window = HealthReadWindows.sleep(Instant.now())
    val result = client.aggregate(
      AggregateRequest(
        metrics = setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL),
        timeRangeFilter = TimeRangeFilter.between(window.start, window.end)
      )
    )
    val duration = result[SleepSessionRecord.SLEEP_DURATION_TOTAL]
    call.resolve(interval(window).apply {
      // Milliseconds are divided by 3,600,000 to give hours, so 27,000,000 ms becomes 7.5.
      put("hours", duration?.toMillis()?.div(3_600_000.0) ?: JSONObject.NULL)
      put("durationKind", "session")
      put("sources", JSArray(result.dataOrigins.map { it.packageName }.sorted()))
    })
  }

  override fun handleOnDestroy() {
    // Cancelling the scope stops any running call bodies, and their calls are then neither
    // resolved nor rejected.
    scope.cancel()
    super.handleOnDestroy()
  }
}
