/*
 * Defines version 7 of the local chat database and the helpers that open it. A new file gets both
 * tables created, while a file at a lower stored version loses every row, because upgrade drops
 * all tables and rebuilds them empty. The constructor registers each DAO class so that newSession
 * can pass their configs to a DaoSession.
 */
package com.drarivel.chat.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** Database schema that is managed by greenDAO (ORM). */
public class ChatDatabaseSchema extends AbstractDaoMaster {
	
	public static abstract class CreateOpenHelper extends DatabaseOpenHelper {
		
		public CreateOpenHelper(Context context, String name) {
			// The 7 is the version stored in the file; raising it makes the helper run onUpgrade
			// on existing files at a lower version.
			super(context, name, 7);
		}
		
		@Override
		public void onCreate(Database db) {
			Log.i("greenDAO", "Creating tables for schema version 7");
			// false: the file is new, so CREATE TABLE runs without IF NOT EXISTS.
			createAllTables(db, false);
		}
	}
	
	public static class UpgradeOpenHelper extends CreateOpenHelper {
		
		public UpgradeOpenHelper(Context context, String name) {
			super(context, name);
		}
		
		@Override
		public void onUpgrade(Database db, int oldVersion, int newVersion) {
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			// IF EXISTS keeps the drop from failing when a table is missing.
			dropAllTables(db, true);
			onCreate(db);
		}
	}
	
	public ChatDatabaseSchema(SQLiteDatabase db) {
		this(new StandardDatabase(db));
	}
	
	public ChatDatabaseSchema(Database db) {
		super(db, 7);
		
		registerDaoClass(RongUserBeanDao.class);
		registerDaoClass(MessageBeanDao.class);
	}
	
	public DaoSession newSession() {
		return new DaoSession(db, IdentityScopeType.Session,daoConfigMap);
	}
	
	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}
	
	/** Creates underlying database table using DAOs. */
	public static void createAllTables(Database db, boolean ifNotExists) {
		RongUserBeanDao.createTable(db, ifNotExists);
		MessageBeanDao.createTable(db, ifNotExists);
	}
	
	/** Drops underlying database table using DAOs. */
	public static void dropAllTables(Database db, boolean ifExists) {
		RongUserBeanDao.dropTable(db, ifExists);
		MessageBeanDao.dropTable(db, ifExists);
	}
}
