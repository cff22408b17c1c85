package com.drarivel.chat.greendao;

import java.util.Map;

public class DaoSession extends j.a.a.c_2 {

    private final j.a.a.j.a rongUserBeanDaoConfig;
    private final j.a.a.j.a messageBeanDaoConfig;

    private final RongUserBeanDao rongUserBeanDao2;
    private final MessageBeanDao messageBeanDao2;

    public DaoSession(j.a.a.h.a db, j.a.a.i.d_2 type, Map<Class<? extends j.a.a.a<?, ?>>, j.a.a.j.a> daoConfigMap) {
        super(db);

        // Both DAO classes need an entry in daoConfigMap. A missing one makes get return null, and
        // clone then throws NullPointerException.
        rongUserBeanDaoConfig = daoConfigMap.get(RongUserBeanDao.class).clone();
        rongUserBeanDaoConfig.a(type);

        messageBeanDaoConfig = daoConfigMap.get(MessageBeanDao.class).clone();
        messageBeanDaoConfig.a(type);

        // Each DAO is built once per session, and the getters below return these same instances.
        rongUserBeanDao2 = new RongUserBeanDao(rongUserBeanDaoConfig, this);
        messageBeanDao2 = new MessageBeanDao(messageBeanDaoConfig, this);

        a(RongUserBean.class, rongUserBeanDao2);
        a(MessageBean.class, messageBeanDao2);
    }

    public MessageBeanDao getMessageBeanDao() {
        return messageBeanDao2;
    }

    public RongUserBeanDao getRongUserBeanDao() {
        return rongUserBeanDao2;
    }
}
