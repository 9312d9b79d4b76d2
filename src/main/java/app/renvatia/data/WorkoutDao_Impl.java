/*
 * Stores and reads workout sessions and their location points in two SQLite tables through Room.
 * The constructor builds the insert adapters and shared update/delete statements once, and every
 * method reuses them. Each suspend method hands a Callable to CoroutinesRoom.execute and completes
 * the Continuation with what the Callable returns. Writes acquire a shared statement, bind it, run
 * it in a transaction and release it. Reads turn cursor rows into WorkoutSession or WorkoutPoint
 * objects, and sessions returns a Flow that re-runs its query when workout_sessions changes.
 */
package app.renvatia.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.RoomDatabaseKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WorkoutDao_Impl implements WorkoutDao {
  // The database that every adapter, shared statement, query and transaction in this class runs
  // against.
  private final RoomDatabase __db;

  // Writes a whole WorkoutSession row. Because its SQL uses INSERT OR IGNORE, a row that breaks a
  // uniqueness constraint is skipped without an error.
  private final EntityInsertionAdapter<WorkoutSession> __insertionAdapterOfWorkoutSession;

  // Writes one WorkoutPoint row. Its SQL uses INSERT OR ABORT, so a constraint failure throws
  // instead of being skipped.
  private final EntityInsertionAdapter<WorkoutPoint> __insertionAdapterOfWorkoutPoint;

  // Each SharedSQLiteStatement below compiles its SQL once and hands it out through acquire. Every
  // acquire must be matched by a release on the same object, or that statement cannot be reused.
  private final SharedSQLiteStatement __preparedStmtOfUpdateAggregates;

  private final SharedSQLiteStatement __preparedStmtOfFinalizeSession;

  private final SharedSQLiteStatement __preparedStmtOfClaimLegacy;

  // Finds points through a subquery on sessions whose ownerId is NULL. It must run before the
  // statement below that deletes those sessions, because once the sessions are gone the subquery
  // matches nothing and their points stay behind.
  private final SharedSQLiteStatement __preparedStmtOfDropLegacyPoints;

  private final SharedSQLiteStatement __preparedStmtOfDropLegacySessions;

  private final SharedSQLiteStatement __preparedStmtOfDeletePoints;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSessionRow;

  public WorkoutDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWorkoutSession = new EntityInsertionAdapter<WorkoutSession>(__db) {
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkoutSession entity) {
        // Positions 1 to 11 must follow the column order in createQuery below. Moving a column in
        // one place without the other stores values in the wrong columns.
        statement.bindString(1, entity.getSessionId());
        statement.bindString(2, entity.getType());
        statement.bindLong(3, entity.getStartMs());
        // A null endMs is stored as SQL NULL. finalizeSession is the method here that later sets
        // endMs together with durationSec.
        if (entity.getEndMs() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getEndMs());
        }
        statement.bindDouble(5, entity.getDistanceMeters());
        statement.bindLong(6, entity.getDurationSec());
        statement.bindDouble(7, entity.getMaxSpeedKmh());
        statement.bindLong(8, entity.getPointCount());
        statement.bindDouble(9, entity.getElevationGainM());
        statement.bindDouble(10, entity.getElevationLossM());
        // Rows stored with a NULL ownerId are the ones claimLegacy, dropLegacyPoints and
        // dropLegacySessions act on. sessions(ownerId) never returns them, because "ownerId = ?"
        // is never true for NULL.
        if (entity.getOwnerId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getOwnerId());
        }
      }

      @Override
      @NonNull
      public String createQuery() {
        // Re-inserting a session whose row already exists leaves the stored row, including its
        // aggregates, unchanged, as long as that clash hits a uniqueness constraint.
        return "INSERT OR IGNORE INTO `workout_sessions` (`sessionId`,`type`,`startMs`,`endMs`,`distanceMeters`,`durationSec`,`maxSpeedKmh`,`pointCount`,`elevationGainM`,`elevationLossM`,`ownerId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__insertionAdapterOfWorkoutPoint = new EntityInsertionAdapter<WorkoutPoint>(__db) {
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkoutPoint entity) {
        // An id of 0 reaches SQL as NULL through nullif(?, 0) in the query below. A new point
        // built with id 0 is therefore not stored under key 0.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getSessionId());
        statement.bindDouble(3, entity.getLat());
        statement.bindDouble(4, entity.getLng());
        statement.bindDouble(5, entity.getSpeedKmh());
        statement.bindDouble(6, entity.getAccuracy());
        // A missing altitude is stored as SQL NULL and read back as a null Double in pointsOf.
        if (entity.getAltitude() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getAltitude());
        }
        statement.bindLong(8, entity.getTimeMs());
      }

      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR ABORT INTO `workout_points` (`id`,`sessionId`,`lat`,`lng`,`speedKmh`,`accuracy`,`altitude`,`timeMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }
    };
    this.__preparedStmtOfUpdateAggregates = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Overwrites all five aggregate columns at once. sessionId is the sixth and last
        // placeholder. A sessionId with no row updates nothing and raises no error.
        final String _query = "UPDATE workout_sessions\n"
                + "              SET distanceMeters = ?, maxSpeedKmh = ?, pointCount = ?,\n"
                + "                  elevationGainM = ?, elevationLossM = ?\n"
                + "              WHERE sessionId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfFinalizeSession = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes the end time and the duration together, as supplied by the caller. Nothing here
        // derives durationSec from startMs and endMs.
        final String _query = "UPDATE workout_sessions SET endMs = ?, durationSec = ? WHERE sessionId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClaimLegacy = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches every ownerless row, not one session, so a single call hands all of them to one
        // owner.
        final String _query = "UPDATE workout_sessions SET ownerId = ? WHERE ownerId IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfDropLegacyPoints = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM workout_points WHERE sessionId IN (SELECT sessionId FROM workout_sessions WHERE ownerId IS NULL)";
        return _query;
      }
    };
    this.__preparedStmtOfDropLegacySessions = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM workout_sessions WHERE ownerId IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePoints = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM workout_points WHERE sessionId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSessionRow = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM workout_sessions WHERE sessionId = ?";
        return _query;
      }
    };
  }

  // Returns an empty list, so no type converters are needed. Every column maps directly to a
  // number or a string.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Runs the ignoring insert inside a transaction. An existing session makes the call finish
  // normally without writing anything.
  @Override
  public Object insertSession(final WorkoutSession session,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfWorkoutSession.insert(session);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Completes with the row id that insertAndReturnId reports for the new point. For a point passed
  // with id 0, that is the key SQLite chose. A constraint failure throws instead, because of OR
  // ABORT.
  @Override
  public Object insertPoint(final WorkoutPoint point,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfWorkoutPoint.insertAndReturnId(point);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Binds the arguments before opening the transaction, and releases the statement in the outer
  // finally, so it is returned even when execution throws. For example, ("s1", 5230.0, 18.5f, 412,
  // 34f, 30f) sets distance 5230.0, max speed 18.5, 412 points, gain 34 and loss 30 on the row
  // whose sessionId is "s1". The float arguments are widened to double when bound.
  @Override
  public Object updateAggregates(final String sessionId, final double distanceMeters,
      final float maxSpeedKmh, final int pointCount, final float elevationGainM,
      final float elevationLossM, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The acquired statement still holds the arguments from its last use until they are bound
        // again here. Every placeholder must be rebound on each call.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAggregates.acquire();
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, distanceMeters);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, maxSpeedKmh);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, pointCount);
        _argIndex = 4;
        _stmt.bindDouble(_argIndex, elevationGainM);
        _argIndex = 5;
        _stmt.bindDouble(_argIndex, elevationLossM);
        _argIndex = 6;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            // The count of changed rows is discarded, so the caller cannot tell an unknown
            // sessionId from a successful update.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateAggregates.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets endMs and durationSec on one session with a single UPDATE. As with updateAggregates, an
  // unknown sessionId changes nothing and completes normally.
  @Override
  public Object finalizeSession(final String sessionId, final long endMs, final long durationSec,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfFinalizeSession.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, endMs);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, durationSec);
        _argIndex = 3;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfFinalizeSession.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteSession(final String sessionId, final Continuation<? super Unit> $completion) {
    // Runs WorkoutDao's default deleteSession body, passing this instance, through
    // TuplesKt.withTransaction on __db. The steps that body takes are defined on the interface,
    // not in this class.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> WorkoutDao.DefaultImpls.deleteSession(WorkoutDao_Impl.this, sessionId, __cont), $completion);
  }

  // Completes with every point of one session, oldest timeMs first, or with an empty list when the
  // session has none. The query is bound before execute, and the CancellationSignal is passed
  // along so Room can cancel the running query with the coroutine.
  @Override
  public Object pointsOf(final String sessionId,
      final Continuation<? super List<WorkoutPoint>> $completion) {
    final String _sql = "SELECT * FROM workout_points WHERE sessionId = ? ORDER BY timeMs ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sessionId);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WorkoutPoint>>() {
      @Override
      @NonNull
      public List<WorkoutPoint> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfSpeedKmh = CursorUtil.getColumnIndexOrThrow(_cursor, "speedKmh");
          final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
          final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
          final int _cursorIndexOfTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMs");
          // Sizes the list to the row count up front. The loop then adds exactly one WorkoutPoint
          // per row.
          final List<WorkoutPoint> _result = new ArrayList<WorkoutPoint>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WorkoutPoint _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            final double _tmpLng;
            _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            final float _tmpSpeedKmh;
            _tmpSpeedKmh = _cursor.getFloat(_cursorIndexOfSpeedKmh);
            final float _tmpAccuracy;
            _tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
            final Double _tmpAltitude;
            // Checks isNull before reading, because reading a NULL column as a double would give
            // 0.0 and lose the difference between "no altitude" and zero.
            if (_cursor.isNull(_cursorIndexOfAltitude)) {
              _tmpAltitude = null;
            } else {
              _tmpAltitude = _cursor.getDouble(_cursorIndexOfAltitude);
            }
            final long _tmpTimeMs;
            _tmpTimeMs = _cursor.getLong(_cursorIndexOfTimeMs);
            _item = new WorkoutPoint(_tmpId,_tmpSessionId,_tmpLat,_tmpLng,_tmpSpeedKmh,_tmpAccuracy,_tmpAltitude,_tmpTimeMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The query object is released only after the cursor is closed. This happens on success
          // and on failure alike, so each call returns its statement exactly once.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the owner's sessions, newest startMs first, and emits again each time workout_sessions
  // changes. Updates from updateAggregates, finalizeSession and claimLegacy re-trigger it.
  // Inserting a point alone does not, since workout_points is not in the observed table list.
  @Override
  public Flow<List<WorkoutSession>> sessions(final String ownerId) {
    // The single query is bound once and reused for every re-run of the Flow. It is therefore not
    // released inside call, unlike the one-shot reads.
    final String _sql = "SELECT * FROM workout_sessions WHERE ownerId = ? ORDER BY startMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"workout_sessions"}, new Callable<List<WorkoutSession>>() {
      @Override
      @NonNull
      public List<WorkoutSession> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfStartMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startMs");
          final int _cursorIndexOfEndMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endMs");
          final int _cursorIndexOfDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceMeters");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfMaxSpeedKmh = CursorUtil.getColumnIndexOrThrow(_cursor, "maxSpeedKmh");
          final int _cursorIndexOfPointCount = CursorUtil.getColumnIndexOrThrow(_cursor, "pointCount");
          final int _cursorIndexOfElevationGainM = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationGainM");
          final int _cursorIndexOfElevationLossM = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationLossM");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final List<WorkoutSession> _result = new ArrayList<WorkoutSession>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WorkoutSession _item;
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final long _tmpStartMs;
            _tmpStartMs = _cursor.getLong(_cursorIndexOfStartMs);
            final Long _tmpEndMs;
            // An unfinished session keeps endMs as null here instead of reading the NULL column as
            // 0.
            if (_cursor.isNull(_cursorIndexOfEndMs)) {
              _tmpEndMs = null;
            } else {
              _tmpEndMs = _cursor.getLong(_cursorIndexOfEndMs);
            }
            final double _tmpDistanceMeters;
            _tmpDistanceMeters = _cursor.getDouble(_cursorIndexOfDistanceMeters);
            final long _tmpDurationSec;
            _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            final float _tmpMaxSpeedKmh;
            _tmpMaxSpeedKmh = _cursor.getFloat(_cursorIndexOfMaxSpeedKmh);
            final int _tmpPointCount;
            _tmpPointCount = _cursor.getInt(_cursorIndexOfPointCount);
            final float _tmpElevationGainM;
            _tmpElevationGainM = _cursor.getFloat(_cursorIndexOfElevationGainM);
            final float _tmpElevationLossM;
            _tmpElevationLossM = _cursor.getFloat(_cursorIndexOfElevationLossM);
            final String _tmpOwnerId;
            if (_cursor.isNull(_cursorIndexOfOwnerId)) {
              _tmpOwnerId = null;
            } else {
              _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
            }
            _item = new WorkoutSession(_tmpSessionId,_tmpType,_tmpStartMs,_tmpEndMs,_tmpDistanceMeters,_tmpDurationSec,_tmpMaxSpeedKmh,_tmpPointCount,_tmpElevationGainM,_tmpElevationLossM,_tmpOwnerId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The shared query stays alive for the next
          // emission.
          _cursor.close();
        }
      }

      // Releases the bound query only when this Callable is finalized, since every emission of the
      // Flow reuses it.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Completes with the session whose sessionId matches, or with null when no row matches. Only the
  // first row is read through moveToFirst.
  @Override
  public Object session(final String sessionId,
      final Continuation<? super WorkoutSession> $completion) {
    final String _sql = "SELECT * FROM workout_sessions WHERE sessionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sessionId);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WorkoutSession>() {
      @Override
      @Nullable
      public WorkoutSession call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfStartMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startMs");
          final int _cursorIndexOfEndMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endMs");
          final int _cursorIndexOfDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceMeters");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfMaxSpeedKmh = CursorUtil.getColumnIndexOrThrow(_cursor, "maxSpeedKmh");
          final int _cursorIndexOfPointCount = CursorUtil.getColumnIndexOrThrow(_cursor, "pointCount");
          final int _cursorIndexOfElevationGainM = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationGainM");
          final int _cursorIndexOfElevationLossM = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationLossM");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final WorkoutSession _result;
          if (_cursor.moveToFirst()) {
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final long _tmpStartMs;
            _tmpStartMs = _cursor.getLong(_cursorIndexOfStartMs);
            final Long _tmpEndMs;
            if (_cursor.isNull(_cursorIndexOfEndMs)) {
              _tmpEndMs = null;
            } else {
              _tmpEndMs = _cursor.getLong(_cursorIndexOfEndMs);
            }
            final double _tmpDistanceMeters;
            _tmpDistanceMeters = _cursor.getDouble(_cursorIndexOfDistanceMeters);
            final long _tmpDurationSec;
            _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            final float _tmpMaxSpeedKmh;
            _tmpMaxSpeedKmh = _cursor.getFloat(_cursorIndexOfMaxSpeedKmh);
            final int _tmpPointCount;
            _tmpPointCount = _cursor.getInt(_cursorIndexOfPointCount);
            final float _tmpElevationGainM;
            _tmpElevationGainM = _cursor.getFloat(_cursorIndexOfElevationGainM);
            final float _tmpElevationLossM;
            _tmpElevationLossM = _cursor.getFloat(_cursorIndexOfElevationLossM);
            final String _tmpOwnerId;
            if (_cursor.isNull(_cursorIndexOfOwnerId)) {
              _tmpOwnerId = null;
            } else {
              _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
            }
            _result = new WorkoutSession(_tmpSessionId,_tmpType,_tmpStartMs,_tmpEndMs,_tmpDistanceMeters,_tmpDurationSec,_tmpMaxSpeedKmh,_tmpPointCount,_tmpElevationGainM,_tmpElevationLossM,_tmpOwnerId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Assigns every session that has no owner to the given owner in one UPDATE. Points need no
  // change because they link to sessions by sessionId. A second call finds no NULL owners and
  // changes nothing.
  @Override
  public Object claimLegacy(final String owner, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClaimLegacy.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, owner);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClaimLegacy.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object dropLegacy(final Continuation<? super Unit> $completion) {
    // Runs WorkoutDao's default dropLegacy body through RoomDatabaseKt.withTransaction on __db, in the
    // same way deleteSession does above.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> WorkoutDao.DefaultImpls.dropLegacy(WorkoutDao_Impl.this, __cont), $completion);
  }

  // Deletes every point of one session but leaves the session row in place. An unknown sessionId
  // deletes nothing.
  @Override
  public Object deletePoints(final String sessionId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePoints.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeletePoints.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes only the session row. Its points remain in workout_points unless deletePoints is also
  // called for the same sessionId.
  @Override
  public Object deleteSessionRow(final String sessionId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSessionRow.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteSessionRow.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the points of ownerless sessions. Its statement takes no arguments, so nothing is
  // bound before execution. Call it before dropLegacySessions, or those points can no longer be
  // found through the subquery.
  @Override
  public Object dropLegacyPoints(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDropLegacyPoints.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDropLegacyPoints.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every session whose ownerId is NULL. Run after dropLegacyPoints so the points of those
  // sessions have already been removed.
  @Override
  public Object dropLegacySessions(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDropLegacySessions.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDropLegacySessions.release(_stmt);
        }
      }
    }, $completion);
  }
}
