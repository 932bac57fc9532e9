/*
 * Lets the page in the app's WebView read and change background health sync settings kept in
 * HealthSyncStore. Each method first checks the WebView's current URL with trusted(), and its work
 * runs on one main-thread coroutine scope that is cancelled when the plugin is destroyed.
 * bindAccount stores the account token and clears the rest of the state when the token changes.
 * configure switches step or sleep sync on or off after checking the chosen source, then starts or
 * stops StepTrackingService and reschedules HealthSyncJobs. status reports the stored state, and
 * syncNow asks for an immediate run.
 */
package ir.calvinor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

@CapacitorPlugin(name = "NativeBackgroundSync")
class NativeBackgroundSyncPlugin : Plugin() {
    /**
     * Because of the SupervisorJob, one failed launch does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Only the app's own HTTPS origin may call these methods.
    private fun trusted() {
        // A null URL becomes an empty string, which parses with a null scheme and fails the check.
        // A port of -1 means no port is given, so an explicit 443 and no port both pass, and any
        // other port throws IllegalStateException.
        val uri = URI(bridge.webView.url.orEmpty())
        check(
            uri.scheme == "https" &&
                uri.host == "sync.example" &&
                (uri.port == -1 || uri.port == 443)
        ) { "این اتصال فقط از نمونه مجاز است" }
    }

    /**
     * A missing token throws IllegalArgumentException and a malformed one throws
     * IllegalStateException, and each caller catches both. A 15-character token fails, as does one
     * containing a dot.
     */
    private fun token(call: PluginCall): String {
        val value = call.getString("token") ?: throw IllegalArgumentException("حساب معتبر لازم است")
        check(value.matches(Regex("[A-Za-z0-9_-]{16,512}"))) { "حساب معتبر لازم است" }
        return value
    }

    @PluginMethod
    fun status(call: PluginCall) = scope.launch {
        try {
            trusted()
            // The opt getters fill in defaults, so an empty store reports steps "" and sleep
            // false.
            val state = HealthSyncStore.read(context)
            call.resolve(JSObject()
                .put("versionName", BuildConfig.VERSION_NAME.substringBefore('-'))
                .put("steps", state.optString("steps"))
                .put("sleep", state.optBoolean("sleep"))
                .put("lastSync", state.optString("lastSync"))
                .put("error", state.optString("error")))
        } catch (_: Exception) { call.reject("خواندن وضعیت انجام نشد") }
    }

    @PluginMethod
    fun bindAccount(call: PluginCall) = scope.launch {
        try {
            trusted()
            // An empty or missing token is accepted and stored as the account. A non-empty one
            // must pass token(), and its return value is ignored.
            val value = call.getString("token").orEmpty()
            if (value.isNotEmpty()) token(call)
            // Any change of token, including to empty, replaces the whole state with just the
            // token, which drops steps, sleep, lastSync and error.
            if (HealthSyncStore.read(context).optString("token") != value) {
                // A different account starts from a clean state.
                HealthSyncStore.write(context, JSONObject().put("token", value))
                context.stopService(Intent(context, StepTrackingService::class.java))
                HealthSyncJobs.schedule(context)
            } else if (value.isNotEmpty()) {
                val state = HealthSyncStore.read(context)
                if (state.optString("steps") == "sensor") {
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, StepTrackingService::class.java)
                    )
                }
            }
            call.resolve()
        } catch (_: Exception) { call.reject("اتصال حساب انجام نشد") }
    }

    @PluginMethod
    fun configure(call: PluginCall) {
        scope.launch {
            try {
                trusted()
                val value = token(call)
                val kind = call.getString("kind")
                check(kind == "steps" || kind == "sleep")
                // The result is compared with true, so a null result also counts as disabled.
                val on = call.getBoolean("enabled", false) == true
                val source = call.getString("source") ?: "health_connect"
                // The sensor source is valid only for steps, and the source defaults to
                // health_connect.
                check(source == "health_connect" || (source == "sensor" && kind == "steps"))
                // Permission and availability checks run only when enabling, so disabling always
                // gets past them.
                if (on) {
                    if (source == "sensor") {
                        // Below Android Q, the sensor path does not check the ACTIVITY_RECOGNITION
                        // grant at all.
                        check(
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.ACTIVITY_RECOGNITION
                                ) == PackageManager.PERMISSION_GRANTED
                        ) { "مجوز فعالیت بدنی لازم است" }
                        check(context.getSystemService(SensorManager::class.java)
                            ?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
                        ) { "حسگر قدم وجود ندارد" }
                    } else {
                        // These message-less checks throw "Check failed.", and that text is what
                        // the page receives.
                        check(HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE)
                        val client = HealthConnectClient.getOrCreate(context)
                        check(
                            client.features.getFeatureStatus(
                                HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
                            ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
                        )
                        val permission = if (kind == "steps") HealthPermission.getReadPermission(StepsRecord::class)
                            else HealthPermission.getReadPermission(SleepSessionRecord::class)
                        val granted = client.permissionController.getGrantedPermissions()
                        check(granted.containsAll(setOf(permission, HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND))
                        ) { "مجوز خواندن پس‌زمینه لازم است" }
                    }
                }
                val state = HealthSyncStore.read(context)
                // The state is read after the suspending permission lookup. A token that differs
                // from the stored one, for example after bindAccount switched accounts, rejects
                // without writing anything.
                check(state.optString("token") == value) { "حساب عوض شده؛ صفحه را دوباره باز کن" }
                if (kind == "steps") {
                    // Steps stores the source name or removes the key, while sleep stores a
                    // boolean.
                    if (on) state.put("steps", source) else state.remove("steps")
                } else state.put("sleep", on)
                state.put("error", "")
                HealthSyncStore.write(context, state)
                try {
                    // The service follows the stored steps value, not this call's kind. So turning
                    // sleep off keeps the sensor service running while steps uses the sensor.
                    if (state.optString("steps") == "sensor") {
                        ContextCompat.startForegroundService(
                            context,
                            Intent(context, StepTrackingService::class.java)
                        )
                    } else {
                        context.stopService(Intent(context, StepTrackingService::class.java))
                    }
                    HealthSyncJobs.schedule(context)
                    // The periodic schedule is always refreshed, and enabling also requests an
                    // immediate run.
                    if (on) HealthSyncJobs.schedule(context, immediate = true)
                } catch (error: Exception) {
                    // On failure, this kind's key is removed instead of restored, the service is
                    // stopped for steps, and the jobs are rescheduled before the error is rethrown
                    // to the outer catch.
                    HealthSyncStore.update(context) { item ->
                        if (kind == "steps") item.remove("steps") else item.remove("sleep")
                    }
                    if (kind == "steps") context.stopService(Intent(context, StepTrackingService::class.java))
                    HealthSyncJobs.schedule(context)
                    throw error
                }
                call.resolve()
            } catch (error: Exception) {
                // Messages from check lambdas reach the page as they are, and the fallback covers
                // exceptions that have no message.
                call.reject(error.message ?: "فعال‌سازی انجام نشد")
            }
        }
    }

    @PluginMethod
    fun syncNow(call: PluginCall) = scope.launch {
        try {
            trusted()
            HealthSyncJobs.schedule(context, immediate = true)
            call.resolve()
        } catch (_: Exception) { call.reject("همگام‌سازی زمان‌بندی نشد") }
    }

    override fun handleOnDestroy() {
        // Cancels any coroutines the plugin methods have launched that are still running.
        scope.cancel()
        super.handleOnDestroy()
    }
}
