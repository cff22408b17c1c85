/*
 * Gson model for the messages tied to one baby id; each nested BabyMessage carries a type, text,
 * image and rank, reached only through getters because every field is private.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class BabyMessages {

    @SerializedName("babyId")
    private String babyId = "";

    @SerializedName("msg")
    private List<BabyMessage> messages;

    public final String getBabyId() {
        return this.babyId;
    }

    /**
     * Null when the JSON has no "msg" key, since this field has no initializer.
     */
    public final List<BabyMessage> getMessages() {
        return this.messages;
    }

    public static final class BabyMessage {
        /**
         * Keeps -1 when the JSON omits "type", because Gson leaves the initializer's value in
         * place for an absent key.
         */
        @SerializedName("type")
        private int type = -1;

        /**
         * The text is read from the JSON key "conent", not "content".
         */
        @SerializedName("conent")
        private String content = "";

        @SerializedName("image")
        private String image = "";

        @SerializedName("rank")
        private int rank;

        public final String getContent() {
            return this.content;
        }

        public final String getImage() {
            return this.image;
        }

        public final int getRank() {
            return this.rank;
        }

        public final int getType() {
            return this.type;
        }
    }
}
