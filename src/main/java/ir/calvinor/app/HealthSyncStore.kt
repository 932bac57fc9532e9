/*
 * Stores all background-sync settings as one JSON string under a single SharedPreferences key.
 * read parses that string into a fresh JSONObject. write serialises the object back. update chains
 * the two under the object's lock, so a change from one thread can't be lost to another thread's
 * write made in between.
 */
package ir.calvinor.app

import android.content.Context
import org.json.JSONObject

/**
 * The background sync state: one JSON object kept in the app's SharedPreferences. Callers run on
 * the main, sensor and IO threads, so every access holds this object's lock.
 */
object HealthSyncStore {
    private const val PREFERENCES = "health_sync"
    private const val KEY = "state"

    /** A copy of the stored state, `{}` when none is stored. */
    @Synchronized
    fun read(context: Context): JSONObject = JSONObject(
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null) ?: "{}"
    )

    @Synchronized
    fun write(context: Context, state: JSONObject) {
        // apply writes to disk later, but SharedPreferences updates its in-memory copy at once, so
        // a read that follows sees the new state.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY, state.toString()).apply()
    }

    /** Reads the state, lets the block change it and writes it back as one step. */
    @Synchronized
    fun update(context: Context, block: (JSONObject) -> Unit) {
        // The block edits the parsed copy in place, so nothing is stored until write runs. If the
        // block throws, the stored state stays as it was.
        val state = read(context)
        block(state)
        write(context, state)
    }

    /** Whether anything is to be synced: a steps source is set or sleep is on. */
    fun enabled(state: JSONObject): Boolean =
        state.optString("steps").isNotEmpty() || state.optBoolean("sleep")
}
