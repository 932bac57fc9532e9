// Host stand-in for Health Connect, the device's health data service, which Robolectric lacks:
// a shadow of HealthConnectClient's companion reports Health Connect available and hands out one
// client. The client is the served FakeHealthConnectClient (records, FakePermissionController);
// it adds background reading to its features and computes the aggregates from the records it holds.
package ir.calvinor.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class HealthConnectStandIn(
    val permissions: FakePermissionController = FakePermissionController(false),
    val store: FakeHealthConnectClient = FakeHealthConnectClient(permissionController = permissions),
) : HealthConnectClient by store {
    /**
     * Every feature reports available here, whatever is asked, whereas Health Connect reports each
     * feature according to its version on the device.
     */
    override val features: HealthConnectFeatures = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int) = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }

    override suspend fun aggregate(request: AggregateRequest): AggregationResult {
        @Suppress("UNCHECKED_CAST")
        val metrics = AggregateRequest::class.java.getMethod("getMetrics\$connect_client_release")
            .invoke(request) as Set<AggregateMetric<*>>
        val range = AggregateRequest::class.java.getMethod("getTimeRangeFilter\$connect_client_release")
            .invoke(request) as TimeRangeFilter
        // A range given in local times has no instants, so here it reads as unbounded, whereas
        // Health Connect filters by those local times.
        val start = range.startTime ?: Instant.MIN
        val end = range.endTime ?: Instant.MAX
        val values = mutableMapOf<AggregateMetric<Any>, Any>()
        val origins = mutableSetOf<androidx.health.connect.client.records.metadata.DataOrigin>()
        if (StepsRecord.COUNT_TOTAL in metrics) {
            val steps = store.readRecords(ReadRecordsRequest(StepsRecord::class, TimeRangeFilter())).records
                .filter { !it.startTime.isBefore(start) && it.startTime.isBefore(end) }
            if (steps.isNotEmpty()) {
                @Suppress("UNCHECKED_CAST")
                values[StepsRecord.COUNT_TOTAL as AggregateMetric<Any>] = steps.sumOf { it.count }
                steps.mapTo(origins) { it.metadata.dataOrigin }
            }
        }
        if (SleepSessionRecord.SLEEP_DURATION_TOTAL in metrics) {
            val sessions = store.readRecords(ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter())).records
                .filter { it.endTime.isAfter(start) && it.startTime.isBefore(end) }
            if (sessions.isNotEmpty()) {
                @Suppress("UNCHECKED_CAST")
                values[SleepSessionRecord.SLEEP_DURATION_TOTAL as AggregateMetric<Any>] = sessions
                    .map { Duration.between(maxOf(it.startTime, start), minOf(it.endTime, end)) }
                    .fold(Duration.ZERO, Duration::plus)
                sessions.mapTo(origins) { it.metadata.dataOrigin }
            }
        }
        return AggregationResult(origins, values)
    }
}

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClientCompanion {
    /**
     * This always answers available and ignores the context and provider package, whereas Health
     * Connect's getSdkStatus can report the provider unavailable or in need of an update.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    companion object {
        private var device: Context? = null
        private var current = HealthConnectStandIn()

        /** The device's Health Connect: a new one for each application (each test's device). */
        @JvmStatic
        val client: HealthConnectStandIn
            get() {
                val app = RuntimeEnvironment.getApplication()
                if (app !== device) {
                    device = app
                    current = HealthConnectStandIn()
                }
                return current
            }
    }
}
