/*
 * Opens the chat database file once and keeps one shared session; init must run before getSession,
 * which otherwise returns null.
 */
package com.drarivel.chat.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库管理类
 */
public class DbManager {

    private static DaoSession session;

    private static ChatDatabaseSchema master;

    public static DaoSession getSession() {
        return session;
    }

    public static void init(Context context) {
        SQLiteOpenHelper helper = new ChatDatabaseSchema.UpgradeOpenHelper(context, "meet.db");
        // Opening it writable runs onCreate or onUpgrade first when needed.
        master = new ChatDatabaseSchema(helper.getWritableDatabase());
        session = master.newSession();
    }
}
