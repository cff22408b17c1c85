/*
 * Holds the state of one baby's feed card: the baby, flags for foreground, playback and first
 * rendered frame, and two LiveData streams that the fragment observes. Cover loading runs on a
 * worker thread and posts the bitmap back. Conversation loading asks the IM client and publishes a
 * conversation for the chat screen. Likes are stored in preferences, keyed by the current user and
 * the baby id.
 */
package com.drarivel.chat.ui.babyfeed;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drarivel.chat.cache.BitmapCache;
import com.drarivel.chat.im.model.ConversationInfo;
import com.drarivel.chat.im.model.ConversationWrapper;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.UserParcel;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.utils.MediaUtils;
import com.drarivel.chat.utils.thread.ThreadUtils;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public final class BabyViewModel extends ViewModel {

    private UserParcel baby;

    /**
     * Set true once the video renders its first frame, and read when a play event is reported.
     */
    private boolean videoShown;

    private MutableLiveData<Bitmap> cover = new MutableLiveData<>();

    private MutableLiveData<ConversationInfo> conversation = new MutableLiveData<>();

    private boolean foreground;

    /**
     * Mirrors the shared playing flag from VpViewModel, not this page's own player state.
     */
    private boolean playbackStarted;

    public final void setBaby(UserParcel baby) {
        this.baby = baby;
    }

    /**
     * Writes a global flag and a per-user, per-baby flag, and isLiked reads only the second. For
     * user 42 and anchor 7 the key ends in 42_7. A null anchor stores nothing.
     */
    public final void markLiked(Long anchor) {
        if (anchor == null) {
            return;
        }
        PrefStore.putBoolean("cr_k_c_b_l", true);
        PrefStore.putBoolean("cr_k_s_c_za_" + UserSession.getUserId() + "_" + anchor, true);
    }

    public final void setVideoShown(boolean videoShown) {
        this.videoShown = videoShown;
    }

    /**
     * The result goes out through the conversation LiveData, and the fragment answers it by
     * opening the chat screen. On error nothing is published, so no chat opens.
     */
    public final void loadConversation(final UserParcel fedBaby) {
        if (fedBaby == null) {
            return;
        }

        RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, String.valueOf(fedBaby
                .getUserId()), new RongIMClient.ResultCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                // When no stored conversation exists yet, a new private one is built from the
                // baby's id and nickname so the chat can still open.
                if (conversation == null) {
                    conversation = Conversation.obtain(Conversation.ConversationType.PRIVATE, String.valueOf(fedBaby.getUserId())
                            , fedBaby.getNickName());
                }
                getConversationLiveData().setValue(new ConversationWrapper(conversation));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    /**
     * Runs off the main thread, hence postValue. The bitmap cache is tried first, and a frame is
     * pulled from the video only on a cache miss.
     */
    public final void loadCover(final String uriStr) {
        ThreadUtils.execute(new Runnable() {

            @Override
            public final void run() {
                Bitmap bitmap = BitmapCache.getInstance().getBitmap(uriStr);

                Bitmap display = bitmap == null ? MediaUtils.getVideoFrame(uriStr) : bitmap;

                getCoverLiveData().postValue(display);
            }
        });
    }

    public final void setPlaybackStarted(boolean playbackStarted) {
        this.playbackStarted = playbackStarted;
    }

    /**
     * A null anchor reads as not liked.
     */
    public final boolean isLiked(Long anchor) {
        if (anchor == null) {
            return false;
        }
        return PrefStore.getBoolean("cr_k_s_c_za_" + UserSession.getUserId() + "_" + anchor, false);
    }

    public final UserParcel getBaby() {
        return baby;
    }

    public final boolean isForeground() {
        return foreground;
    }

    public final void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public final MutableLiveData<ConversationInfo> getConversationLiveData() {
        return this.conversation;
    }

    public final MutableLiveData<Bitmap> getCoverLiveData() {
        return cover;
    }

    public final boolean isVideoShown() {
        return videoShown;
    }

    public final boolean isPlaybackStarted() {
        return playbackStarted;
    }
}
