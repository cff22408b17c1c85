/*
 * Cached profile of one user. It is keyed in the database by _id and looked up by userId, and the
 * time it was stored decides when it must be fetched again.
 */
package com.drarivel.chat.greendao;

/**
 * 融云用户信息
 */
public class RongUserBean {

    /**
     * Null until inserted, then the row id set by RongUserBeanDao.
     */
    private Long id;

    private String userId; // id

    private String userName;// 昵称

    private String userIcon;// 头像

    private long timeMills;// 存储时间

    public long getTimeMills() {
        return timeMills;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public RongUserBean(Long id, String userId, String userName, String userIcon,
                        long timeMills) {
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.userIcon = userIcon;
        this.timeMills = timeMills;
    }

    public RongUserBean() {
    }

    //1.5天过期
    public boolean isExpired() {
        // The limit is 36 hours, or 129,600,000 ms. A bean stored 40 hours ago, or never stamped
        // so that timeMills is 0, counts as expired; one stored exactly 36 hours ago does not.
        long now = System.currentTimeMillis();
        return now - timeMills > 36 * 60 * 60 * 1000;
    }
}
