/*
 * Keeps per-account VPN usage in one SQLite database, shared through the single instance returned
 * by get. recordTraffic adds byte deltas into hourly rows. finish writes a completed session and
 * prunes old rows in the same transaction, and updateCharge later fills in that session's charge.
 * Each write bumps trafficChanges or sessionChanges, so observers can re-run traffic or sessions,
 * which read the stored rows into new lists.
 */
package info.melromex.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Durable local history. Two tables serve two different questions:
 *
 *  * sessions - one row per finished VPN session: the billing id, the charged amount,
 *    and the byte counters reported when the session ended.
 *  * traffic  - per-server bytes bucketed by clock hour, summed while the session ran.
 *
 * Bounded by construction: traffic rows older than 35 days and session rows older than 120 days
 * are deleted whenever a session is finished. Everything stored here is local device history.
 */
class UsageHistory private constructor(context: Context) :
    SQLiteOpenHelper(context, "melromex_usage.db", null, 1) {

    /**
     * Both tables lead their primary key with account, and every read, update and delete in this
     * class filters by account, so accounts never see each other's rows.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // The (account, hour, server) key allows exactly one bucket per server per hour, which
        // recordTraffic relies on to find the row it adds to.
        db.execSQL(
            """CREATE TABLE traffic (account INTEGER NOT NULL, hour INTEGER NOT NULL,
    server TEXT NOT NULL, down INTEGER NOT NULL, up INTEGER NOT NULL,
    PRIMARY KEY(account, hour, server))"""
        )
        // charge is nullable because finish stores no charge and updateCharge fills it in later;
        // billing_id holds a UUID as text, or null.
        db.execSQL(
            """CREATE TABLE sessions (account INTEGER NOT NULL, id TEXT NOT NULL,
    billing_id TEXT, server TEXT NOT NULL, ended_at INTEGER NOT NULL,
    seconds INTEGER NOT NULL, down INTEGER NOT NULL, up INTEGER NOT NULL,
    charge INTEGER, PRIMARY KEY(account, id))"""
        )
        // Serves both the newest-first ordering in sessions() and the ended_at range used by the
        // prune in finish.
        db.execSQL("CREATE INDEX sessions_by_date ON sessions(account, ended_at DESC)")
    }

    /**
     * The helper is opened at version 1, so this callback leaves existing tables untouched.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Adds a traffic delta to the current hour's bucket for the serving server. */
    fun recordTraffic(account: Long, server: String, down: Long, up: Long) {
        // Buckets are keyed by the start of the current hour in the device's default time zone, as
        // epoch millis; a call at 14:37:12 local time lands in the 14:00:00 bucket.
        val hour = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli()
        val db = writableDatabase
        // The insert and update commit together, so a bucket never appears without its delta
        // applied.
        db.beginTransaction()
        try {
            // OR IGNORE creates a zeroed bucket only when none exists; if the key is already
            // present, the conflict is ignored and the existing totals stay.
            db.execSQL(
                "INSERT OR IGNORE INTO traffic VALUES (?, ?, ?, 0, 0)",
                arrayOf<Any>(account, hour, server),
            )
            // Adds to whichever row now exists, so two calls of 100 and 50 down bytes in the same
            // hour leave down = 150.
            db.execSQL(
                "UPDATE traffic SET down = down + ?, up = up + ? WHERE account = ? AND hour = ? AND server = ?",
                arrayOf<Any>(down, up, account, hour, server),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Bumped only after the transaction has ended, so a collector that re-queries sees the new
        // totals; the value counts calls, not bytes.
        trafficChanges.update { it + 1 }
    }

    /**
     * Retention cutoffs are measured from the session's endedAt, not from the wall clock.
     */
    fun finish(account: Long, session: SavedVpnSession) {
        val db = writableDatabase
        val row = ContentValues().apply {
            put("account", account)
            put("id", session.id)
            put("billing_id", session.billingId?.toString())
            put("server", session.server)
            put("ended_at", session.endedAt)
            put("seconds", session.seconds)
            put("down", session.down)
            put("up", session.up)
        }
        db.beginTransaction()
        try {
            // CONFLICT_IGNORE keeps the first row for an (account, id), so a second finish for the
            // same session leaves the stored record and any charge already attached.
            db.insertWithOnConflict("sessions", null, row, SQLiteDatabase.CONFLICT_IGNORE)
            // Retention: the most recent 35 days of hourly buckets, 120 days of sessions.
            db.delete(
                "traffic", "account = ? AND hour < ?",
                arrayOf(account.toString(), (session.endedAt - 35 * 24 * HOUR_MS).toString()),
            )
            // With endedAt at day 200 in millis, sessions that ended before day 80 are removed,
            // and the traffic delete above drops hours before day 165.
            db.delete(
                "sessions", "account = ? AND ended_at < ?",
                arrayOf(account.toString(), (session.endedAt - 120 * 24 * HOUR_MS).toString()),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Bumped unconditionally, whether or not the insert or either prune changed a row.
        sessionChanges.update { it + 1 }
    }

    /** Attaches the server-reported charge to the matching local session record. */
    fun updateCharge(account: Long, id: String, charge: Long) {
        val values = ContentValues().apply { put("charge", charge) }
        // The charge <> ? guard makes a repeat call with the same amount match no row, so
        // sessionChanges moves only when the charge goes from null to a value or changes value; an
        // unknown id also changes nothing.
        val changed = writableDatabase.update(
            "sessions", values, "account = ? AND id = ? AND (charge IS NULL OR charge <> ?)",
            arrayOf(account.toString(), id, charge.toString()),
        )
        if (changed > 0) sessionChanges.update { it + 1 }
    }

    /**
     * Returns buckets whose hourStart lies in [startMillis, endMillis), ascending by hour; rows
     * for different servers within the same hour have no stated order.
     */
    fun traffic(account: Long, startMillis: Long, endMillis: Long): List<UsageBucket> {
        val result = mutableListOf<UsageBucket>()
        readableDatabase.rawQuery(
            "SELECT hour, server, down, up FROM traffic WHERE account = ? AND hour >= ? AND hour < ? ORDER BY hour",
            arrayOf(account.toString(), startMillis.toString(), endMillis.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += UsageBucket(
                    hourStart = cursor.getLong(0),
                    server = cursor.getString(1),
                    down = cursor.getLong(2),
                    up = cursor.getLong(3),
                )
            }
        }
        return result
    }

    /**
     * Newest first, with id DESC breaking ties between sessions that share an ended_at so the
     * order is repeatable.
     */
    fun sessions(account: Long): List<SavedVpnSession> {
        val result = mutableListOf<SavedVpnSession>()
        readableDatabase.rawQuery(
            """SELECT id, billing_id, server, ended_at, seconds, down, up, charge
                   FROM sessions WHERE account = ? ORDER BY ended_at DESC, id DESC""",
            arrayOf(account.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // billing_id text is parsed back into a UUID, and a NULL column gives a null
                // billingId; charge goes through isNull because getLong would turn NULL into 0,
                // which would look like a zero charge.
                result += SavedVpnSession(
                    id = cursor.getString(0),
                    billingId = cursor.getString(1)?.let { UUID.fromString(it) },
                    server = cursor.getString(2),
                    endedAt = cursor.getLong(3),
                    seconds = cursor.getLong(4),
                    down = cursor.getLong(5),
                    up = cursor.getLong(6),
                    charge = if (cursor.isNull(7)) null else cursor.getLong(7),
                )
            }
        }
        return result
    }

    companion object {
        private const val HOUR_MS = 60L * 60 * 1000
        /** Bumped by the recorder; observable from any screen. */
        val trafficChanges = MutableStateFlow(0L)
        /**
         * These live in the companion, so all callers share the same flows; sessionChanges moves
         * on every finish and on each updateCharge that changes a row.
         */
        val sessionChanges = MutableStateFlow(0L)

        @Volatile
        private var instance: UsageHistory? = null

        /**
         * Double-checked locking: the volatile read skips the lock once instance is set, and the
         * second check inside synchronized stops two threads from each creating a helper; only the
         * application context is passed to the helper.
         */
        fun get(context: Context): UsageHistory = instance ?: synchronized(this) {
            instance ?: UsageHistory(context.applicationContext).also { instance = it }
        }
    }
}
