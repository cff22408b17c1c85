/*
 * Bean for a match event, handed to IMDispatcher's matchBaoBao and matchUser. It holds avater,
 * nickname and int userId, amount and balance. Plain getters and setters store values without
 * checks.
 */
package com.drarivel.chat.im.message;

public class MatchMessage {

    private String avater;
    private int userId;
    private String nickname;
    private int amount;
    private int balance;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getAvater() {
        return avater;
    }

    public void setAvater(String avater) {
        this.avater = avater;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
