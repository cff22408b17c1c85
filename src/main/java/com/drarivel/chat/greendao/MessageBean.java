/*
 * Plain entity for one stored chat message, mapped column by column by MessageBeanDao. Its fields
 * default to empty strings, false and zero, but rows read back with NULL text columns set those
 * fields to null.
 */
package com.drarivel.chat.greendao;

/**
 * 消息记录
 */
public class MessageBean {

    /**
     * Null until the row is inserted, and a null id lets the database choose the key; after insert
     * the DAO sets it to the new row id.
     */
    private Long id;

    private String targetId = "";// 目标Id

    private String msgType = ""; // 消息类型

    private boolean isTop = false;// 是否置顶

    private boolean isRead = false;// 是否已读

    private long receivedTime = 0;// 收到消息时间

    private long sentTime = 0;// 发出消息时间

    private boolean isSend = false;// false接收,true发送

    private String messageJson = "";// 消息内容json

    /**
     * Used by MessageBeanDao.readEntity; the argument order follows column positions 0 to 8.
     */
    public MessageBean(Long id, String targetId, String msgType, boolean isTop,
                       boolean isRead, long receivedTime, long sentTime, boolean isSend,
                       String messageJson) {
        this.id = id;
        this.targetId = targetId;
        this.msgType = msgType;
        this.isTop = isTop;
        this.isRead = isRead;
        this.receivedTime = receivedTime;
        this.sentTime = sentTime;
        this.isSend = isSend;
        this.messageJson = messageJson;
    }

    /**
     * Leaves every field at its default, so an unsaved message has a null id.
     */
    public MessageBean() {
    }

    public Long getId() {
        return id;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMessageJson(String messageJson) {
        this.messageJson = messageJson;
    }

    /**
     * Setter names drop the is prefix (setRead, setTop, setSend) while the getters keep it; the
     * DAO calls these exact names.
     */
    public void setRead(boolean read) {
        isRead = read;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setSend(boolean send) {
        isSend = send;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public boolean isTop() {
        return isTop;
    }

    public boolean isSend() {
        return isSend;
    }

    public String getMessageJson() {
        return messageJson;
    }

    public String getMsgType() {
        return msgType;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public long getSentTime() {
        return sentTime;
    }

    public String getTargetId() {
        return targetId;
    }
}
