/*
 * Runs a foreground service that collects step-counter readings into the shared HealthSyncStore
 * state while that state marks steps as "sensor" and holds a token. Each start either shuts the
 * service down (a stop request, an unmet condition or a sensor failure) or shows an ongoing
 * notification and registers for sensor events. Every shut-down path removes "steps" and calls
 * HealthSyncJobs.schedule before stopSelf. Each event converts its timestamp to a Tehran-zone date
 * and hands the stored and new readings to StepAccumulator to derive the running total.
 */
package ir.calvinor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId

class StepTrackingService : Service(), SensorEventListener {
  private var manager: SensorManager? = null
  override fun onBind(intent: Intent?): Nothing? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This action comes from the notification's stop button, whose PendingIntent is built below.
    if (intent?.action == "stop") {
      HealthSyncStore.update(this) { it.remove("steps") }
      HealthSyncJobs.schedule(this)
      stopSelf()
      return START_NOT_STICKY
    }
    val state = HealthSyncStore.read(this)
    // Any one of these ends the service: a flag other than "sensor", an empty token, or, on API 29
    // and above, no activity-recognition permission.
    if (
        state.optString("steps") != "sensor" || state.optString("token").isEmpty() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED
    ) {
      HealthSyncStore.update(this) { it.remove("steps") }
      HealthSyncJobs.schedule(this)
      stopSelf()
      return START_NOT_STICKY
    }
    getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("metabol_steps", "گام‌شمار متابول", NotificationManager.IMPORTANCE_LOW))
    val stopIntent = PendingIntent.getService(this, 0, Intent(this, StepTrackingService::class.java).setAction("stop"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val openIntent = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
    val notification = Notification.Builder(this, "metabol_steps").setSmallIcon(android.R.drawable.ic_menu_directions).setContentTitle("گام‌شمار متابول فعال است").setContentText("قدم‌های پس از فعال‌سازی ثبت می‌شوند؛ برای توقف دکمه را بزن.").setContentIntent(openIntent).setOngoing(true).addAction(Notification.Action.Builder(null, "توقف", stopIntent).build()).build()
    try {
      // On API 34 and above the health foreground-service type is passed explicitly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(702, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
      else startForeground(702, notification)
      // A repeated start registers afresh, as the sensor service refuses a listener it already holds.
      manager?.unregisterListener(this)
      manager = getSystemService(SENSOR_SERVICE) as SensorManager
      val sensor = manager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
      // check throws when the device has no step counter or registration fails, which sends
      // control to the catch. The last argument lets events be batched for up to 60,000,000 µs,
      // that is 60 seconds.
      check(sensor != null && manager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, 60_000_000) == true)
    } catch (_: Exception) {
      HealthSyncStore.update(this) {
        it.remove("steps")
        it.put("error", "حسگر یا مجوز اجرای گام‌شمار در دسترس نیست")
      }
      HealthSyncJobs.schedule(this)
      stopSelf()
      return START_NOT_STICKY
    }
    return START_STICKY
  }

  override fun onSensorChanged(event: SensorEvent) {
    // Convert the event's elapsed-realtime timestamp to wall-clock milliseconds
    val timestamp = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000
    val date = Instant.ofEpochMilli(timestamp).atZone(ZoneId.of("Asia/Tehran")).toLocalDate().toString()
    // -1 is used when the boot count is unavailable. Because the stored value defaults to -2, a
    // first reading never counts as the same boot.
    val boot = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)
    HealthSyncStore.update(this) { body ->
      if (body.optString("steps") != "sensor") return@update
      val previous = body.optLong("raw", -1)
      val sameBoot = body.optInt("boot", -2) == boot
      val current = event.values[0].toLong()
      val sameDate = body.optString("sensorDate") == date
      val total = body.optInt("sensorTotal")
      // StepAccumulator.next gets the stored total, the previous raw reading (-1 if none), the new
      // raw reading and whether the date and boot match. Its result becomes the new sensorTotal.
      body.put("sensorTotal", StepAccumulator.next(total, previous, current, sameDate, sameBoot))
      body.put("sensorDate", date).put("raw", current).put("boot", boot).put("sensorAt", Instant.ofEpochMilli(timestamp).toString())
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

  override fun onDestroy() {
    // The manager may still be null if the start failed before it was assigned.
    manager?.unregisterListener(this)
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }
}
