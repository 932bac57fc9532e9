/*
 * Calls the NativeHealthConnect plugin against Robolectric's Health Connect stub, whose permission
 * controller and record store the tests change directly. The tests cover status per kind, the
 * permission screen and its result, and today's steps and last night's sleep read within windows
 * from HealthReadWindows. They also check that those windows fall in Tehran time whatever the
 * device zone is.
 */
package ir.calvinor.app

import android.app.Activity
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import ir.calvinor.stubs.Page
import ir.calvinor.stubs.ShadowHealthConnectClientCompanion
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeHealthConnectPluginTest {
    private val healthConnect = ShadowHealthConnectClientCompanion.client
    private val steps = HealthPermission.getReadPermission(StepsRecord::class)
    private val sleep = HealthPermission.getReadPermission(SleepSessionRecord::class)
    private val page = Page.start()

    private fun call(method: String, options: String = "{}") = page.call("NativeHealthConnect", method, JSONObject(options))

    /**
     * The package name set before inserting becomes the record's data origin, which the plugin
     * reports as its source.
     */
    private fun insert(source: String, record: (Metadata) -> androidx.health.connect.client.records.Record) = runBlocking {
        healthConnect.store.setPackageName(source)
        healthConnect.store.insertRecords(listOf(record(Metadata.manualEntry())))
    }

    @Test
    fun statusTellsGrantsAndBackgroundReading() {
        val before = call("checkStatus", "{kind: 'steps'}").getJSONObject("data")
        assertTrue(before.getBoolean("available"))
        // Health Connect counts as available and background reading as supported before any grant;
        // only the kind's read permission is missing.
        assertEquals("PERMISSION_REQUIRED", before.getString("reason"))
        assertTrue(before.getBoolean("backgroundAvailable"))
        healthConnect.permissions.grantPermission(steps)
        assertEquals("OK", call("checkStatus", "{kind: 'steps'}").getJSONObject("data").getString("reason"))
        // Grants are per kind: the steps grant leaves sleep still needing permission.
        assertEquals("PERMISSION_REQUIRED", call("checkStatus", "{kind: 'sleep'}").getJSONObject("data").getString("reason"))
        // An unknown kind comes back as an error, not as a status.
        assertEquals("INVALID_ARGUMENT", call("checkStatus", "{kind: 'weight'}").getJSONObject("error").getString("code"))
    }

    @Test
    fun accessOpensThePermissionScreenAndRereadsTheGrants() {
        // Without the grant, requestAccess returns null now and answers later under the saved
        // callback ID, once the permission screen returns.
        assertNull(call("requestAccess", "{kind: 'sleep'}"))
        val callbackId = page.lastCallbackId()
        val screen = shadowOf(page.activity).nextStartedActivityForResult
        // While that screen is open, a second request is refused as BUSY.
        assertEquals("BUSY", call("requestAccess", "{kind: 'sleep'}").getJSONObject("error").getString("code"))
        healthConnect.permissions.grantPermission(sleep)
        shadowOf(page.activity).receiveResult(screen.intent, Activity.RESULT_OK, null)
        // The answer follows the grants as they stand when the screen returns.
        assertTrue(page.answer(callbackId).getJSONObject("data").getBoolean("granted"))
        // Once granted, requestAccess answers at once and opens no screen.
        assertTrue(call("requestAccess", "{kind: 'sleep'}").getJSONObject("data").getBoolean("granted"))
        assertNull(shadowOf(page.activity).nextStartedActivityForResult)
    }

    @Test
    fun stepsAreTodaysTotalWithSortedSources() {
        // Reading steps without the grant is an error.
        assertEquals("HEALTH_PERMISSION_REQUIRED", call("readSteps").getJSONObject("error").getString("code"))
        healthConnect.permissions.grantPermission(steps)
        // With the grant but no records, steps is JSON null rather than 0.
        assertEquals(JSONObject.NULL, call("readSteps").getJSONObject("data").get("steps"))
        val day = HealthReadWindows.steps(Instant.now())
        insert("com.watch.health") { StepsRecord(day.start, null, day.start.plusSeconds(1), null, 1200, it) }
        insert("com.android.phone") { StepsRecord(day.start, null, day.start.plusSeconds(1), null, 300, it) }
        // This 9000-step record ends before the day starts, so it is left out: 1200 + 300 = 1500.
        insert("com.android.phone") { StepsRecord(day.start.minusSeconds(60), null, day.start.minusSeconds(59), null, 9000, it) }
        val read = call("readSteps").getJSONObject("data")
        assertEquals(1500, read.getInt("steps"))
        // Sources are the distinct origin packages, sorted, not listed in insert order.
        assertEquals("[\"com.android.phone\",\"com.watch.health\"]", read.getJSONArray("sources").toString())
        assertEquals(day.date.toString(), read.getString("dateISO"))
        // dateISO and startTime echo the window the total was read from.
        assertEquals(day.start.toString(), read.getString("startTime"))
    }

    @Test
    fun sleepIsTheHoursOfTheNoonToNoonWindow() {
        healthConnect.permissions.grantPermission(sleep)
        val start = HealthReadWindows.sleep(Instant.now()).start.plus(Duration.ofHours(1))
        // Placed an hour into the window and lasting 450 minutes: 450 / 60 = 7.5 hours, reported
        // as a session duration.
        insert("com.watch.health") { SleepSessionRecord(start, null, start.plus(Duration.ofMinutes(450)), null, it) }
        val read = call("readSleep").getJSONObject("data")
        assertEquals(7.5, read.getDouble("hours"), 0.0)
        assertEquals("session", read.getString("durationKind"))
        assertEquals("com.watch.health", read.getJSONArray("sources").getString(0))
    }

    @Test
    fun windowsFollowTehranWhateverTheDeviceZone() {
        val deviceZone = TimeZone.getDefault()
        // The device zone is set far from Tehran to show the windows don't follow it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        // 22:00 UTC is 01:30 in Tehran (UTC+3:30). The steps day is therefore the next Tehran
        // date, starting at Tehran midnight, which is 20:30 UTC the day before.
        val lateNight = HealthReadWindows.steps(Instant.parse("2026-03-10T22:00:00Z"))
        assertEquals(Instant.parse("2026-03-10T20:30:00Z"), lateNight.start)
        assertEquals("2026-03-11", lateNight.date.toString())
        // 04:30 UTC is 08:00 in Tehran, before noon. The sleep window runs from noon of the
        // previous Tehran day (08:30 UTC) up to now.
        val morning = HealthReadWindows.sleep(Instant.parse("2026-03-11T04:30:00Z"))
        assertEquals(Instant.parse("2026-03-10T08:30:00Z"), morning.start)
        assertEquals(Instant.parse("2026-03-11T04:30:00Z"), morning.end)
        // 12:00 UTC is 15:30 in Tehran, past noon. The window then stops at that day's noon, 08:30
        // UTC, and keeps the same start.
        val afternoon = HealthReadWindows.sleep(Instant.parse("2026-03-11T12:00:00Z"))
        assertEquals(Instant.parse("2026-03-11T08:30:00Z"), afternoon.end)
        assertEquals(morning.start, afternoon.start)
        TimeZone.setDefault(deviceZone)
    }
}
