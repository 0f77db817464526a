/*
 * greenDAO session that wires up the DBAccount and DBUpgrade DAOs: the constructor clones each
 * DAO's config from the map, gives the clone an identity scope of the requested type, builds the
 * DAO on it and registers it by entity class. clear() empties both identity scopes so later reads
 * go back to the database.
 */
package com.lantalin.secure.app.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dBAccountDaoConfig;
    private final DaoConfig dBUpgradeDaoConfig;

    private final DBAccountDao dBAccountDao;
    private final DBUpgradeDao dBUpgradeDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own config, so the identity scope set next is not shared
        // with other sessions built from the same map.
        dBAccountDaoConfig = daoConfigMap.get(DBAccountDao.class).clone();
        dBAccountDaoConfig.initIdentityScope(type);

        dBUpgradeDaoConfig = daoConfigMap.get(DBUpgradeDao.class).clone();
        dBUpgradeDaoConfig.initIdentityScope(type);

        dBAccountDao = new DBAccountDao(dBAccountDaoConfig, this);
        dBUpgradeDao = new DBUpgradeDao(dBUpgradeDaoConfig, this);

        // Registration lets the base session's generic entity methods find the DAO by entity
        // class.
        registerDao(DBAccount.class, dBAccountDao);
        registerDao(DBUpgrade.class, dBUpgradeDao);
    }
    
    public void clear() {
        dBAccountDaoConfig.getIdentityScope().clear();
        dBUpgradeDaoConfig.getIdentityScope().clear();
    }

    public DBAccountDao getDBAccountDao() {
        return dBAccountDao;
    }

    public DBUpgradeDao getDBUpgradeDao() {
        return dBUpgradeDao;
    }

}
