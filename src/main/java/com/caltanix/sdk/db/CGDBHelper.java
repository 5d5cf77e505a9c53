/*
 * Opens the SQLite database through ORMLite at schema version 10 and keeps one Dao per entity
 * class. onCreate creates the eight bean tables only when they are missing, so onUpgrade can call
 * it after dropping tables to rebuild them empty. getBeanDao hands out cached Daos until close
 * clears the map. addColumn and addInVersion add columns to a User table in place rather than
 * dropping it.
 */
package com.caltanix.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltanix.sdk.db.bean.AmazonIapBean;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.db.bean.HuaweiIapBean;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.db.bean.SocialUserBean;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.language.model.BaseLanguageModel;
import com.caltanix.sdk.utils.language.model.SmarthelpLanguageModel;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * ORMLite helper for "caltanix.db"; it registers every bean table and rebuilds some of them on
 * upgrade.
 */
public class CGDBHelper extends OrmLiteSqliteOpenHelper implements Proguard {

    private static final String TAG = CGDBHelper.class.getSimpleName();

    /**
     * onUpgrade compares against these constants; DB_VERSION_10 is passed to the helper, so a
     * stored database with a lower version gets onUpgrade with newVer 10.
     */
    private static final int DB_VERSION = 1;
    private static final int DB_VERSION_2 = 2;
    private static final int DB_VERSION_3 = 3;
    private static final int DB_VERSION_4 = 4;
    private static final int DB_VERSION_5 = 5;
    private static final int DB_VERSION_6 = 6;
    private static final int DB_VERSION_7 = 7;
    private static final int DB_VERSION_8 = 8;
    private static final int DB_VERSION_9 = 9;
    private static final int DB_VERSION_10 = 10;

    private static final String DB_NAME = "caltanix.db";
    /**
     * Keyed by the entity's simple class name and filled lazily by getBeanDao.
     */
    private Map<String, Dao> daos = null;

    public CGDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION_10);
        daos = new HashMap<String, Dao>();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // One exception aborts the remaining creates, leaving the later tables absent until
        // onCreate runs again.
        try {
            TableUtils.createTableIfNotExists(connectionSource, BiBean.class);
            TableUtils.createTableIfNotExists(connectionSource, SocialUserBean.class);
            TableUtils.createTableIfNotExists(connectionSource, PayThroughCargo.class);
            TableUtils.createTableIfNotExists(connectionSource, AmazonIapBean.class);
            TableUtils.createTableIfNotExists(connectionSource, HuaweiIapBean.class);
            TableUtils.createTableIfNotExists(connectionSource, StringValuesBean.class);
            TableUtils.createTableIfNotExists(connectionSource, BaseLanguageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SmarthelpLanguageModel.class);
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CaltaNix db create success");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CaltaNix db create error");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVer, int newVer) {
        // Every step above oldVer up to newVer runs in order, so older versions pass through
        // each intermediate branch.
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "[oldVersion][" + oldVer + "], [newVersion][" + newVer + "]");
        try {
            // Example with oldVer 2 and newVer 10: all eight branches run, so BiBean and
            // SocialUserBean are dropped and rebuilt twice, and every dropped table ends up
            // recreated empty, losing its rows.
            if (oldVer < DB_VERSION_3 && newVer >= DB_VERSION_3) {
                TableUtils.dropTable(connectionSource, BiBean.class, true);
                TableUtils.dropTable(connectionSource, SocialUserBean.class, true);
                onCreate(database, connectionSource);
            }
            if (oldVer < DB_VERSION_4 && newVer >= DB_VERSION_4) {
                TableUtils.dropTable(connectionSource, BiBean.class, true);
                TableUtils.dropTable(connectionSource, SocialUserBean.class, true);
                onCreate(database, connectionSource);
            }
            if (oldVer < DB_VERSION_5 && newVer >= DB_VERSION_5) {
                TableUtils.dropTable(connectionSource, PayThroughCargo.class, true);
                onCreate(database, connectionSource);
            }
            if (oldVer < DB_VERSION_6 && newVer >= DB_VERSION_6) {
                TableUtils.dropTable(connectionSource, AmazonIapBean.class, true);
                onCreate(database, connectionSource);
            }
            if (oldVer < DB_VERSION_7 && newVer >= DB_VERSION_7) {
                onCreate(database, connectionSource);
            }
            // Here onCreate runs before the drop, so PayThroughCargo is absent after this step;
            // the version 9 and 10 steps, which also run whenever this one does with newVer 10,
            // recreate it empty.
            if (oldVer < DB_VERSION_8 && newVer >= DB_VERSION_8) {
                onCreate(database, connectionSource);
                TableUtils.dropTable(connectionSource, PayThroughCargo.class, true);
            }
            if (oldVer < DB_VERSION_9 && newVer >= DB_VERSION_9) {
                onCreate(database, connectionSource);
            }
            if (oldVer < DB_VERSION_10 && newVer >= DB_VERSION_10) {
                onCreate(database, connectionSource);
            }
        } catch (Exception e) {
            // An exception stops the remaining steps, so later tables may be left dropped or not
            // created.
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CaltaNix db create error");
        }
    }

    // Adds the column only when selecting it from the table fails.
    private void addColumn(SQLiteDatabase db, String tableName, String newColumnName,
                           String columnType) {
        Cursor cursor = null;
        try {
            // limit 0,1 reads at most one row; the query only has to run, and it fails when the
            // column or the table is missing.
            final String selectSQL = "select " + newColumnName + " from " + tableName + " limit 0,1";
            cursor = db.rawQuery(selectSQL, new String[0]);
            return;
        } catch (Exception e) {

        } finally {
            if (cursor != null) cursor.close();
        }
        try {
            final String alter = "alter table " + tableName + " add " + newColumnName + " " + columnType;
            // Errors from the alter, such as a missing table, are ignored.
            db.execSQL(alter);
        } catch (Exception ex) {
        }
    }

    /**
     * Adds four VARCHAR columns to the User table, skipping each one that already exists.
     */
    private void addInVersion(SQLiteDatabase db)  {
        addColumn(db, "User", "net", "VARCHAR");
        addColumn(db, "User", "net_id", "VARCHAR");
        addColumn(db, "User", "msg", "VARCHAR");
        addColumn(db, "User", "rcToken", "VARCHAR");
    }

    /**
     * 获取实体Dao
     */
    public synchronized <T, ID> Dao<T, ID> getBeanDao(Class<T> entityClass) throws SQLException {
        Dao<T, ID> dao = null;
        String className = entityClass.getSimpleName();
        // A Dao is fetched once per class name and then served from the map.
        if (daos.containsKey(className)) {
            dao = daos.get(className);
        } else {
            // ORMLite builds the Dao for the entity class; if it throws SQLException, that
            // propagates and nothing is stored in the map.
            dao = super.getDao(entityClass);
            daos.put(className, dao);
        }
        return dao;
    }

    @Override
    public void close() {
        super.close();

        for (String key : daos.keySet()) {
            Dao dao = daos.get(key);
        }

        // After clearing, the next getBeanDao call asks the helper for a fresh Dao.
        if (daos != null) {
            daos.clear();
        }
    }
}
