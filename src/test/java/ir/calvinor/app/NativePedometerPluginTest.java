/*
 * Tests the NativePedometer plugin with a Robolectric step counter sensor and the plugin's
 * calvinor_pedometer preferences. getSteps answers later: the call returns null, and a sensor
 * event or the timeout produces the answer under the last callback ID. The daily count is the
 * counter reading minus a base stored with the Tehran date. The base starts again on a new date or
 * when the counter drops below it.
 */
package ir.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import ir.calvinor.stubs.Page;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class NativePedometerPluginTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private final SharedPreferences prefs = app.getSharedPreferences("calvinor_pedometer", Context.MODE_PRIVATE);
    /**
     * Today is taken in Tehran's zone, the same date the plugin stores as last_date.
     */
    private final String today = LocalDate.now(ZoneId.of("Asia/Tehran")).toString();

    /**
     * The permission is optional so tests can grant it later and show the plugin reads it again on
     * each call.
     */
    private Page startWithCounter(boolean permission) {
        ShadowSensorManager shadow = shadowOf(sensors);
        shadow.addSensor(counter);
        if (permission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        return Page.start();
    }

    private JSONObject stepsAfterReading(Page page, float reading) throws Exception {
        // getSteps waits for a reading, so the call itself gives no answer.
        assertNull(page.call("NativePedometer", "getSteps", null));
        // One event carrying the given cumulative counter value is delivered to the plugin's
        // registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {reading}).build());
        return page.answer(page.lastCallbackId()).getJSONObject("data");
    }

    @Test
    public void statusWithoutAStepCounter() throws Exception {
        JSONObject status = Page.start().call("NativePedometer", "checkStatus", null).getJSONObject("data");
        // With no step counter, status reports NO_HARDWARE_SENSOR and supported false.
        assertEquals("NO_HARDWARE_SENSOR", status.getString("reason"));
        assertFalse(status.getBoolean("supported"));
    }

    @Test
    public void statusFollowsThePermission() throws Exception {
        Page page = startWithCounter(false);
        assertEquals("PERMISSION_REQUIRED", page.call("NativePedometer", "checkStatus", null).getJSONObject("data").getString("reason"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // The status is worked out on each call, so a later grant shows up at once.
        assertEquals("OK", page.call("NativePedometer", "checkStatus", null).getJSONObject("data").getString("reason"));
    }

    @Test
    public void permissionRequestAnswersWithTheUsersGrant() throws Exception {
        Page page = startWithCounter(false);
        assertNull(page.call("NativePedometer", "requestPedometerPermission", null));
        var request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // The result array {0} is PERMISSION_GRANTED, matching the grant made just before.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        assertTrue(page.answer(page.lastCallbackId()).getJSONObject("data").getBoolean("granted"));
        // Once granted, the request answers immediately without asking again.
        assertTrue(page.call("NativePedometer", "requestPedometerPermission", null).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void stepsTodayCountFromTheDaysFirstReading() throws Exception {
        Page page = startWithCounter(true);
        // The first reading of the day becomes the base: 5000 − 5000 = 0, and then 5300 − 5000 =
        // 300.
        JSONObject first = stepsAfterReading(page, 5000);
        assertEquals(5000, first.getInt("totalHardwareSteps"));
        assertEquals(0, first.getInt("stepsToday"));
        assertEquals(300, stepsAfterReading(page, 5300).getInt("stepsToday"));
    }

    @Test
    public void baselineStartsAgainOnANewDayAndAfterACounterReset() throws Exception {
        Page page = startWithCounter(true);
        // The stale last_date forces a new base despite base_steps 500, so 800 becomes the base
        // and the count is 0.
        prefs.edit().putInt("base_steps", 500).putString("last_date", "2020-01-01").commit();
        assertEquals(0, stepsAfterReading(page, 800).getInt("stepsToday"));
        assertEquals(today, prefs.getString("last_date", ""));
        assertEquals(800, prefs.getInt("base_steps", -1));
        // 120 is below the base of 800, so it is treated as a counter reset: 120 becomes the base,
        // and 150 then gives 150 − 120 = 30.
        assertEquals(0, stepsAfterReading(page, 120).getInt("stepsToday"));
        assertEquals(120, prefs.getInt("base_steps", -1));
        assertEquals(30, stepsAfterReading(page, 150).getInt("stepsToday"));
    }

    @Test
    public void noReadingTimesOutAndNoPermissionRejects() throws Exception {
        Page page = startWithCounter(false);
        // Without the permission, getSteps fails at once instead of waiting for the sensor.
        assertEquals("PERMISSION_DENIED", page.call("NativePedometer", "getSteps", null).getJSONObject("error").getString("message"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertNull(page.call("NativePedometer", "getSteps", null));
        // No event is sent. Advancing the main looper 12 seconds fires the plugin's timeout, which
        // answers with success false and SENSOR_TIMEOUT in the data rather than as an error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        JSONObject timeout = page.answer(page.lastCallbackId()).getJSONObject("data");
        assertFalse(timeout.getBoolean("success"));
        assertEquals("SENSOR_TIMEOUT", timeout.getString("error"));
    }
}
