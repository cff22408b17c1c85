/*
 * Maps MessageBean objects to rows of the MESSAGE_BEAN table for greenDAO. Columns hold fixed
 * positions 0 to 8, shared by Properties, the CREATE TABLE text, the bind steps (position plus
 * one) and the cursor reads (offset plus position), so adding or moving a column means changing
 * all four together. Booleans are stored as 0 or 1 and read back as true for any nonzero value,
 * and null strings are stored as SQL NULL and read back as null. The row id from an insert is
 * written back into the entity.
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
 * DAO for table "MESSAGE_BEAN".
 */
public class MessageBeanDao extends AbstractDao<MessageBean, Long> {

    public static final String TABLENAME = "MESSAGE_BEAN";

    /**
     * Properties of entity MessageBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fourth argument marks the primary key; the last one is the column name that queries
         * use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TargetId = new Property(1, String.class, "targetId", false, "targetId");
        public final static Property MsgType = new Property(2, String.class, "msgType", false, "msgType");
        public final static Property IsTop = new Property(3, boolean.class, "isTop", false, "isTop");
        public final static Property IsRead = new Property(4, boolean.class, "isRead", false, "isRead");
        public final static Property ReceivedTime = new Property(5, long.class, "receivedTime", false, "receivedTime");
        public final static Property SentTime = new Property(6, long.class, "sentTime", false, "sentTime");
        public final static Property IsSend = new Property(7, boolean.class, "isSend", false, "isSend");
        public final static Property MessageJson = new Property(8, String.class, "messageJson", false, "messageJson");
    }


    public MessageBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only _id and the three text columns accept NULL; the boolean and time columns are NOT
        // NULL, which matches their primitive types in MessageBean.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"targetId\" TEXT," + // 1: targetId
                "\"msgType\" TEXT," + // 2: msgType
                "\"isTop\" INTEGER NOT NULL ," + // 3: isTop
                "\"isRead\" INTEGER NOT NULL ," + // 4: isRead
                "\"receivedTime\" INTEGER NOT NULL ," + // 5: receivedTime
                "\"sentTime\" INTEGER NOT NULL ," + // 6: sentTime
                "\"isSend\" INTEGER NOT NULL ," + // 7: isSend
                "\"messageJson\" TEXT);"); // 8: messageJson
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS the statement fails when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageBean entity) {
        // Clearing first turns every parameter skipped below into NULL, so a reused statement
        // never keeps a value from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id binds as NULL, so AUTOINCREMENT assigns a new _id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String targetId = entity.getTargetId();
        if (targetId != null) {
            stmt.bindString(2, targetId);
        }

        String msgType = entity.getMsgType();
        if (msgType != null) {
            stmt.bindString(3, msgType);
        }
        // true binds 1 and false binds 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(4, entity.isTop() ? 1L : 0L);
        stmt.bindLong(5, entity.isRead() ? 1L : 0L);
        stmt.bindLong(6, entity.getReceivedTime());
        stmt.bindLong(7, entity.getSentTime());
        stmt.bindLong(8, entity.isSend() ? 1L : 0L);

        String messageJson = entity.getMessageJson();
        if (messageJson != null) {
            stmt.bindString(9, messageJson);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageBean entity) {
        // Same bindings as the SQLiteStatement overload, for greenDAO's DatabaseStatement wrapper;
        // the two must stay in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String targetId = entity.getTargetId();
        if (targetId != null) {
            stmt.bindString(2, targetId);
        }

        String msgType = entity.getMsgType();
        if (msgType != null) {
            stmt.bindString(3, msgType);
        }
        stmt.bindLong(4, entity.isTop() ? 1L : 0L);
        stmt.bindLong(5, entity.isRead() ? 1L : 0L);
        stmt.bindLong(6, entity.getReceivedTime());
        stmt.bindLong(7, entity.getSentTime());
        stmt.bindLong(8, entity.isSend() ? 1L : 0L);

        String messageJson = entity.getMessageJson();
        if (messageJson != null) {
            stmt.bindString(9, messageJson);
        }
    }

    @Override
    public Long getKey(MessageBean entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public MessageBean readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, 0 for a plain query on this
        // table; the column at position 5 is read at offset plus 5.
        MessageBean entity = new MessageBean(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // targetId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // msgType
                cursor.getShort(offset + 3) != 0, // isTop
                cursor.getShort(offset + 4) != 0, // isRead
                cursor.getLong(offset + 5), // receivedTime
                cursor.getLong(offset + 6), // sentTime
                cursor.getShort(offset + 7) != 0, // isSend
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // messageJson
        );
        return entity;
    }

    @Override
    protected final Long updateKeyAfterInsert(MessageBean entity, long rowId) {
        // Called after insert with the database row id, so the caller's object carries its new
        // key; for example, the first insert into a new table gives id 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only column 0, the key, without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public void readEntity(Cursor cursor, MessageBean entity, int offset) {
        // Fills an existing object in place, with the same null and boolean rules as the
        // constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTargetId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMsgType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTop(cursor.getShort(offset + 3) != 0);
        entity.setRead(cursor.getShort(offset + 4) != 0);
        entity.setReceivedTime(cursor.getLong(offset + 5));
        entity.setSentTime(cursor.getLong(offset + 6));
        entity.setSend(cursor.getShort(offset + 7) != 0);
        entity.setMessageJson(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    @Override
    public boolean hasKey(MessageBean entity) {
        // A null id means the entity has not been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets update run for this entity.
        return true;
    }


}
