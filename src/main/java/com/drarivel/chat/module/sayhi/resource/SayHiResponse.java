/*
 * Gson-mapped model of the say-hi user list. parse hands the text to SayHiUtils.fromJson. The
 * result field starts as an empty list, so a payload that omits it still yields a list to iterate.
 */
package com.drarivel.chat.module.sayhi.resource;

import android.text.TextUtils;

import com.drarivel.chat.module.sayhi.SayHiUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class SayHiResponse {
   @SerializedName("result")
   public List<SayHiResponse.User> result = Collections.emptyList();

   public static SayHiResponse parse(String jsonString) {
      return SayHiUtils.fromJson(jsonString, SayHiResponse.class);
   }

   public static class User implements Serializable {
      @SerializedName("userId")
      public String userId;
      @SerializedName("nickName")
      public String nickName;
      @SerializedName("avatar")
      public String avatar;
      private String firstAvatar = null;

      // The avatar field may hold several comma-separated URLs; the first one is cached.
      public String getFirstAvatar() {
         // Computed once, after which an empty string stands for "no avatar" so the split does not
         // run again. Example: "a.jpg,b.jpg" gives "a.jpg". A null or empty avatar gives "", and
         // so does a string of only commas, which splits into no elements.
         if (this.firstAvatar == null) {
            String[] avatars;
            String first;
            if (!TextUtils.isEmpty(this.avatar) && (avatars = this.avatar.split(",")).length != 0) {
               first = avatars[0];
            } else {
               first = "";
            }

            this.firstAvatar = first;
         }

         return this.firstAvatar;
      }

   }

}
