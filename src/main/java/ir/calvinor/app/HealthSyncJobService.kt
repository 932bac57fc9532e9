/*
 * Runs scheduled background health syncs: each started job launches a coroutine on an IO scope
 * that reads the saved sync state, uploads the last native step-sensor sample, then aggregates
 * Health Connect steps and sleep for the enabled kinds and posts each as JSON with a bearer token.
 * Running coroutines are kept by job id so onStopJob can cancel them, and each coroutine removes
 * its own entry and calls jobFinished on the main thread. Failures are written to the store's
 * error field, and only generic exceptions ask the scheduler to retry.
 */
package ir.calvinor.app

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class HealthSyncJobService : JobService() {
    /**
     * SupervisorJob keeps one failed sync from cancelling the scope and the other running jobs;
     * onDestroy cancels everything at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read and written only from JobService callbacks and the Main dispatcher, so every access
     * stays on the main thread.
     */
    private val jobs = mutableMapOf<Int, Job>()

    /**
     * Returning true tells the scheduler the work continues asynchronously, so jobFinished must
     * follow, which every path except cancellation does.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        jobs[params.jobId] = scope.launch {
            var retry = false
            // Cancellation returns without jobFinished because onStopJob has already ended the
            // job; kotlinx cancellation is this same JVM exception type.
            try { sync() }
            catch (_: CancellationException) { return@launch }
            catch (_: SecurityException) {
                // A permission failure is recorded but not retried, since a retry would fail the
                // same way until the app is opened.
                HealthSyncStore.update(this@HealthSyncJobService) {
                    it.put("error", "دسترسی سلامت لغو شده؛ برنامه را باز کن")
                }
            }
            catch (_: Exception) {
                // Network errors, non-200 responses and malformed state or response JSON all end
                // here and ask the scheduler to reschedule.
                retry = true
                HealthSyncStore.update(this@HealthSyncJobService) {
                    it.put("error", "همگام‌سازی انجام نشد؛ با اتصال بعدی دوباره تلاش می‌شود")
                }
            }
            // The map entry is removed before jobFinished, so a later onStopJob finds nothing to
            // cancel.
            withContext(Dispatchers.Main) { jobs.remove(params.jobId); jobFinished(params, retry) }
        }
        return true
    }
    /**
     * Returning true asks the scheduler to run the stopped job again.
     */
    override fun onStopJob(params: JobParameters): Boolean { jobs.remove(params.jobId)?.cancel(); return true }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private suspend fun sync() {
        val state = HealthSyncStore.read(this)
        // Without a non-empty token and the enabled flag the sync returns normally, which counts
        // as success with no retry.
        val token = state.optString("token").takeIf { it.isNotEmpty() && HealthSyncStore.enabled(state) } ?: return
        val now = Instant.now()
        // Upload the last native sensor sample before reading Health Connect.
        if (state.optString("steps") == "sensor" && state.has("sensorAt")) {
            // The sensor fields are read with get methods, so a missing one throws and the run
            // ends as a retried failure.
            post(token, JSONObject().put("kind", "steps").put("source", "sensor")
                .put("dateISO", state.getString("sensorDate"))
                .put("observedAt", state.getString("sensorAt"))
                .put("steps", state.getInt("sensorTotal")).put("sources", JSONArray()))
        }
        // Health Connect is only opened when at least one kind uses it.
        if (state.optString("steps") != "health_connect" && !state.optBoolean("sleep")) return

        val client = HealthConnectClient.getOrCreate(this)
        val granted = client.permissionController.getGrantedPermissions()
        // Background read permission is required for the whole pass, not per kind.
        if (HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND !in granted) throw SecurityException()
        // Steps are handled before sleep, so an exception while posting steps stops sleep from
        // being read until the next run.
        for (kind in listOf("steps", "sleep")) {
            if (kind == "steps" && state.optString("steps") != "health_connect") continue
            if (kind == "sleep" && !state.optBoolean("sleep")) continue
            val permission = if (kind == "steps") {
                HealthPermission.getReadPermission(StepsRecord::class)
            } else {
                HealthPermission.getReadPermission(SleepSessionRecord::class)
            }
            if (permission !in granted) throw SecurityException()
            // Both windows and observedAt come from the same now.
            val window = if (kind == "steps") HealthReadWindows.steps(now) else HealthReadWindows.sleep(now)
            val payload = JSONObject().put("kind", kind).put("source", "health_connect")
                .put("dateISO", window.date.toString()).put("observedAt", now.toString())
            if (kind == "steps") {
                val aggregate = client.aggregate(
                    AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(window.start, window.end))
                )
                // A null total skips this kind with continue, so nothing is posted for it.
                payload.put("steps", aggregate[StepsRecord.COUNT_TOTAL] ?: continue)
                payload.put("sources", JSONArray(aggregate.dataOrigins.map { it.packageName }.sorted()))
            } else {
                val aggregate = client.aggregate(
                    AggregateRequest(setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL), TimeRangeFilter.between(window.start, window.end))
                )
                val hours = aggregate[SleepSessionRecord.SLEEP_DURATION_TOTAL] ?: continue
                // Example: 27,000,000 ms of sleep gives 7.5 hours.
                payload.put("hours", hours.toMillis() / 3_600_000.0)
                payload.put("sources", JSONArray(aggregate.dataOrigins.map { it.packageName }.sorted()))
            }
            post(token, payload)
        }
    }

    private fun post(token: String, payload: JSONObject) {
        // The token is read again because a sign-out during the Health Connect reads can change
        // it; a mismatch drops the upload silently.
        if (HealthSyncStore.read(this).optString("token") != token) return
        val current = HealthSyncStore.read(this)
        // Skip kinds that are no longer enabled for this source.
        if (payload.getString("kind") == "steps" && current.optString("steps") != payload.getString("source")) return
        if (payload.getString("kind") == "sleep" && !current.optBoolean("sleep")) return
        val connection = URL("https://health-sync.example/api/health/sync").openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx reaches the else branch and throws.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            // Any code other than 200, 401 or 403 throws and becomes a retried failure.
            when (val code = connection.responseCode) {
                401, 403 -> {
                    HealthSyncStore.update(this) {
                        // The session is only cleared if the stored token is still the one used,
                        // so a newer sign-in made during the request survives.
                        if (it.optString("token") == token) {
                            it.remove("token")
                            it.remove("steps")
                            it.remove("sleep")
                            it.put("error", "برای ادامهٔ همگام‌سازی دوباره وارد حساب شو")
                        }
                    }
                    // The session is no longer valid: stop the step collector and reschedule the jobs.
                    stopService(Intent(this, StepTrackingService::class.java))
                    HealthSyncJobs.schedule(this)
                }
                200 -> {
                    val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    val result = response.optString("result")
                    HealthSyncStore.update(this) {
                        if (it.optString("token") == token) {
                            // Success stamps lastSync and replaces the error text; an unrecognised
                            // result clears it to an empty string.
                            it.put("lastSync", Instant.now().toString()).put(
                                "error",
                                when (result) {
                                    "manual_preserved" -> "ثبت دستی این روز حفظ شد"
                                    "source_conflict" -> "منبع دیگری برای این روز ثبت شده است"
                                    else -> ""
                                }
                            )
                        }
                    }
                }
                else -> throw IllegalStateException("Health sync failed")
            }
        } finally { connection.disconnect() }
    }
}
