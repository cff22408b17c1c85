/*
 * Gson model with one state string from the "state" key, defaulting to an empty string.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class StateResult {

    @SerializedName("state")
    public String state = "";
}
