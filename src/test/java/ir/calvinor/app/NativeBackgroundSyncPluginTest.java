/*
 * Exercises the NativeBackgroundSync plugin, which the sync settings page uses to read and change
 * HealthSyncStore and so drive StepTrackingService and the HealthSyncJobs jobs. Every call is
 * refused until the page has navigated to the sync origin. Tests seed the store directly and call
 * through Page. They then check the stored JSON, which service was started or stopped, and which
 * jobs are pending.
 */
package ir.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.health.connect.client.permission.HealthPermission;

import ir.calvinor.stubs.Page;
import ir.calvinor.stubs.ShadowHealthConnectClientCompanion;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class NativeBackgroundSyncPluginTest {
    private static final String TOKEN = "account_token_0001";
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    /**
     * HealthSyncStore is a Kotlin object, so Java code reaches it through its INSTANCE field.
     */
    private final HealthSyncStore store = HealthSyncStore.INSTANCE;
    private final Page page = Page.start();

    private JSONObject call(String method, String options) throws Exception {
        return page.call("NativeBackgroundSync", method, new JSONObject(options));
    }

    /**
     * Only calls from this origin are served; tests that expect a refusal make the call before
     * navigating here.
     */
    private Page onSyncPage() {
        page.goTo("https://sync.example/settings");
        return page;
    }

    /**
     * Robolectric removes each record it returns, so successive calls see successive starts, with
     * null when none is left.
     */
    private String startedService() {
        var started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void statusReadsTheStoreOnlyFromTheSyncPage() throws Exception {
        store.write(app, new JSONObject().put("token", TOKEN).put("steps", "sensor").put("sleep", true).put("lastSync", "2026-12-01T10:00:00Z"));
        // Before navigating, status fails even though the store is filled.
        assertFalse(call("status", "{}").getBoolean("success"));
        onSyncPage();
        JSONObject status = call("status", "{}").getJSONObject("data");
        // status also reports the app's versionName next to the stored fields.
        assertEquals("1.2.1", status.getString("versionName"));
        assertEquals("sensor", status.getString("steps"));
        assertTrue(status.getBoolean("sleep"));
        assertEquals("2026-12-01T10:00:00Z", status.getString("lastSync"));
    }

    @Test
    public void bindingAnotherAccountStartsCleanAndAnEmptyTokenUnbinds() throws Exception {
        onSyncPage();
        store.write(app, new JSONObject().put("token", "old_account_token_01").put("steps", "sensor").put("sleep", true));
        // Binding a different token clears every old setting, leaves only the new token and stops
        // step tracking.
        assertTrue(call("bindAccount", "{token: '" + TOKEN + "'}").getBoolean("success"));
        assertEquals("{\"token\":\"" + TOKEN + "\"}", store.read(app).toString());
        assertEquals(StepTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The short token is refused.
        assertFalse(call("bindAccount", "{token: 'short'}").getBoolean("success"));

        // Rebinding the same token keeps the settings, and with a sensor steps source stored the
        // plugin starts StepTrackingService again.
        store.write(app, store.read(app).put("steps", "sensor"));
        assertTrue(call("bindAccount", "{token: '" + TOKEN + "'}").getBoolean("success"));
        assertEquals(StepTrackingService.class.getName(), startedService());

        // An empty token succeeds as an unbind and is stored as an empty string, which
        // HealthSyncJobs treats as having no account.
        assertTrue(call("bindAccount", "{token: ''}").getBoolean("success"));
        assertEquals("", store.read(app).getString("token"));
    }

    @Test
    public void configureTurnsSourcesOnAndOffAndTheJobsFollow() throws Exception {
        onSyncPage();
        store.write(app, new JSONObject().put("token", TOKEN));
        String sensorOn = "{token: '" + TOKEN + "', kind: 'steps', source: 'sensor', enabled: true}";
        // Turning the sensor on fails until both ACTIVITY_RECOGNITION is granted and a step
        // counter sensor exists.
        assertFalse(call("configure", sensorOn).getBoolean("success"));
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        assertTrue(call("configure", sensorOn).getBoolean("success"));
        assertEquals("sensor", store.read(app).getString("steps"));
        // Enabling a source starts step tracking and leaves both the hourly and the one-off job
        // pending.
        assertEquals(StepTrackingService.class.getName(), startedService());
        assertNotNull(jobs.getPendingJob(HealthSyncJobs.PERIODIC_JOB_ID));
        assertNotNull(jobs.getPendingJob(HealthSyncJobs.IMMEDIATE_JOB_ID));

        String sleepOn = "{token: '" + TOKEN + "', kind: 'sleep', enabled: true}";
        // Sleep can't be enabled until Health Connect background reading and sleep reading are
        // both granted.
        assertFalse(call("configure", sleepOn).getBoolean("success"));
        ShadowHealthConnectClientCompanion.getClient().getPermissions().grantPermissions(Set.of(
            HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND, "android.permission.health.READ_SLEEP"));
        assertTrue(call("configure", sleepOn).getBoolean("success"));
        assertTrue(store.read(app).getBoolean("sleep"));

        // With both sources off the steps key is removed, and since nothing is enabled the hourly
        // job is cancelled.
        assertTrue(call("configure", "{token: '" + TOKEN + "', kind: 'steps', enabled: false}").getBoolean("success"));
        assertTrue(call("configure", "{token: '" + TOKEN + "', kind: 'sleep', enabled: false}").getBoolean("success"));
        assertFalse(store.read(app).has("steps"));
        assertNull(jobs.getPendingJob(HealthSyncJobs.PERIODIC_JOB_ID));
    }

    @Test
    public void configureRejectsAnotherAccountKindOrSource() throws Exception {
        onSyncPage();
        store.write(app, new JSONObject().put("token", TOKEN));
        // A token other than the bound one is refused.
        assertFalse(call("configure", "{token: 'another_account_token', kind: 'steps', enabled: false}").getBoolean("success"));
        // An unknown kind is refused.
        assertFalse(call("configure", "{token: '" + TOKEN + "', kind: 'weight', enabled: false}").getBoolean("success"));
        // A sensor source is refused for sleep.
        assertFalse(call("configure", "{token: '" + TOKEN + "', kind: 'sleep', source: 'sensor', enabled: true}").getBoolean("success"));
        // None of the refused calls changed the store; it still equals the seeded JSON.
        assertEquals("{\"token\":\"" + TOKEN + "\"}", store.read(app).toString());
    }

    @Test
    public void syncNowSchedulesAOneOffJob() throws Exception {
        // syncNow is origin-checked too. From the sync page it queues the one-off job even though
        // the store is empty.
        assertFalse(call("syncNow", "{}").getBoolean("success"));
        onSyncPage();
        assertTrue(call("syncNow", "{}").getBoolean("success"));
        assertNotNull(jobs.getPendingJob(HealthSyncJobs.IMMEDIATE_JOB_ID));
    }
}
