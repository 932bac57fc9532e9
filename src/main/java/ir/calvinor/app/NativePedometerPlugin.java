/*
 * Exposes the hardware step counter to the web layer through three bridge methods and one
 * permission callback. load looks up the sensor once and stores it in fields that the methods
 * check first. checkStatus and requestPedometerPermission deal with the activity-recognition
 * permission, which only needs a runtime grant from Android 10 (API 29). getSteps takes one
 * reading from the cumulative since-boot counter and turns it into today's steps against a
 * baseline kept in SharedPreferences. If no reading arrives in time, it resolves with a timeout
 * result.
 */
package ir.calvinor.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@CapacitorPlugin(
  name = "NativePedometer",
  permissions = {
    @Permission(alias = "activityRecognition", strings = {Manifest.permission.ACTIVITY_RECOGNITION})
  }
)
public class NativePedometerPlugin extends Plugin {
  // Both fields stay null when the context or sensor service is missing or the device has no step
  // counter. The methods treat a null stepSensor as missing hardware.
  private SensorManager sensorManager;
  private Sensor stepSensor;

  @Override
  public void load() {
    super.load();
    Context context = getContext();
    if (context != null) {
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
      }
    }
  }

  @PluginMethod
  public void checkStatus(PluginCall call) {
    JSObject resp = new JSObject();
    int apiLevel = Build.VERSION.SDK_INT;
    resp.put("apiLevel", apiLevel);

    // Every branch here resolves instead of rejecting, so callers must read the supported,
    // permissionGranted and reason fields.
    if (stepSensor == null) {
      resp.put("supported", false);
      resp.put("permissionGranted", false);
      resp.put("reason", "NO_HARDWARE_SENSOR");
      resp.put("message", "این گوشی فاقد حسگر سخت‌افزاری گام‌شمار (Step Counter) است.");
      call.resolve(resp);
      return;
    }

    // Before Android 10, step counting needs no runtime permission, so it is reported as granted.
    if (apiLevel < Build.VERSION_CODES.Q) {
      resp.put("supported", true);
      resp.put("permissionGranted", true);
      resp.put("reason", "OK");
      resp.put("message", "سنسور گام‌شمار در دسترس است.");
      call.resolve(resp);
      return;
    }

    boolean granted =
      ContextCompat.checkSelfPermission(
        getContext(),
        Manifest.permission.ACTIVITY_RECOGNITION
      ) ==
      PackageManager.PERMISSION_GRANTED;

    resp.put("supported", true);
    resp.put("permissionGranted", granted);
    resp.put("reason", granted ? "OK" : "PERMISSION_REQUIRED");
    resp.put("message",
      granted ? "سنسور گام‌شمار فعال است." : "مجوز دسترسی به حسگر گام‌شمار لازم است."
    );
    call.resolve(resp);
  }

  @PluginMethod
  public void requestPedometerPermission(PluginCall call) {
    // Below Android 10, or when the permission is already held, this resolves at once with granted
    // true. Otherwise the answer comes later from pedometerPermCallback, after the system prompt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      boolean granted =
        ContextCompat.checkSelfPermission(
          getContext(),
          Manifest.permission.ACTIVITY_RECOGNITION
        ) ==
        PackageManager.PERMISSION_GRANTED;
      if (!granted) {
        requestPermissionForAlias("activityRecognition", call, "pedometerPermCallback");
        return;
      }
    }
    JSObject resp = new JSObject();
    resp.put("granted", true);
    call.resolve(resp);
  }

  @PermissionCallback
  private void pedometerPermCallback(PluginCall call) {
    // The permission is checked again after the prompt. A denial resolves with granted false
    // rather than rejecting.
    boolean granted =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
      ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACTIVITY_RECOGNITION) ==
      PackageManager.PERMISSION_GRANTED;
    JSObject resp = new JSObject();
    resp.put("granted", granted);
    call.resolve(resp);
  }

  @PluginMethod
  public void getSteps(PluginCall call) {
    if (stepSensor == null) {
      call.reject("NO_HARDWARE_SENSOR", "این گوشی فاقد حسگر سخت‌افزاری گام‌شمار است.");
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      boolean granted =
        ContextCompat.checkSelfPermission(
          getContext(),
          Manifest.permission.ACTIVITY_RECOGNITION
        ) ==
        PackageManager.PERMISSION_GRANTED;
      if (!granted) {
        call.reject("PERMISSION_DENIED", "مجوز دسترسی به حسگر فعالیت بدنی داده نشده است.");
        return;
      }
    }

    // A one-element array lets the listener and the timeout lambda share a mutable flag. Whichever
    // runs first answers the call, and the other sees the flag and does nothing.
    final boolean[] responded = { false };
    SensorEventListener listener = new SensorEventListener() {
      @Override
      public void onSensorChanged(SensorEvent event) {
        if (responded[0]) return;
        if (event.sensor.getType() != Sensor.TYPE_STEP_COUNTER) return;

        responded[0] = true;
        // Unregistering on the first event makes this a one-shot read and stops further deliveries
        // for this call.
        sensorManager.unregisterListener(this);

        // The counter gives steps since boot as a float, which is truncated to int here.
        int totalSinceBoot = (int) event.values[0];
        SharedPreferences prefs =
          getContext().getSharedPreferences("calvinor_pedometer", Context.MODE_PRIVATE);
        int baseSteps = prefs.getInt("base_steps", -1);
        String lastDate = prefs.getString("last_date", "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        // The date is formatted in Tehran time, so the day rollover matches the zone
        // HealthReadWindows uses for its daily windows.
        String todayDate = sdf.format(new Date());

        // New day, no baseline yet, or counter reset after reboot: start a fresh baseline
        if (!todayDate.equals(lastDate) || baseSteps == -1 || totalSinceBoot < baseSteps) {
          // The current reading becomes the baseline, so this reading yields 0 steps. For example,
          // after a reboot a reading of 40 is below a stored 5000 and replaces it.
          baseSteps = totalSinceBoot;
          prefs.edit().putInt("base_steps", baseSteps).putString("last_date", todayDate).apply();
        }

        // With a baseline of 5000 stored earlier today and a reading of 5320, stepsToday is 320.
        // Math.max keeps the result from going below 0.
        int stepsToday = Math.max(0, totalSinceBoot - baseSteps);
        JSObject resp = new JSObject();
        resp.put("totalHardwareSteps", totalSinceBoot);
        resp.put("stepsToday", stepsToday);
        resp.put("success", true);
        call.resolve(resp);
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    boolean registered = sensorManager.registerListener(
      listener,
      stepSensor,
      SensorManager.SENSOR_DELAY_UI
    );
    // registerListener returns false when the sensor cannot be attached. In that case the call is
    // rejected before any timeout is scheduled.
    if (!registered) {
      call.reject("SENSOR_REGISTER_FAILED", "امکان فعال‌سازی حسگر گام‌شمار وجود ندارد.");
      return;
    }

    // If 12 seconds pass with no reading, the listener is removed and the call resolves with
    // success false and SENSOR_TIMEOUT instead of rejecting.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (!responded[0]) {
        responded[0] = true;
        sensorManager.unregisterListener(listener);
        JSObject resp = new JSObject();
        resp.put("success", false);
        resp.put("error", "SENSOR_TIMEOUT");
        resp.put("cached", false);
        call.resolve(resp);
      }
    }, 12000L);
  }
}
