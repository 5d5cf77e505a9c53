package com.caltanix.sdk.db;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.language.model.BaseLanguageModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * The SDK's database ("caltanix.db", opened through {@link CGDBHelper} on first use). Each
 * method catches database errors, logs them and answers as if nothing were stored.
 */
public class CGDBInstance {
    private static final String TAG = "CGDBInstance";

    private static volatile CGDBInstance instance;
    private CGDBHelper helper;

    private CGDBInstance() {
    }

    /**
     * @return the single instance.
     */
    public static CGDBInstance getInstance() {
        // Double-checked locking; volatile makes a second thread see a fully built instance.
        if (instance == null) {
            synchronized (CGDBInstance.class) {
                if (instance == null) {
                    instance = new CGDBInstance();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so the helper is opened only once, even when several threads reach the database
     * first at the same time.
     */
    private synchronized <T> Dao<T, Object> dao(Class<T> entityClass) throws SQLException {
        if (helper == null) {
            Context context = ContextConstantUtils.getActiveContext();
            if (context == null) {
                // Thrown as SQLException so each caller's catch turns a missing context into
                // "nothing stored".
                throw new SQLException("no active context to open the database");
            }
            // Uses the application context, so the helper holds no Activity.
            helper = new CGDBHelper(context.getApplicationContext());
        }
        return helper.getBeanDao(entityClass);
    }

    /**
     * Stores a batch of BI events kept for a later upload.
     */
    public void addBiBean(BiBean bean) {
        try {
            dao(BiBean.class).create(bean);
        } catch (SQLException e) {
            logError("addBiBean", e);
        }
    }

    /**
     * @return true when a string table for this resource MD5 and language is stored.
     */
    public boolean languageStrHasExist(String md5, String langCode) {
        // A database error reads as "not stored".
        return getStringBean(md5, langCode) != null;
    }

    /**
     * @return the stored string table for this resource MD5 and language, or null.
     */
    public StringValuesBean getStringBean(String md5, String langCode) {
        try {
            // SelectArg binds the values as query arguments instead of writing them into the SQL
            // text.
            return dao(StringValuesBean.class).queryBuilder().where()
                    .eq(StringValuesBean.COLUMN_MD5, new SelectArg(md5)).and()
                    .eq(StringValuesBean.COLUMN_LANG_CODE, new SelectArg(langCode))
                    .queryForFirst();
        } catch (SQLException e) {
            logError("getStringBean", e);
            return null;
        }
    }

    /**
     * Stores a string table, replacing the one stored for the same MD5 and language.
     */
    public void addStringBean(StringValuesBean bean) {
        try {
            Dao<StringValuesBean, Object> dao = dao(StringValuesBean.class);
            List<StringValuesBean> old = dao.queryBuilder().where()
                    .eq(StringValuesBean.COLUMN_MD5, new SelectArg(bean.getMd5())).and()
                    .eq(StringValuesBean.COLUMN_LANG_CODE, new SelectArg(bean.getLangCode()))
                    .query();
            // Deleting the matching rows first keeps at most one table per MD5 and language.
            dao.delete(old);
            dao.create(bean);
        } catch (SQLException e) {
            logError("addStringBean", e);
        }
    }

    /**
     * @return the stored model of this name, resource MD5 and language, or null.
     */
    public <T extends BaseLanguageModel> T getModel(String model, String md5, String languageCode, Class<T> classOfT) {
        try {
            return dao(classOfT).queryBuilder().where()
                    .eq(BaseLanguageModel.COLUMN_MODEL, new SelectArg(model)).and()
                    .eq(BaseLanguageModel.COLUMN_LANGUAGE_MD5, new SelectArg(md5)).and()
                    .eq(BaseLanguageModel.COLUMN_LANGUAGE_CODE, new SelectArg(languageCode))
                    .queryForFirst();
        } catch (SQLException e) {
            logError("getModel", e);
            return null;
        }
    }

    /**
     * Stores the model as the one row for its name and language: an older row (of another MD5)
     * is overwritten, otherwise a row is added.
     */
    public <T extends BaseLanguageModel> void setOrUpdateModel(T languageModel, Class<T> classOfT) {
        try {
            Dao<T, Object> dao = dao(classOfT);
            // Matched on name and language only, not MD5, so a model with a new MD5 replaces the
            // old row.
            T stored = dao.queryBuilder().where()
                    .eq(BaseLanguageModel.COLUMN_MODEL, new SelectArg(languageModel.getModel())).and()
                    .eq(BaseLanguageModel.COLUMN_LANGUAGE_CODE, new SelectArg(languageModel.getLanguageCode()))
                    .queryForFirst();
            if (stored == null) {
                dao.create(languageModel);
            } else {
                // Taking the stored id makes update rewrite that row: row 7 with MD5 A becomes row
                // 7 with MD5 B, and getModel with MD5 A then returns null.
                languageModel.setId(stored.getId());
                dao.update(languageModel);
            }
        } catch (SQLException e) {
            logError("setOrUpdateModel", e);
        }
    }

    private static void logError(String method, Exception e) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.DB_MODULE)
                .logLevel(CGLog.LogLevel.e).methodName(method)
                .logs(method + " failed: " + e).build());
    }
}
