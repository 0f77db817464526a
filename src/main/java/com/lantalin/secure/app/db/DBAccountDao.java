/*
 * Maps DBAccount rows to and from the DBACCOUNT table for greenDAO. Four things must stay in step:
 * the ordinals in Properties, the column order in createTable, the bind indexes (ordinal plus one)
 * and the cursor offsets in readEntity. Moving one column means changing all four. The static bind
 * helper is shared with DBUpgradeDao.
 */
package com.lantalin.secure.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBACCOUNT".
 */
public class DBAccountDao extends AbstractDao<DBAccount, Long> {

    public static final String TABLENAME = "DBACCOUNT";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property RelatedName = new Property(2, String.class, "relatedName", false, "RELATED_NAME");
        public final static Property CreateTime = new Property(3, String.class, "createTime", false, "CREATE_TIME");
    }

    public DBAccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "_id" is an INTEGER PRIMARY KEY, so SQLite uses it as the row id and assigns one when
        // the inserted value is NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DBACCOUNT\" (\"_id\" INTEGER PRIMARY KEY,"
                + "\"USERNAME\" TEXT,\"RELATED_NAME\" TEXT,\"CREATE_TIME\" TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBACCOUNT\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DBAccount entity) {
        // Clearing first leaves every slot NULL, so a null field, which bind skips, is stored as
        // NULL and not as a value left from the previous row.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getUsername());
        bind(stmt, 3, entity.getRelatedName());
        bind(stmt, 4, entity.getCreateTime());
    }

    /**
     * Picks the binder by runtime type. An Integer, such as an autoboxed int, is bound as a long,
     * and any other non-null object as its toString(); e.g. the value 3 becomes bindLong(index,
     * 3).
     */
    static void bind(SQLiteStatement stmt, int index, Object value) {
        if (value instanceof Long) {
            stmt.bindLong(index, (Long) value);
        } else if (value instanceof Integer) {
            stmt.bindLong(index, (Integer) value);
        } else if (value != null) {
            stmt.bindString(index, value.toString());
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // A NULL _id reads as a null key, not 0.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected DBAccount readEntity(Cursor cursor, int offset) {
        DBAccount entity = new DBAccount();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, DBAccount entity, int offset) {
        entity.setId(readKey(cursor, offset));
        entity.setUsername(cursor.getString(offset + 1));
        entity.setRelatedName(cursor.getString(offset + 2));
        entity.setCreateTime(cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(DBAccount entity, long rowId) {
        // After an insert with a null id, the row id that SQLite assigned is copied into the
        // entity, so later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(DBAccount entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
