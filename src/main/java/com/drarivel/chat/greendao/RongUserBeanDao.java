/*
 * Maps RongUserBean objects to rows of the RONG_USER_BEAN table for greenDAO. Column positions 0
 * to 4 are shared by Properties, the CREATE TABLE text, the bind steps (position plus one) and the
 * cursor reads (offset plus position), so all four must change together. Null strings are stored
 * as SQL NULL and read back as null, and the row id from an insert is written back into the bean.
 */
package com.drarivel.chat.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "RONG_USER_BEAN".
 */
public class RongUserBeanDao extends AbstractDao<RongUserBean, Long> {

    public static final String TABLENAME = "RONG_USER_BEAN";

    /**
     * Properties of entity RongUserBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The property names carry an r prefix, but the column names are the bean's plain ones, so
         * a query on RUserId filters the userId column.
         */
        public final static Property RUserId = new Property(1, String.class, "rUserId", false, "userId");
        public final static Property RUserName = new Property(2, String.class, "rUserName", false, "userName");
        public final static Property RUserIcon = new Property(3, String.class, "rUserIcon", false, "userIcon");
        public final static Property RTimeMills = new Property(4, long.class, "rTimeMills", false, "timeMills");
    }


    public RongUserBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // userId has no UNIQUE constraint, so several rows may share one userId; only timeMills is
        // NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"RONG_USER_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"userId\" TEXT," + // 1: rUserId
                "\"userName\" TEXT," + // 2: rUserName
                "\"userIcon\" TEXT," + // 3: rUserIcon
                "\"timeMills\" INTEGER NOT NULL );"); // 4: rTimeMills
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RONG_USER_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RongUserBean entity) {
        // Clearing first makes each skipped null string bind as NULL instead of a value left over
        // from an earlier entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves _id to AUTOINCREMENT on insert; a set id is bound as is.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String rUserId = entity.getUserId();
        if (rUserId != null) {
            stmt.bindString(2, rUserId);
        }

        String rUserName = entity.getUserName();
        if (rUserName != null) {
            stmt.bindString(3, rUserName);
        }

        String rUserIcon = entity.getUserIcon();
        if (rUserIcon != null) {
            stmt.bindString(4, rUserIcon);
        }
        // Always bound, since the column is NOT NULL and the field is a primitive.
        stmt.bindLong(5, entity.getTimeMills());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RongUserBean entity) {
        // Same bindings as the overload above, for greenDAO's DatabaseStatement; keep the two
        // identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String rUserId = entity.getUserId();
        if (rUserId != null) {
            stmt.bindString(2, rUserId);
        }

        String rUserName = entity.getUserName();
        if (rUserName != null) {
            stmt.bindString(3, rUserName);
        }

        String rUserIcon = entity.getUserIcon();
        if (rUserIcon != null) {
            stmt.bindString(4, rUserIcon);
        }
        stmt.bindLong(5, entity.getTimeMills());
    }

    @Override
    public Long getKey(RongUserBean entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public RongUserBean readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so position 4, timeMills, is
        // read at offset plus 4.
        RongUserBean entity = new RongUserBean(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // rUserId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // rUserName
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // rUserIcon
                cursor.getLong(offset + 4) // rTimeMills
        );
        return entity;
    }

    @Override
    protected final Long updateKeyAfterInsert(RongUserBean entity, long rowId) {
        // Stores the new row id in the bean; after this, hasKey is true and update can find the
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only column 0, the key, without building a bean.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public void readEntity(Cursor cursor, RongUserBean entity, int offset) {
        // Refills an existing bean in place, with the same rules as the constructor-based
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTimeMills(cursor.getLong(offset + 4));
    }

    @Override
    public boolean hasKey(RongUserBean entity) {
        // False for a bean that was never inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets update run on these rows; RongUserRepository relies on this to refresh a cached
        // user.
        return true;
    }


}
