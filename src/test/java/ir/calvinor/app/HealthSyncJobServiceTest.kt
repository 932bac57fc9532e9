/*
 * Runs HealthSyncJobService against Robolectric's Health Connect stub and a local SyncServer stub.
 * Each test seeds HealthSyncStore with a token and sources, grants permissions, inserts records
 * inside windows from HealthReadWindows, and runs the job until it reports it has finished. The
 * checks then cover what the server stored, the lastSync and error fields written back to the
 * state, and whether the job asked to be rescheduled.
 */
package ir.calvinor.app

import android.app.job.JobParameters
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import ir.calvinor.stubs.ShadowHealthConnectClientCompanion
import ir.calvinor.stubs.SyncServer
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobService

@RunWith(RobolectricTestRunner::class)
class HealthSyncJobServiceTest {
    private val token = "account_token_0001"
    private val app = RuntimeEnvironment.getApplication()
    private val healthConnect = ShadowHealthConnectClientCompanion.client
    /**
     * The day and night windows come from HealthReadWindows, so records placed relative to them
     * land in the periods the job is expected to read.
     */
    private val day = HealthReadWindows.steps(Instant.now())
    private val night = HealthReadWindows.sleep(Instant.now())

    /**
     * Replaces the whole stored state, always adding the token, so a second call discards earlier
     * settings instead of merging with them.
     */
    private fun state(json: String) = HealthSyncStore.write(app, JSONObject(json).put("token", token))

    /**
     * Background reading is always granted along with the listed permissions, so a test withholds
     * only the data permissions it means to.
     */
    private fun grant(vararg permissions: String) =
        healthConnect.permissions.grantPermissions(setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND, *permissions))

    /** Runs the sync job as JobScheduler would and waits until it reports that it finished. */
    private fun runJob(): ShadowJobService {
        val service = Robolectric.buildService(HealthSyncJobService::class.java).create().get()
        val params = JobParameters(null, null, HealthSyncJobs.PERIODIC_JOB_ID, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // True means the work continues after onStartJob returns and ends with jobFinished, which
        // the loop below waits for.
        assertTrue(service.onStartJob(params))
        val job = shadowOf(service)
        val deadline = System.currentTimeMillis() + 30_000
        // The job finishes on another thread and may post to the main looper, so the loop idles
        // the looper and polls every 10 ms, giving up after 30 s.
        while (!job.getIsJobFinished() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(job.getIsJobFinished())
        return job
    }

    @Test
    fun uploadsTheSensorTotalAndHealthConnectSleep() {
        // The sensor total 4321 is stored for today's date, so the job uploads that value as the
        // steps entry, tagged as coming from the sensor.
        state("{steps: 'sensor', sleep: true, sensorTotal: 4321, sensorDate: '${day.date}', sensorAt: '${day.end}'}")
        grant(HealthPermission.getReadPermission(SleepSessionRecord::class))
        // The session starts an hour into the night window and lasts 450 minutes; 450 / 60 gives
        // the 7.5 hours the server must receive.
        val start = night.start.plus(Duration.ofHours(1))
        runBlocking { healthConnect.store.insertRecords(listOf(SleepSessionRecord(start, null, start.plus(Duration.ofMinutes(450)), null, Metadata.manualEntry()))) }
        SyncServer.start(token).use { server ->
            assertFalse(runJob().getIsRescheduleNeeded())
            assertEquals("{\"source\":\"sensor\",\"value\":4321}", server.entry(token, day.date.toString(), "steps").toString())
            assertEquals("{\"source\":\"health_connect\",\"value\":7.5}", server.entry(token, night.date.toString(), "sleep").toString())
        }
        val after = HealthSyncStore.read(app)
        // Success stamps lastSync and sets error to an empty string rather than removing the key.
        assertTrue(after.getString("lastSync").isNotEmpty())
        assertEquals("", after.getString("error"))
    }

    @Test
    fun theServersResultsReachTheState() {
        state("{steps: 'health_connect', sleep: true}")
        grant(HealthPermission.getReadPermission(StepsRecord::class), HealthPermission.getReadPermission(SleepSessionRecord::class))
        val start = night.start.plus(Duration.ofHours(1))
        runBlocking {
            healthConnect.store.insertRecords(listOf(
                StepsRecord(day.start, null, day.start.plusSeconds(1), null, 800, Metadata.manualEntry()),
                SleepSessionRecord(start, null, start.plus(Duration.ofHours(7)), null, Metadata.manualEntry()),
            ))
        }
        SyncServer.start(token).use { server ->
            server.enterManually(token, night.date.toString(), "sleep", 6.0)
            runJob()
            assertEquals("health_connect", server.entry(token, day.date.toString(), "steps").getString("source"))
            assertEquals("manual", server.entry(token, night.date.toString(), "sleep").getString("source"))
            assertEquals("ثبت دستی این روز حفظ شد", HealthSyncStore.read(app).getString("error"))

            // Switching steps to the sensor for a day that already has a Health Connect value: the
            // server keeps 800, refuses the sensor's 900, and a different message is stored.
            state("{steps: 'sensor', sensorTotal: 900, sensorDate: '${day.date}', sensorAt: '${day.end}'}")
            runJob()
            assertEquals(800, server.entry(token, day.date.toString(), "steps").getInt("value"))
            assertEquals("منبع دیگری برای این روز ثبت شده است", HealthSyncStore.read(app).getString("error"))
        }
    }

    @Test
    fun anUnknownAccountIsSignedOut() {
        state("{steps: 'sensor', sensorTotal: 10, sensorDate: '${day.date}', sensorAt: '${day.end}'}")
        // The server knows only another token, so it rejects this account, and the job doesn't ask
        // to run again.
        SyncServer.start("another_account_token").use { assertFalse(runJob().getIsRescheduleNeeded()) }
        val after = HealthSyncStore.read(app)
        // Signing out drops both the token and the steps source and stops StepTrackingService.
        assertFalse(after.has("token") || after.has("steps"))
        assertEquals(StepTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun noServerRetriesAndARevokedGrantWaits() {
        state("{steps: 'sensor', sensorTotal: 10, sensorDate: '${day.date}', sensorAt: '${day.end}'}")
        // With no server running the upload fails, so the job asks to be rescheduled and records
        // an error.
        assertTrue(runJob().getIsRescheduleNeeded())
        assertTrue(HealthSyncStore.read(app).getString("error").isNotEmpty())

        // There is still no server here, yet the run isn't rescheduled. The missing Health Connect
        // grant is therefore found before any upload, and its own message is stored.
        state("{steps: 'health_connect'}")
        assertFalse(runJob().getIsRescheduleNeeded())
        assertEquals("دسترسی سلامت لغو شده؛ برنامه را باز کن", HealthSyncStore.read(app).getString("error"))
    }
}
