package com.mivabex.reimu.utils

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class SqliteUtil {

    companion object {
        @Volatile
        private var instance: SqliteUtil? = null

        /**
         * Returns the instance built since the last close; until it is closed, later calls ignore
         * their context and databasePath. The check is repeated inside the lock so two racing
         * callers still create only one instance.
         */
        fun init(context: Context, databasePath: String): SqliteUtil {
            if (instance == null) {
                synchronized(SqliteUtil::class) {
                    if (instance == null)
                        instance = SqliteUtil(context, databasePath)
                }
            }
            return instance!!
        }
    }

    private lateinit var sqLiteDatabase: SQLiteDatabase

    private constructor()

    constructor(context: Context, databasePath: String) : this() {
        // Opens the file at databasePath, creating it if absent.
        sqLiteDatabase = context.openOrCreateDatabase(databasePath, Context.MODE_PRIVATE, null)
    }

    /**
     * Returns a cursor the caller must close; the SQL is run as given, with no bound arguments.
     */
    fun exec(sql: String): Cursor = sqLiteDatabase.rawQuery(sql, null)

    fun close() {
        // Safe to call repeatedly: a database already closed is left alone.
        if (!sqLiteDatabase.isOpen)
            return
        sqLiteDatabase.close()
        instance = null
    }

}
