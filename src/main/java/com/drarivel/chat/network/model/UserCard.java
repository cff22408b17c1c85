/*
 * Gson model of the card fields for a user: avatar, nickname and status strings.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class UserCard {

	@SerializedName("avatar")
	public String avatar;

	@SerializedName("nickName")
	public String nickName;

	@SerializedName("status")
	public String status;


}
