/*
 * Stores GPS fixes in the gps_queue table through Room and reads them back by owner. Writes go
 * through one insertion adapter and four shared statements built once in the constructor, and each
 * write runs in its own transaction on Room's coroutine executor. The two list-taking methods
 * instead compile a fresh statement sized to the list. getPending returns an owner's rows in
 * ascending id order up to a limit, the retry methods stamp attempts onto rows, and the delete
 * methods remove rows by id or owner. queueSize exposes a row count that Room re-emits whenever
 * gps_queue changes.
 */
package app.renvatia.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.util.CursorUtil;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.StringUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class LocationDao_Impl implements LocationDao {
    /**
     * Every operation below runs against this database, and the adapter and shared statements are
     * bound to it.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<GpsPoint> __insertionAdapterOfGpsPoint;
    /**
     * Each shared statement keeps one compiled statement for reuse, so callers must acquire it,
     * bind it, and release it in a finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfDelete;
    private final SharedSQLiteStatement __preparedStmtOfDropOwner;
    private final SharedSQLiteStatement __preparedStmtOfDropUnowned;
    private final SharedSQLiteStatement __preparedStmtOfIncrementRetry;

    /**
     * Builds the adapter and the four shared statements once, so each call reuses SQL text rather
     * than building strings per call.
     */
    public LocationDao_Impl(final RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfGpsPoint = new EntityInsertionAdapter<GpsPoint>(roomDatabase) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid. For
                // example, a point with id 0 is inserted as the next free rowid, while a nonzero
                // id is stored as given. OR ABORT makes an existing id fail the statement rather
                // than replace the row.
                return "INSERT OR ABORT INTO `gps_queue` (`id`,`timestamp`,`latitude`,`longitude`,`speed`,`accuracy`,`heading`,`altitude`,`batteryLevel`,`isCharging`,`isMoving`,`activityType`,`odometer`,`retryCount`,`lastAttemptMs`,`sessionId`,`verticalAccuracy`,`speedAccuracy`,`bearingAccuracy`,`provider`,`isMockLocation`,`satellitesUsed`,`satellitesInView`,`avgCn0`,`networkType`,`pressureHpa`,`ownerId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, GpsPoint gpsPoint) {
                supportSQLiteStatement.bindLong(1, gpsPoint.getId());
                supportSQLiteStatement.bindString(2, gpsPoint.getTimestamp());
                supportSQLiteStatement.bindDouble(3, gpsPoint.getLatitude());
                supportSQLiteStatement.bindDouble(4, gpsPoint.getLongitude());
                supportSQLiteStatement.bindDouble(5, gpsPoint.getSpeed());
                supportSQLiteStatement.bindDouble(6, gpsPoint.getAccuracy());
                if (gpsPoint.getHeading() == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    // The Float is widened to double before it is stored, so the stored value is
                    // the float's exact value. For example, 0.1f is stored as 0.10000000149011612,
                    // not 0.1.
                    supportSQLiteStatement.bindDouble(7, gpsPoint.getHeading().floatValue());
                }
                if (gpsPoint.getAltitude() == null) {
                    supportSQLiteStatement.bindNull(8);
                } else {
                    supportSQLiteStatement.bindDouble(8, gpsPoint.getAltitude().doubleValue());
                }
                supportSQLiteStatement.bindDouble(9, gpsPoint.getBatteryLevel());
                // Booleans are stored as 1 or 0, and getPending reads any nonzero value back as
                // true.
                supportSQLiteStatement.bindLong(10, gpsPoint.isCharging() ? 1L : 0L);
                supportSQLiteStatement.bindLong(11, gpsPoint.isMoving() ? 1L : 0L);
                supportSQLiteStatement.bindString(12, gpsPoint.getActivityType());
                supportSQLiteStatement.bindDouble(13, gpsPoint.getOdometer());
                // On insert, retryCount and lastAttemptMs come from the point as given; later
                // changes happen in SQL through incrementRetry.
                supportSQLiteStatement.bindLong(14, gpsPoint.getRetryCount());
                supportSQLiteStatement.bindLong(15, gpsPoint.getLastAttemptMs());
                if (gpsPoint.getSessionId() == null) {
                    supportSQLiteStatement.bindNull(16);
                } else {
                    supportSQLiteStatement.bindString(16, gpsPoint.getSessionId());
                }
                if (gpsPoint.getVerticalAccuracy() == null) {
                    supportSQLiteStatement.bindNull(17);
                } else {
                    supportSQLiteStatement.bindDouble(17, gpsPoint.getVerticalAccuracy().floatValue());
                }
                if (gpsPoint.getSpeedAccuracy() == null) {
                    supportSQLiteStatement.bindNull(18);
                } else {
                    supportSQLiteStatement.bindDouble(18, gpsPoint.getSpeedAccuracy().floatValue());
                }
                if (gpsPoint.getBearingAccuracy() == null) {
                    supportSQLiteStatement.bindNull(19);
                } else {
                    supportSQLiteStatement.bindDouble(19, gpsPoint.getBearingAccuracy().floatValue());
                }
                if (gpsPoint.getProvider() == null) {
                    supportSQLiteStatement.bindNull(20);
                } else {
                    supportSQLiteStatement.bindString(20, gpsPoint.getProvider());
                }
                supportSQLiteStatement.bindLong(21, gpsPoint.isMockLocation() ? 1L : 0L);
                if (gpsPoint.getSatellitesUsed() == null) {
                    supportSQLiteStatement.bindNull(22);
                } else {
                    // The Integer count is widened to a long for binding, and a null count stays
                    // SQL NULL rather than becoming 0.
                    supportSQLiteStatement.bindLong(22, gpsPoint.getSatellitesUsed().intValue());
                }
                if (gpsPoint.getSatellitesInView() == null) {
                    supportSQLiteStatement.bindNull(23);
                } else {
                    supportSQLiteStatement.bindLong(23, gpsPoint.getSatellitesInView().intValue());
                }
                if (gpsPoint.getAvgCn0() == null) {
                    supportSQLiteStatement.bindNull(24);
                } else {
                    supportSQLiteStatement.bindDouble(24, gpsPoint.getAvgCn0().floatValue());
                }
                if (gpsPoint.getNetworkType() == null) {
                    supportSQLiteStatement.bindNull(25);
                } else {
                    supportSQLiteStatement.bindString(25, gpsPoint.getNetworkType());
                }
                if (gpsPoint.getPressureHpa() == null) {
                    supportSQLiteStatement.bindNull(26);
                } else {
                    supportSQLiteStatement.bindDouble(26, gpsPoint.getPressureHpa().floatValue());
                }
                if (gpsPoint.getOwnerId() == null) {
                    supportSQLiteStatement.bindNull(27);
                } else {
                    // A null ownerId is stored as NULL, which getPending's equality test never
                    // matches; only dropUnowned reaches such rows.
                    supportSQLiteStatement.bindString(27, gpsPoint.getOwnerId());
                }
            }
        };
        this.__preparedStmtOfDropUnowned = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // A separate statement is needed because ownerId = ? is never true for a NULL
                // column, so dropOwner cannot delete these rows.
                return "DELETE FROM gps_queue WHERE ownerId IS NULL";
            }
        };
        this.__preparedStmtOfDropOwner = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM gps_queue WHERE ownerId = ?";
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM gps_queue WHERE id = ?";
            }
        };
        this.__preparedStmtOfIncrementRetry = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE gps_queue SET retryCount = retryCount + 1, lastAttemptMs = ? WHERE id = ?";
            }
        };
    }

    /**
     * An empty list tells Room that this DAO needs no type converters, since every column maps to
     * a primitive, boxed number, or String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insert(final GpsPoint gpsPoint, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // endTransaction in the finally block rolls the insert back unless
                // setTransactionSuccessful was reached, so a failed insert leaves no partial row.
                LocationDao_Impl.this.__db.beginTransaction();
                try {
                    Long rowId = Long.valueOf(LocationDao_Impl.this.__insertionAdapterOfGpsPoint.insertAndReturnId(gpsPoint));
                    LocationDao_Impl.this.__db.setTransactionSuccessful();
                    return rowId;
                } finally {
                    LocationDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object dropUnowned(Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is acquired before the transaction and released in the
                // outer finally, so it returns for reuse even when the delete throws.
                SupportSQLiteStatement statement = LocationDao_Impl.this.__preparedStmtOfDropUnowned.acquire();
                try {
                    LocationDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        LocationDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        LocationDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    LocationDao_Impl.this.__preparedStmtOfDropUnowned.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object dropOwner(final String ownerId, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = LocationDao_Impl.this.__preparedStmtOfDropOwner.acquire();
                // Binding happens before the try block, so an exception from binding skips release
                // of the acquired statement.
                statement.bindString(1, ownerId);
                try {
                    LocationDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        LocationDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        LocationDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    LocationDao_Impl.this.__preparedStmtOfDropOwner.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object delete(final long id, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = LocationDao_Impl.this.__preparedStmtOfDelete.acquire();
                statement.bindLong(1, id);
                try {
                    LocationDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        LocationDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        LocationDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    LocationDao_Impl.this.__preparedStmtOfDelete.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAll(final List<Long> ids, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                StringBuilder builder = new StringBuilder("DELETE FROM gps_queue WHERE id IN (");
                // appendPlaceholders is given the id count, so the IN list gets one slot per id.
                // For example, ids [5, 9, 12] are bound at indices 1, 2 and 3 in list order.
                StringUtil.appendPlaceholders(builder, ids.size());
                builder.append(")");
                SupportSQLiteStatement statement = LocationDao_Impl.this.__db.compileStatement(builder.toString());
                int i = 1;
                for (Long id : ids) {
                    // Each Long is unboxed here, so a null element in ids throws before the
                    // transaction begins.
                    statement.bindLong(i, id);
                    i++;
                }
                // The whole batch deletes in one transaction, so either every listed row is
                // removed or, on failure, none are.
                LocationDao_Impl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    LocationDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    LocationDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object incrementRetry(final long id, final long now, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = LocationDao_Impl.this.__preparedStmtOfIncrementRetry.acquire();
                // Index 1 is the lastAttemptMs value and index 2 the WHERE id, matching the order
                // the placeholders appear in the SQL.
                statement.bindLong(1, now);
                statement.bindLong(2, id);
                try {
                    LocationDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        LocationDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        LocationDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    LocationDao_Impl.this.__preparedStmtOfIncrementRetry.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object incrementRetryAll(final List<Long> ids, final long now, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                StringBuilder builder = new StringBuilder("UPDATE gps_queue SET retryCount = retryCount + 1, lastAttemptMs = ? WHERE id IN (");
                StringUtil.appendPlaceholders(builder, ids.size());
                builder.append(")");
                SupportSQLiteStatement statement = LocationDao_Impl.this.__db.compileStatement(builder.toString());
                // The timestamp takes the first placeholder because SET comes before the IN list.
                // For example, ids [7, 8] bind now at 1, 7 at 2 and 8 at 3.
                statement.bindLong(1, now);
                // the id placeholders follow the timestamp argument
                int i = 2;
                for (Long id : ids) {
                    statement.bindLong(i, id);
                    i++;
                }
                // All listed rows update in one transaction, so a failure leaves every retry count
                // unchanged.
                LocationDao_Impl.this.__db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    LocationDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    LocationDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getPending(String ownerId, int limit, Continuation continuation) {
        // The query object is taken from Room's pool before the callable runs and returned to it
        // in the finally block after the cursor closes.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM gps_queue WHERE ownerId = ? ORDER BY id ASC LIMIT ?", 2);
        query.bindString(1, ownerId);
        query.bindLong(2, limit);
        // The signal is handed to Room so that cancelling the calling coroutine can cancel the
        // running query.
        CancellationSignal cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<List<GpsPoint>>() {
            @Override
            public List<GpsPoint> call() throws Exception {
                // These locals are declared once and reassigned for every row before use, so no
                // value carries over from the previous row.
                Double altitude;
                Float heading;
                Float verticalAccuracy;
                String provider;
                boolean isMockLocation;
                Integer satellitesUsed;
                Integer satellitesInView;
                String rowOwnerId;
                Cursor cursor = DBUtil.query(LocationDao_Impl.this.__db, query, false);
                try {
                    // Column indices are looked up by name once, before the loop. A missing column
                    // throws here rather than returning wrong data mid-read.
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
                    int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursor, "speed");
                    int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursor, "accuracy");
                    int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursor, "heading");
                    int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursor, "altitude");
                    int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursor, "batteryLevel");
                    int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(cursor, "isCharging");
                    int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(cursor, "isMoving");
                    int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(cursor, "activityType");
                    int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(cursor, "odometer");
                    int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                    int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(cursor, "lastAttemptMs");
                    int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(cursor, "sessionId");
                    int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(cursor, "verticalAccuracy");
                    int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(cursor, "speedAccuracy");
                    int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(cursor, "bearingAccuracy");
                    int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(cursor, "provider");
                    int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(cursor, "isMockLocation");
                    int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(cursor, "satellitesUsed");
                    int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(cursor, "satellitesInView");
                    int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(cursor, "avgCn0");
                    int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(cursor, "networkType");
                    int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(cursor, "pressureHpa");
                    int columnIndexOrThrow27 = CursorUtil.getColumnIndexOrThrow(cursor, "ownerId");
                    // The list is pre-sized to the cursor's row count, which is at most limit.
                    ArrayList<GpsPoint> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(columnIndexOrThrow);
                        String timestamp = cursor.getString(columnIndexOrThrow2);
                        double latitude = cursor.getDouble(columnIndexOrThrow3);
                        double longitude = cursor.getDouble(columnIndexOrThrow4);
                        float speed = cursor.getFloat(columnIndexOrThrow5);
                        float accuracy = cursor.getFloat(columnIndexOrThrow6);
                        // isNull is checked before each nullable read because getFloat and getInt
                        // return 0 for NULL, which would turn an unknown value into a real
                        // reading.
                        if (cursor.isNull(columnIndexOrThrow7)) {
                            heading = null;
                        } else {
                            heading = Float.valueOf(cursor.getFloat(columnIndexOrThrow7));
                        }
                        if (cursor.isNull(columnIndexOrThrow8)) {
                            altitude = null;
                        } else {
                            altitude = Double.valueOf(cursor.getDouble(columnIndexOrThrow8));
                        }
                        float batteryLevel = cursor.getFloat(columnIndexOrThrow9);
                        // Any nonzero stored value reads as true, matching the 1 or 0 written by
                        // bind.
                        boolean isCharging = cursor.getInt(columnIndexOrThrow10) != 0;
                        boolean isMoving = cursor.getInt(columnIndexOrThrow11) != 0;
                        String activityType = cursor.getString(columnIndexOrThrow12);
                        double odometer = cursor.getDouble(columnIndexOrThrow13);
                        int retryCount = cursor.getInt(columnIndexOrThrow14);
                        long lastAttemptMs = cursor.getLong(columnIndexOrThrow15);
                        // A NULL sessionId comes back as null rather than an empty string.
                        String sessionId = cursor.isNull(columnIndexOrThrow16) ? null : cursor.getString(columnIndexOrThrow16);
                        if (cursor.isNull(columnIndexOrThrow17)) {
                            verticalAccuracy = null;
                        } else {
                            verticalAccuracy = Float.valueOf(cursor.getFloat(columnIndexOrThrow17));
                        }
                        Float speedAccuracy = cursor.isNull(columnIndexOrThrow18) ? null : Float.valueOf(cursor.getFloat(columnIndexOrThrow18));
                        Float bearingAccuracy = cursor.isNull(columnIndexOrThrow19) ? null : Float.valueOf(cursor.getFloat(columnIndexOrThrow19));
                        if (cursor.isNull(columnIndexOrThrow20)) {
                            provider = null;
                        } else {
                            provider = cursor.getString(columnIndexOrThrow20);
                        }
                        if (cursor.getInt(columnIndexOrThrow21) != 0) {
                            isMockLocation = true;
                        } else {
                            isMockLocation = false;
                        }
                        if (cursor.isNull(columnIndexOrThrow22)) {
                            satellitesUsed = null;
                        } else {
                            satellitesUsed = Integer.valueOf(cursor.getInt(columnIndexOrThrow22));
                        }
                        if (cursor.isNull(columnIndexOrThrow23)) {
                            satellitesInView = null;
                        } else {
                            satellitesInView = Integer.valueOf(cursor.getInt(columnIndexOrThrow23));
                        }
                        Float avgCn0 = cursor.isNull(columnIndexOrThrow24) ? null : Float.valueOf(cursor.getFloat(columnIndexOrThrow24));
                        String networkType = cursor.isNull(columnIndexOrThrow25) ? null : cursor.getString(columnIndexOrThrow25);
                        Float pressureHpa = cursor.isNull(columnIndexOrThrow26) ? null : Float.valueOf(cursor.getFloat(columnIndexOrThrow26));
                        if (cursor.isNull(columnIndexOrThrow27)) {
                            rowOwnerId = null;
                        } else {
                            rowOwnerId = cursor.getString(columnIndexOrThrow27);
                        }
                        // The arguments follow the column order of the table. GpsPoint's
                        // constructor takes them positionally, so two swapped same-typed fields
                        // would compile and still be wrong.
                        GpsPoint gpsPoint = new GpsPoint(id, timestamp, latitude, longitude, speed, accuracy, heading, altitude, batteryLevel, isCharging, isMoving, activityType, odometer, retryCount, lastAttemptMs, sessionId, verticalAccuracy, speedAccuracy, bearingAccuracy, provider, isMockLocation, satellitesUsed, satellitesInView, avgCn0, networkType, pressureHpa, rowOwnerId);
                        list.add(gpsPoint);
                    }
                    return list;
                } finally {
                    // The cursor is closed before the pooled query is released, on both the normal
                    // and the exception path.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Flow queueSize() {
        // The query has no arguments and is reused for every emission, so it cannot be released
        // after one read.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM gps_queue", 0);
        // Listing gps_queue as the observed table makes inserts, deletes and retry updates from
        // this class trigger a new count.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"gps_queue"}, new Callable<Integer>() {
            @Override
            public void finalize() {
                query.release();
            }

            @Override
            public Integer call() throws Exception {
                Integer count;
                Cursor cursor = DBUtil.query(LocationDao_Impl.this.__db, query, false);
                try {
                    // COUNT(*) returns one row even on an empty table, so the first row gives 0
                    // there. The fallback to 0 only covers a cursor with no rows.
                    if (cursor.moveToFirst()) {
                        count = Integer.valueOf(cursor.getInt(0));
                    } else {
                        count = 0;
                    }
                    return count;
                } finally {
                    cursor.close();
                }
            }
        });
    }
}
