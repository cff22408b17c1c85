/*
 * Holds one session's DAOs over a shared database. Each DAO gets its own copy of the config that
 * ChatDatabaseSchema registered, with an identity scope of the requested type, so entity caching
 * stays per session. Registering each DAO under its entity class lets the session's generic entity
 * methods find the right DAO.
 */
package com.drarivel.chat.greendao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig rongUserBeanDaoConfig;
    private final DaoConfig messageBeanDaoConfig;

    private final RongUserBeanDao rongUserBeanDao;
    private final MessageBeanDao messageBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloned so that initIdentityScope does not alter the shared config that later sessions
        // copy from.
        rongUserBeanDaoConfig = daoConfigMap.get(RongUserBeanDao.class).clone();
        rongUserBeanDaoConfig.initIdentityScope(type);

        messageBeanDaoConfig = daoConfigMap.get(MessageBeanDao.class).clone();
        messageBeanDaoConfig.initIdentityScope(type);

        rongUserBeanDao = new RongUserBeanDao(rongUserBeanDaoConfig, this);
        messageBeanDao = new MessageBeanDao(messageBeanDaoConfig, this);

        registerDao(RongUserBean.class, rongUserBeanDao);
        registerDao(MessageBean.class, messageBeanDao);
    }

    public MessageBeanDao getMessageBeanDao() {
        return messageBeanDao;
    }

    public RongUserBeanDao getRongUserBeanDao() {
        return rongUserBeanDao;
    }
}
