/*
 * Both tables are always created and dropped together, in a fixed order. Session opens the
 * database through OpenHelper: onCreate runs on a fresh file, and onUpgrade runs when
 * SCHEMA_VERSION is higher than the stored version, so any table change needs a higher
 * SCHEMA_VERSION. The DaoMaster then registers both DAO classes and hands out sessions on this
 * database.
 */
package com.lantalin.secure.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): creates the tables and opens sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        DBAccountDao.createTable(db, ifNotExists);
        DBUpgradeDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        DBAccountDao.dropTable(db, ifExists);
        DBUpgradeDao.dropTable(db, ifExists);
    }

    /**
     * Both tables only cache what the server holds, so an upgrade drops and recreates them.
     */
    public static class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name) {
            super(context, name, null, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh file has no tables, so plain CREATE TABLE is used.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // IF EXISTS keeps the drop from failing on a table the old schema lacked.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DBAccountDao.class);
        registerDaoClass(DBUpgradeDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The Session identity scope caches loaded entities by key within one DaoSession, so
        // loading the same id twice returns the same object.
        return newSession(IdentityScopeType.Session);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
