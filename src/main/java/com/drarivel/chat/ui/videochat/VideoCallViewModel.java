/*
 * Holds one call's state, which parseIntent first fills from the launch intent and the call screen
 * then changes through setters. registerMsgCallback adds an IM listener that routes each
 * VIDEO_CHAT message by subtype into one MutableLiveData event holder, and onCleared removes it.
 * cancelOrEndCall and refuseCall send server requests on the io scheduler and post true or false
 * into their result holders on the main thread. connected, caller and chatId are shared by the
 * listener and the requests: they decide which messages pass and which cancel reason is sent.
 * getDurationSeconds turns the start time into whole seconds, which endSession uses.
 */
package com.drarivel.chat.ui.videochat;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drarivel.chat.im.ImManager;
import com.drarivel.chat.im.message.BaseCustomMessage;
import com.drarivel.chat.im.message.MessageConst;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.api.ChatApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.UserBalanceManager;
import com.drarivel.chat.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of one call. IM messages in the VIDEO_CHAT domain are filtered by role and session and
 * forwarded to per-type event holders.
 */
public final class VideoCallViewModel extends ViewModel {
    /**
     * Set through setConnected; it picks the cancel reason and gates the 3010 messages.
     */
    private boolean connected;
    private boolean videoStarted;
    /**
     * Raw elapsedRealtime value of the connect moment; stays 0 until setCallStartTime is called.
     */
    private long startTimeMillis;
    private final String tag = "VideoChatViewModel";
    /**
     * Null until parseIntent or setChatId sets it; every session check reads it when a message
     * arrives, so a new id applies from the next message on.
     */
    private String chatId;
    private String from;
    /**
     * Read by fillCallType, and by the listener to route 3011 to 3014 to one side only.
     */
    private boolean caller;
    private boolean foreground;
    /**
     * Only its current value is used here, through getPeerUser.
     */
    private MutableLiveData<PeerInfo> peerUser = new MutableLiveData<>();
    private String preFrom;
    public ImManager.MessageListener msgCallback;
    private boolean cameraEnabled = true;
    /**
     * Sent as the third argument of the cancel request; stays cr_other unless setSourceFrom
     * changes it.
     */
    private String sourceFrom = "cr_other";
    /**
     * Holds the last cancel outcome; as LiveData it is replayed to an observer that subscribes
     * later.
     */
    private MutableLiveData<Boolean> cancelResult = new MutableLiveData<>();
    /**
     * True from the start of a cancel request until its response or error arrives.
     */
    private boolean cancelling;
    /**
     * Not used by this class's requests; it is kept for observers to read through getReportFrom.
     */
    private String reportFrom = "cr_other";
    public CallType callType;
    public boolean isBalanceEnough = true;
    /**
     * The listener calls setValue on these holders, which requires the main thread, so the IM
     * listener must be invoked there.
     */
    private MutableLiveData<BaseCustomMessage> answerEvent = new MutableLiveData<>();
    private MutableLiveData<BaseCustomMessage> rejectEvent = new MutableLiveData<>();
    private MutableLiveData<BaseCustomMessage> peerCancelEvent = new MutableLiveData<>();
    private MutableLiveData<BaseCustomMessage> hangupEvent = new MutableLiveData<>();
    private MutableLiveData<BaseCustomMessage> chatMessageEvent = new MutableLiveData<>();
    /**
     * Posted true or false by refuseCall; nothing resets it, so an observer added later still sees
     * the last result.
     */
    private MutableLiveData<Boolean> refuseResult = new MutableLiveData<>();

    public VideoCallViewModel() {
        super();
    }

    /**
     * Re-entry guard. While a cancel request is in flight further calls return, and both success
     * and error reset the flag.
     */
    public final void cancelOrEndCall() {
        if (cancelling) {
            return;
        }
        cancelling = true;
        String cancelChatId = chatId;
        // A null chatId is sent as "" and is not stored as pending.
        if (cancelChatId == null) {
            cancelChatId = "";
        }
        Logger.logDebug(tag, "requestCancelOrEndCall chatid" + cancelChatId);
        if (!TextUtils.isEmpty(cancelChatId)) {
            // Stored before the request is sent. Only a successful response clears it, so a failed
            // cancel leaves the id recorded.
            PrefStore.putString("cr_UNCANCELED_CHATID", cancelChatId);
        }
        // Final copy for the callbacks, so they log the id that was sent even if setChatId changes
        // the field before the response.
        final String requestChatId = cancelChatId;
        // Reason 1 when the call had connected, 0 otherwise.
        int reason = connected?1:0;
        // subscribeOn(io) runs the request off the main thread, and observeOn(mainThread) brings
        // the callbacks back so setValue on the result holder is allowed.
        RetrofitClient
                .createService(ChatApi.class)
                .cancelChat(cancelChatId, reason, sourceFrom)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<GenericResponse>() {
                    @Override
                    public void onNext(GenericResponse commonResponse) {
                        Logger.logDebug(getTag(), "CancelOrEndCall success  chatid" + requestChatId);
                        // The flag is cleared before the result is posted, so an observer reacting
                        // to cancelResult can start another cancel at once.
                        setCancelling(false);
                        PrefStore.putString("cr_UNCANCELED_CHATID", null);
                        getCancelResult().setValue(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        setCancelling(false);
                        Logger.logDebug(getTag(), "CancelOrEndCall failed  chatid" + requestChatId);
                        // Failure posts false; the flag is already cleared, so a retry is
                        // accepted.
                        getCancelResult().setValue(false);
                    }
                });
    }

    /**
     * Refuses the incoming call. The outcome is reported through refuseResult as true or false.
     * Repeated calls are not guarded.
     */
    public final void refuseCall() {
        // Unlike cancelOrEndCall, chatId goes out as the field holds it, null included, and no
        // pref is written.
        RetrofitClient
                .createService(ChatApi.class)
                .refuseChat(chatId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<GenericResponse>() {

                    @Override
                    public void onNext(GenericResponse commonResponse) {
                        getRefuseResult().setValue(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        getRefuseResult().setValue(false);
                    }

                });

    }

    /**
     * getDurationSeconds subtracts this from SystemClock.elapsedRealtime(), so it must come from
     * that clock. 0 or less means not connected.
     */
    public final void setCallStartTime(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public final void parseIntent(Intent intent) {
        // An absent extra leaves chatId null; the 3010 check then never matches, because optString
        // never returns null.
        chatId = intent.getStringExtra("key_chatid");
        // Requires the key_peeruser extra. The peer's gender is set to 1 before it is published.
        PeerInfo peerInfo = intent.getParcelableExtra("key_peeruser");
        peerInfo.gender = 1;
        // setValue requires the main thread, so parseIntent must be called there.
        peerUser.setValue(peerInfo);
        from = intent.getStringExtra("key_from");
        preFrom = intent.getStringExtra("pre_from");
        // A missing extra reads as false for both the role and the foreground flag.
        caller = intent.getBooleanExtra("k_initator", false);
        foreground = intent.getBooleanExtra("isforground", false);
        // getSerializableExtra returns null when the extra is missing, and the instanceof check
        // also turns that into null.
        Serializable serializableExtra = intent.getSerializableExtra("k_vct_type");
        // Anything that is not a CallType becomes null. fillCallType then defaults it from caller,
        // so caller must already be read.
        callType = serializableExtra instanceof CallType ? (CallType) serializableExtra : null;
        fillCallType();
    }

    public final void setCaller(boolean caller) {
        // Changes only the role; a callType already filled by parseIntent is not recomputed.
        this.caller = caller;
    }

    public final void setConnected(boolean connected) {
        // Also switches the cancel reason from 0 to 1 and lets 3010 messages through.
        this.connected = connected;
    }

    /**
     * Removes the callback added by registerMsgCallback, passing whatever msgCallback currently
     * holds.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        ImManager.getInstance().removeListener(MessageConst.DOMAIN_VIDEO, msgCallback);
    }

    public final void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public final void setVideoStarted(boolean videoStarted) {
        this.videoStarted = videoStarted;
    }

    /**
     * Each call creates a new callback and overwrites msgCallback. Only the latest one is passed
     * to removeListener.
     */
    public final void registerMsgCallback() {
        // The same literal serves as both the registration key and the domain the listener
        // accepts.
        final String VIDEO_CHAT = "VIDEO_CHAT";
        msgCallback = new ImManager.MessageListener() {
            @Override
            public void onMessage(String domain, BaseCustomMessage msg) {
                if (!VIDEO_CHAT.equals(domain)) {
                    return;
                }
                String mSubType = msg.mSubType;
                // A message with no subtype, or with a subtype outside the switch, is ignored.
                if (mSubType != null) {
                    // Each case label must equal the hashCode of the string compared inside it.
                    // The equals check rules out collisions, so a new subtype needs both.
                    switch (mSubType.hashCode()) {
                        case 1567036:
                            if (mSubType.equals("3010")) {
                                String chatId = null;
                                long userId = 0;
                                // Handled only after connecting. The analytics report runs even
                                // when parsing fails, with chatId null and userId 0.
                                if (isConnected()) {
                                    try {
                                        JSONObject obj = new JSONObject(msg.mBody);
                                        // optString gives an empty string when the key is missing,
                                        // so a body without chatId never matches the stored chatId
                                        // unless that is empty.
                                        chatId = obj.optString("chatId");
                                        // optLong gives 0 when the key is missing, the same value
                                        // the report gets on a parse failure.
                                        userId = obj.optLong("userId");
                                        if (TextUtils.equals(chatId, getChatId())) {
                                            getChatMessageEvent().setValue(msg);
                                        }
                                    } catch (JSONException exp) {
                                        exp.printStackTrace();
                                    }
                                    VideoChatAnalytics.trackCallReceived(msg.isOffline, chatId, userId);
                                    return;
                                }

                                return;
                            }
                            return;
                        case 1567037:
                            if (mSubType.equals("3011")) {
                                // Caller side only. Unlike 3012 to 3014, this is not filtered by
                                // session.
                                if (isCaller()) {
                                    getAnswerEvent().setValue(msg);
                                    return;
                                }
                                return;
                            }
                            return;
                        case 1567038:
                            if (mSubType.equals(MessageConst.SUBTYPE_PEER_REJECT)) {
                                if (msg.isSameSessionAs(getChatId()) && isCaller()) {
                                    // Set before posting, so observers reading getReportFrom see
                                    // the peer-reject reason.
                                    setReportFrom("cr_vr_peer_reject");
                                    getRejectEvent().setValue(msg);
                                    return;
                                }
                                return;
                            }
                            return;
                        case 1567039:
                            if (mSubType.equals(MessageConst.SUBTYPE_CALLING_CANCEL)) {
                                if (msg.isSameSessionAs(getChatId()) && !isCaller()) {
                                    // Callee side only, same session.
                                    getPeerCancelEvent().setValue(msg);
                                    return;
                                }
                                return;
                            }
                            return;
                        case 1567040:
                            if (mSubType.equals(MessageConst.SUBTYPE_VIDEO_END)) {
                                // Delivered to both sides whenever the session matches.
                                if (msg.isSameSessionAs(getChatId())) {
                                    getHangupEvent().setValue(msg);
                                    return;
                                }
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            }

        };
        // Registration happens only here; the listener stays until onCleared removes it.
        ImManager.getInstance().addListener(VIDEO_CHAT, msgCallback);
    }


    public final void setSourceFrom(String sourceFrom) {
        this.sourceFrom = sourceFrom;
    }

    public final void setCameraEnabled(boolean cameraEnabled) {
        // Stored for the screen; nothing in this class reads cameraEnabled besides its getter.
        this.cameraEnabled = cameraEnabled;
    }

    /**
     * Keeps a type taken from the intent. Otherwise the caller gets CALLING and the callee gets
     * BEINGCALL.
     */
    public final void fillCallType() {
        if (callType == null) {
            // Example: caller true and no k_vct_type extra give CALLING.
            callType = caller ? CallType.CALLING : CallType.BEINGCALL;

        }
    }

    public final void setReportFrom(String reportFrom) {
        // The listener overwrites this on a peer reject, so a value set earlier is lost then.
        this.reportFrom = reportFrom;
    }

    public final void setCancelling(boolean cancelling) {
        // Public so callers can clear the guard; false lets the next cancelOrEndCall send a
        // request.
        this.cancelling = cancelling;
    }

    public final boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public final String getFrom() {
        return from;
    }

    public final MutableLiveData<BaseCustomMessage> getChatMessageEvent() {
        return chatMessageEvent;
    }

    public final MutableLiveData<BaseCustomMessage> getPeerCancelEvent() {
        return peerCancelEvent;
    }

    public final MutableLiveData<BaseCustomMessage> getAnswerEvent() {
        return answerEvent;
    }

    public final MutableLiveData<BaseCustomMessage> getRejectEvent() {
        return rejectEvent;
    }

    public final MutableLiveData<BaseCustomMessage> getHangupEvent() {
        return hangupEvent;
    }

    public final String getChatId() {
        return chatId;
    }

    public final long getPeerUserId() {
        PeerInfo peerInfo = getPeerUser();
        // -1 stands for no peer, which is the case before parseIntent publishes one.
        return peerInfo != null ? peerInfo.peerId : -1L;
    }

    public final String getPreFrom() {
        return preFrom;
    }

    public final MutableLiveData<Boolean> getCancelResult() {
        return cancelResult;
    }

    public final MutableLiveData<Boolean> getRefuseResult() {
        return refuseResult;
    }

    public final String getTag() {
        return tag;
    }

    public final PeerInfo getPeerUser() {
        // Null until parseIntent has set the LiveData value.
        return peerUser.getValue();
    }

    public final long getDurationSeconds() {
        // Integer division truncates. For example, a start of 10000 and now of 75500 gives 65. An
        // unset start gives 0.
        return startTimeMillis > 0 ? (SystemClock.elapsedRealtime() - startTimeMillis) / 1000 : 0;
    }


    public final String getReportFrom() {
        return reportFrom;
    }

    public final long getStartTimeMillis() {
        // Returns the raw elapsedRealtime value, not a duration.
        return startTimeMillis;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final boolean isVideoStarted() {
        return videoStarted;
    }

    public final boolean isForeground() {
        return foreground;
    }

    public final boolean isCaller() {
        return caller;
    }

    public final void endSession() {
        // Balance refresh is scheduled only for non-baby users and only after at least one full
        // second of call time.
        if (getDurationSeconds() > 0) {
            if (!UserSession.isBaby()) {
                UserBalanceManager.Companion.getInstance().scheduleRefresh();
            }
        }
    }
}
