package com.mivabex.reimu.repo.local.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mivabex.reimu.repo.local.entity.AppSettingEntity;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data-access implementation for the single settings row in `setting_info`. Every write runs
 * in its own transaction. Reads and writes return through a coroutine continuation.
 */
@SuppressWarnings("unchecked")
public final class SettingDao_Impl implements SettingDao {
  private final RoomDatabase __db;

  private final EntityDeletionOrUpdateAdapter<AppSettingEntity> __updateAdapterOfAppSettingEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUserInfo;

  private final SharedSQLiteStatement __preparedStmtOfResetPassword;

  private final SharedSQLiteStatement __preparedStmtOfInit;

  /**
   * Statements are built once per database instance and reused. A shared statement is acquired
   * before each call and released in a `finally`, so the next caller can take it.
   */
  public SettingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Updates a whole row, matched by primary key. Each column is overwritten, so any null field
    // in the entity clears that column.
    this.__updateAdapterOfAppSettingEntity = new EntityDeletionOrUpdateAdapter<AppSettingEntity>(__db) {
      @Override
      public String createQuery() {
        // `UPDATE OR ABORT` rolls back this statement on a constraint conflict and raises an error
        // instead of skipping the row. Parameter 14 is the `WHERE` key.
        return "UPDATE OR ABORT `setting_info` SET `_id` = ?,`name` = ?,`email` = ?,`subscribe_comment` = ?,`subscribe_blog` = ?,`use_tail` = ?,`tail` = ?,`old_driver` = ?,`use_password` = ?,`password` = ?,`use_proxy` = ?,`use_paging` = ?,`use_finger` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSettingEntity value) {
        // Binding order must match the `SET` list in `createQuery`. `_id` is bound twice: once at
        // position 1 for `SET`, and again at 14 for `WHERE`.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmail());
        }
        if (value.getSubscribeComment() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSubscribeComment());
        }
        if (value.getSubscribeBlog() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSubscribeBlog());
        }
        if (value.getUseTail() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUseTail());
        }
        if (value.getTail() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTail());
        }
        if (value.getOldDriver() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getOldDriver());
        }
        if (value.getUsePassword() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUsePassword());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPassword());
        }
        if (value.getUseProxy() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUseProxy());
        }
        if (value.getUsePaging() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUsePaging());
        }
        if (value.getUseFinger() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUseFinger());
        }
        // The same id is used as the match key, so the row keeps its primary key. An id with no
        // existing row updates nothing.
        stmt.bindLong(14, value.getId());
      }
    };
    this.__preparedStmtOfUpdateUserInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The row with `_id` 1 is fixed as the settings row. This statement leaves every other
        // column untouched.
        final String _query = "update setting_info set name=?,email=?,subscribe_comment=?,subscribe_blog=? where _id=1";
        return _query;
      }
    };
    this.__preparedStmtOfResetPassword = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no `WHERE` clause, so this writes the password into every row of the table.
        final String _query = "update setting_info set password=?";
        return _query;
      }
    };
    this.__preparedStmtOfInit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Every column starts as an empty string rather than NULL. `_id` is omitted so the
        // database assigns it. `OR IGNORE` makes repeated calls a no-op when a conflicting row
        // already exists.
        final String _query = "insert or ignore into setting_info(name,email,subscribe_comment,subscribe_blog,use_tail,tail,old_driver,use_password,password,use_proxy,use_paging,use_finger)VALUES('','','','','','','','','','','','')";
        return _query;
      }
    };
  }

  @Override
  public Object updateSetting(final AppSettingEntity entity,
      Continuation<? super Unit> continuation) {
    // The second argument `true` marks this as a transactional write. It runs off the caller's
    // thread and resumes the continuation with `Unit`.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // `setTransactionSuccessful` runs only when `handle` returns normally. Any exception
        // reaches `endTransaction` unmarked, and the update is rolled back.
        __db.beginTransaction();
        try {
          __updateAdapterOfAppSettingEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateUserInfo(final String name, final String email,
      final String subscribeComment, final String subscribeBlog,
      Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Arguments are bound before the transaction opens. A null argument stores SQL NULL, not
        // an empty string.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserInfo.acquire();
        int _argIndex = 1;
        if (name == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, name);
        }
        _argIndex = 2;
        if (email == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, email);
        }
        _argIndex = 3;
        if (subscribeComment == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, subscribeComment);
        }
        _argIndex = 4;
        if (subscribeBlog == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, subscribeBlog);
        }
        // If execution throws, the transaction ends without being marked successful and is rolled
        // back. The statement is released either way.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateUserInfo.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object resetPassword(final String newPassword, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // A null `newPassword` writes SQL NULL into every row's password column.
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetPassword.acquire();
        int _argIndex = 1;
        if (newPassword == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, newPassword);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfResetPassword.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object init(Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfInit.acquire();
        __db.beginTransaction();
        try {
          // Under `OR IGNORE` the insert returns -1 when it is skipped. That result is discarded,
          // so callers cannot tell a fresh insert from an ignored one.
          _stmt.executeInsert();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfInit.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getSettingInfo(Continuation<? super AppSettingEntity> continuation) {
    // This reads only the row with `_id` 1, the same row that `updateUserInfo` targets.
    final String _sql = "select * from setting_info where _id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The `false` flag means this read does not open a transaction.
    return CoroutinesRoom.execute(__db, false, new Callable<AppSettingEntity>() {
      @Override
      public AppSettingEntity call() throws Exception {
        // Column indexes are resolved by name, so a renamed or missing column throws here before
        // any row is read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfSubscribeComment = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribe_comment");
          final int _cursorIndexOfSubscribeBlog = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribe_blog");
          final int _cursorIndexOfUseTail = CursorUtil.getColumnIndexOrThrow(_cursor, "use_tail");
          final int _cursorIndexOfTail = CursorUtil.getColumnIndexOrThrow(_cursor, "tail");
          final int _cursorIndexOfOldDriver = CursorUtil.getColumnIndexOrThrow(_cursor, "old_driver");
          final int _cursorIndexOfUsePassword = CursorUtil.getColumnIndexOrThrow(_cursor, "use_password");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfUseProxy = CursorUtil.getColumnIndexOrThrow(_cursor, "use_proxy");
          final int _cursorIndexOfUsePaging = CursorUtil.getColumnIndexOrThrow(_cursor, "use_paging");
          final int _cursorIndexOfUseFinger = CursorUtil.getColumnIndexOrThrow(_cursor, "use_finger");
          final AppSettingEntity _result;
          // Only the first row is mapped. With no settings row, the continuation resumes with
          // null, so `init` is expected to run first.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            final String _tmpSubscribeComment;
            _tmpSubscribeComment = _cursor.getString(_cursorIndexOfSubscribeComment);
            final String _tmpSubscribeBlog;
            _tmpSubscribeBlog = _cursor.getString(_cursorIndexOfSubscribeBlog);
            final String _tmpUseTail;
            _tmpUseTail = _cursor.getString(_cursorIndexOfUseTail);
            final String _tmpTail;
            _tmpTail = _cursor.getString(_cursorIndexOfTail);
            final String _tmpOldDriver;
            _tmpOldDriver = _cursor.getString(_cursorIndexOfOldDriver);
            final String _tmpUsePassword;
            _tmpUsePassword = _cursor.getString(_cursorIndexOfUsePassword);
            final String _tmpPassword;
            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            final String _tmpUseProxy;
            _tmpUseProxy = _cursor.getString(_cursorIndexOfUseProxy);
            final String _tmpUsePaging;
            _tmpUsePaging = _cursor.getString(_cursorIndexOfUsePaging);
            final String _tmpUseFinger;
            _tmpUseFinger = _cursor.getString(_cursorIndexOfUseFinger);
            _result = new AppSettingEntity(_tmpId,_tmpName,_tmpEmail,_tmpSubscribeComment,_tmpSubscribeBlog,_tmpUseTail,_tmpTail,_tmpOldDriver,_tmpUsePassword,_tmpPassword,_tmpUseProxy,_tmpUsePaging,_tmpUseFinger);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor and the pooled query are released even if mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}
