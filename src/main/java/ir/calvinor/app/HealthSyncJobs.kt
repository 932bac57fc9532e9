/*
 * Keeps the hourly and one-off sync jobs in step with HealthSyncStore. schedule reads the stored
 * JSON and registers an hourly job when an account token is present and HealthSyncStore.enabled
 * finds something to sync, or cancels that job otherwise. It can then also queue a one-off job.
 * Both jobs run HealthSyncJobService once any network is available.
 */
package ir.calvinor.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

/** Keeps the JobScheduler jobs of HealthSyncJobService in line with the stored sync state. */
object HealthSyncJobs {
    /**
     * Fixed IDs matter because JobScheduler replaces a pending job scheduled again under the same
     * ID, so repeated calls never pile up duplicates, and cancel finds the job by this ID.
     */
    const val PERIODIC_JOB_ID = 7021
    const val IMMEDIATE_JOB_ID = 7022

    fun schedule(context: Context, immediate: Boolean = false) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val service = ComponentName(context, HealthSyncJobService::class.java)
        val state = HealthSyncStore.read(context)
        // An empty token or nothing enabled cancels the hourly job, so calling schedule after
        // every state change keeps the pending jobs matching the store.
        if (state.optString("token").isNotEmpty() && HealthSyncStore.enabled(state)) {
            scheduler.schedule(
                JobInfo.Builder(PERIODIC_JOB_ID, service)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(TimeUnit.HOURS.toMillis(1))
                    .build()
            )
        } else {
            scheduler.cancel(PERIODIC_JOB_ID)
        }
        // The one-off job is queued whatever the stored state holds; only the hourly job depends
        // on the token and sources.
        if (immediate) {
            scheduler.schedule(
                JobInfo.Builder(IMMEDIATE_JOB_ID, service)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            )
        }
    }
}
