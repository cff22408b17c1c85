package com.drarivel.chat.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/** Database schema that is managed by greenDAO (ORM). */
public class ChatDatabaseSchema extends j.a.a.b_2 {
	
	public static abstract class CreateOpenHelper extends j.a.a.h.b_2 {
		
		public CreateOpenHelper(Context context, String name) {
			// Version 7 here must stay equal to the version passed in the ChatDatabaseSchema
			// constructor.
			super(context, name, 7);
		}
		
		@Override
		public void a(j.a.a.h.a db) {
			Log.i("greenDAO", "Creating tables for schema version 7");
			// ifNotExists is false, so this fails if either table already exists.
			createAllTables(db, false);
		}
	}
	
	public static class UpgradeOpenHelper extends CreateOpenHelper {
		
		public UpgradeOpenHelper(Context context, String name) {
			super(context, name);
		}
		
		@Override
		public void a(j.a.a.h.a db, int oldVersion, int newVersion) {
			// This discards every stored message and cached user. Nothing is migrated, and the
			// tables are recreated empty.
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			// true adds IF EXISTS, so a missing table does not make the drop fail.
			dropAllTables(db, true);
			a(db);
		}
	}
	
	public ChatDatabaseSchema(SQLiteDatabase db) {
		this(new j.a.a.h.d_2(db));
	}
	
	public ChatDatabaseSchema(j.a.a.h.a db) {
		super(db, 7);
		
		a(RongUserBeanDao.class);
		a(MessageBeanDao.class);
	}
	
	public DaoSession newSession() {
		return new DaoSession(a_4, j.a.a.i.d_2.Session,b);
	}
	
	/** Creates underlying database table using DAOs. */
	public static void createAllTables(j.a.a.h.a db, boolean ifNotExists) {
		RongUserBeanDao.createTable(db, ifNotExists);
		MessageBeanDao.createTable(db, ifNotExists);
	}
	
	/** Drops underlying database table using DAOs. */
	public static void dropAllTables(j.a.a.h.a db, boolean ifExists) {
		RongUserBeanDao.dropTable(db, ifExists);
		MessageBeanDao.dropTable(db, ifExists);
	}
}
