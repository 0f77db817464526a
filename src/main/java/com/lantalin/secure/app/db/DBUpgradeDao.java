/*
 * Maps DBUpgrade to the DBUPGRADE table under the same layout rule as DBAccountDao: the Properties
 * ordinals, column order, bind indexes and cursor offsets match. DBUpgrade has no setters besides
 * setId, so rows become entities only through its constructor, and the fill-in-place readEntity
 * refuses.
 */
package com.lantalin.secure.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBUPGRADE".
 */
public class DBUpgradeDao extends AbstractDao<DBUpgrade, Long> {

    public static final String TABLENAME = "DBUPGRADE";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property VersionCode = new Property(1, int.class, "versionCode", false, "VERSION_CODE");
        public final static Property VersionName = new Property(2, String.class, "versionName", false, "VERSION_NAME");
        public final static Property Url = new Property(3, String.class, "url", false, "URL");
        public final static Property Introduce = new Property(4, String.class, "introduce", false, "INTRODUCE");
    }

    public DBUpgradeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // VERSION_CODE is NOT NULL to match the primitive int field, which can never be null.
        db.execSQL("CREATE TABLE " + constraint + "\"DBUPGRADE\" (\"_id\" INTEGER PRIMARY KEY,"
                + "\"VERSION_CODE\" INTEGER NOT NULL,\"VERSION_NAME\" TEXT,\"URL\" TEXT,\"INTRODUCE\" TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBUPGRADE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DBUpgrade entity) {
        stmt.clearBindings();
        // bind is DBAccountDao's package-private helper, so both DAOs must stay in this package.
        DBAccountDao.bind(stmt, 1, entity.getId());
        // The int autoboxes to an Integer, so bind always takes the bindLong branch for this
        // column and never leaves it NULL.
        DBAccountDao.bind(stmt, 2, entity.getVersionCode());
        DBAccountDao.bind(stmt, 3, entity.getVersionName());
        DBAccountDao.bind(stmt, 4, entity.getUrl());
        DBAccountDao.bind(stmt, 5, entity.getIntroduce());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected DBUpgrade readEntity(Cursor cursor, int offset) {
        // Columns are read at offset through offset+4 in table order: getInt for VERSION_CODE, and
        // a null key when _id is NULL.
        return new DBUpgrade(readKey(cursor, offset), cursor.getInt(offset + 1), cursor.getString(offset + 2),
                cursor.getString(offset + 3), cursor.getString(offset + 4));
    }

    @Override
    protected void readEntity(Cursor cursor, DBUpgrade entity, int offset) {
        // Any call that fills an existing DBUpgrade from a cursor ends here and throws.
        throw new UnsupportedOperationException("DBUpgrade rows are read whole");
    }

    @Override
    protected Long updateKeyAfterInsert(DBUpgrade entity, long rowId) {
        // An entity inserted without an id gets SQLite's row id here.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(DBUpgrade entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
