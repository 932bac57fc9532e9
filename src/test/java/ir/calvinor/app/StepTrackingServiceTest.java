/*
 * Runs StepTrackingService under Robolectric against a shadow step-counter sensor and checks the
 * JSON state it keeps in HealthSyncStore. Each test calls start, which adds the sensor, grants
 * activity recognition, writes the starting state, and then creates and starts the service. After
 * that, read delivers one counter value to the registered listeners and returns the stored state.
 * The store is the shared INSTANCE, so each start overwrites whatever an earlier test left there.
 */
package ir.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepTrackingServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private final HealthSyncStore store = HealthSyncStore.INSTANCE;

    /**
     * The sensor, the permission and the state are all set up before the service is created, so
     * the service sees them from its first start, which uses start id 1.
     */
    private ServiceController<StepTrackingService> start(String state, Intent intent) throws Exception {
        shadowOf(sensors).addSensor(counter);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        store.write(app, new JSONObject(state));
        return Robolectric.buildService(StepTrackingService.class, intent).create().startCommand(0, 1);
    }

    private JSONObject read(float reading) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {reading}).build());
        return store.read(app);
    }

    @Test
    public void countsSensorReadingsInTheForeground() throws Exception {
        StepTrackingService service = start("{token: 'account_token_0001', steps: 'sensor'}", null).get();
        assertEquals(702, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(sensors).hasListener(service, counter));

        // Traced: 1000 is only the baseline, giving total 0 and raw 1000. Then 1250 adds 250. Then
        // 100 is below the last raw value and adds nothing, as after a counter reset. Then 150
        // adds 50 over 100, giving 300.
        JSONObject first = read(1000);
        assertEquals(0, first.getInt("sensorTotal"));
        assertEquals(1000, first.getLong("raw"));
        assertEquals(LocalDate.now(ZoneId.of("Asia/Tehran")).toString(), first.getString("sensorDate"));
        assertTrue(first.has("boot") && first.has("sensorAt"));
        assertEquals(250, read(1250).getInt("sensorTotal"));
        assertEquals(250, read(100).getInt("sensorTotal"));
        assertEquals(300, read(150).getInt("sensorTotal"));
    }

    @Test
    public void aNewDayStartsAgainAndTheTotalIsCapped() throws Exception {
        start("{token: 'account_token_0001', steps: 'sensor'}", null);
        // A stored date from an earlier day makes the next reading start the day again, so 1000
        // gives 0 rather than 4000 plus 100.
        store.write(app, store.read(app).put("sensorDate", "2020-01-01").put("sensorTotal", 4000).put("raw", 900));
        assertEquals(0, read(1000).getInt("sensorTotal"));
        // 99,990 plus the 100 between raw 1000 and 1100 would be 100,090, but the total stops at
        // 100,000.
        store.write(app, store.read(app).put("sensorTotal", 99_990));
        assertEquals(100_000, read(1100).getInt("sensorTotal"));
    }

    @Test
    public void theNotificationsStopActionStopsTracking() throws Exception {
        StepTrackingService service = start("{token: 'account_token_0001', steps: 'sensor'}", null).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The first action's PendingIntent is replayed as a second start command, with start id 2,
        // on a new service instance.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        StepTrackingService stopped = Robolectric.buildService(StepTrackingService.class, stop).create().startCommand(0, 2).get();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        assertFalse(store.read(app).has("steps"));
    }

    @Test
    public void withoutATokenItStopsAndDropsTheStepsSetting() throws Exception {
        StepTrackingService service = start("{steps: 'sensor'}", null).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(store.read(app).has("steps"));
        assertFalse(shadowOf(sensors).hasListener(service));
    }
}
