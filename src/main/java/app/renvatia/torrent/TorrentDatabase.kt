/*
 * The torrent records of every account, one row per owner and info hash in a small SQLite file.
 * A row keeps the record as JSON, so the table needs no change when the record grows.
 */
package app.renvatia.torrent

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

internal class TorrentDatabase private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx, "torrents.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE torrents (owner TEXT NOT NULL, hash TEXT NOT NULL, data TEXT NOT NULL, PRIMARY KEY (owner, hash))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun torrents() = Torrents()

    /** Reads and writes the records of one table. */
    inner class Torrents {
        fun list(owner: String): List<TorrentRecord> =
            readableDatabase.rawQuery("SELECT data FROM torrents WHERE owner = ?", arrayOf(owner)).use { c ->
                buildList { while (c.moveToNext()) add(decode(JSONObject(c.getString(0)))) }
            }

        fun put(record: TorrentRecord) {
            writableDatabase.insertWithOnConflict(
                "torrents", null,
                ContentValues().apply {
                    put("owner", record.owner)
                    put("hash", record.hash)
                    put("data", encode(record).toString())
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }

        fun delete(owner: String, hash: String) {
            writableDatabase.delete("torrents", "owner = ? AND hash = ?", arrayOf(owner, hash))
        }
    }

    companion object {
        @Volatile
        private var instance: TorrentDatabase? = null

        fun get(ctx: Context): TorrentDatabase =
            instance ?: synchronized(this) { instance ?: TorrentDatabase(ctx.applicationContext).also { instance = it } }

        private fun encode(r: TorrentRecord) = JSONObject()
            .put("owner", r.owner).put("hash", r.hash).put("magnet", r.magnet).put("name", r.name)
            .put("files", r.files).put("selected", r.selected).put("deleted", r.deleted)
            .put("libraryJson", r.libraryJson).put("state", r.state).put("seeding", r.seeding)
            .put("seedUntil", r.seedUntil).put("addedAt", r.addedAt).put("watchJson", r.watchJson)
            .put("keepJson", r.keepJson)

        private fun decode(o: JSONObject) = TorrentRecord(
            owner = o.getString("owner"), hash = o.getString("hash"), magnet = o.optString("magnet"),
            name = o.optString("name"), files = o.optString("files", "[]"), selected = o.optString("selected"),
            deleted = o.optString("deleted"), libraryJson = o.optString("libraryJson", "{}"),
            state = o.optString("state", "select"), seeding = o.optBoolean("seeding"),
            seedUntil = o.optLong("seedUntil"), addedAt = o.optLong("addedAt"),
            watchJson = o.optString("watchJson", "{}"), keepJson = o.optString("keepJson", "{}"),
        )
    }
}
