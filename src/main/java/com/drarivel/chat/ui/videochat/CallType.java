package com.drarivel.chat.ui.videochat;

// Video call type; its value is reported as cr_k_vct_type.
public enum CallType {
    CALLING("calling"),
    BEINGCALL("beingcall"),
    CALLING_GUIDE("calling_guide"),
    CALL_FAKE_VIDEO("call_fake_video"),
    BEINGCALL_SEDUCE("beingcall_seduce");

    CallType(String value){
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    /**
     * Editing a string changes the reported cr_k_vct_type. fillCallType only picks CALLING or
     * BEINGCALL.
     */
    private String value;
}
