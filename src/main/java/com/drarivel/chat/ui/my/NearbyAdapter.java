/*
 * Binds nearby-user rows and runs the action behind each row's tip button. bindItem fills
 * distance, name, first avatar and status icon, then reads a per-user "greeted" preference that
 * picks both the button icon and what a tap does. A tap first reports an event, then sets the
 * flag, then either sends a random greeting through sendGreeting or opens a video chat through
 * startVideoChat. sendGreeting and its RongCloud error callback share that flag, and
 * notifyDataSetChanged rebinds rows so the icon matches it.
 */
package com.drarivel.chat.ui.my;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.im.GreetingMessenger;
import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.im.SeduceManager;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.im.model.MessageType;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.NearbyUser;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.BaseCherryFragment;
import com.drarivel.chat.ui.VideoChatLauncher;
import com.drarivel.chat.ui.adapter.BaseAdapter;
import com.drarivel.chat.ui.adapter.BaseViewHolder;
import com.drarivel.chat.ui.videochat.PeerInfo;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The host fragment is kept so greetings can read string resources and show toasts, and so async
 * results can check whether the view still exists.
 */
public final class NearbyAdapter extends BaseAdapter<NearbyUser> {
    private final BaseCherryFragment fragment;

    public NearbyAdapter(BaseCherryFragment baseFragment) {
        Intrinsics.checkParameterIsNotNull(baseFragment, "baseFragment");
        this.fragment = baseFragment;
    }

    /**
     * Unknown status values leave the icon's visibility and background as they were, so a recycled
     * row keeps its previous state.
     */
    public void setUserStatusIcon(ImageView imageView, String userStatus) {
        Intrinsics.checkParameterIsNotNull(imageView, "imageView");
        Intrinsics.checkParameterIsNotNull(userStatus, "userStatus");
        // The three checks are separate ifs that compare the exact lowercase strings, so "Online"
        // matches none of them.
        if (Intrinsics.areEqual("online", userStatus)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundResource(R.drawable.bg_user_status_online);
        }
        if (Intrinsics.areEqual("busy", userStatus)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundResource(R.drawable.bg_user_status_busy);
        }
        if (Intrinsics.areEqual("offline", userStatus)) {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindItem(BaseViewHolder baseViewHolder, int position, int viewType, NearbyUser nearbyUser) {
        Intrinsics.checkParameterIsNotNull(baseViewHolder, "holder");
        Intrinsics.checkParameterIsNotNull(nearbyUser, "dataItem");
        TextView distanceText = (TextView) baseViewHolder.findView(R.id.nearby_baby_dis);
        if (distanceText != null) {
            // The raw distance is divided by 100 before the km suffix, so 250 shows as "2.5km" and
            // 300 as "3.0km".
            distanceText.setText(String.valueOf(((float) nearbyUser.distance) / 100.0f) + "km");
        }
        TextView nameText = (TextView) baseViewHolder.findView(R.id.nearby_baby_name);
        if (nameText != null) {
            nameText.setText(nearbyUser.nickName + ", " + nearbyUser.age);
        }
        String avatar = nearbyUser.avatar;
        Intrinsics.checkExpressionValueIsNotNull(avatar, "dataItem.avatar");
        // The avatar field holds comma-separated entries and only the first is shown, so
        // "a.jpg,b.jpg" loads a.jpg.
        List avatars = StringsKt.split(avatar, new String[]{","}, false, 0);
        if (!avatars.isEmpty()) {
            SimpleDraweeView simpleDraweeView = (SimpleDraweeView) baseViewHolder.findView(R.id.nearby_baby_icon);
            if (simpleDraweeView != null) {
                simpleDraweeView.setImageURI((String) avatars.get(0));
            }
        }
        // The key is the fixed prefix, the logged-in user's id, "_" and the peer's id, so the flag
        // is kept per pair of users. The click listener, buildTrackParams and the RongCloud error
        // path rebuild the same key, and all of them must stay identical.
        StringBuilder sb = new StringBuilder();
        sb.append("cr_k_s_s_hi_");
        sb.append(UserSession.getUserId());
        sb.append("_");
        String userId = nearbyUser.userId;
        sb.append(userId);
        String greetedKey = sb.toString();
        // This value is read when the row binds and is captured by the listener below, so a tap
        // acts on the state from the last bind, not on the current preference.
        boolean greeted = PrefStore.getBoolean(greetedKey, false);
        ImageView tipIcon = (ImageView) baseViewHolder.findView(R.id.nearby_tip);
        if (tipIcon != null) {
            tipIcon.setImageResource(greeted ? R.mipmap.ic_video : R.mipmap.meet_nearby_hi);
        }
        if (tipIcon != null) {
            tipIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The event is built before the flag is written, so its btn_state gives the
                    // state from before this tap.
                    EventTracker.reportEvent("nearby_btn", buildTrackParams(nearbyUser));
                    StringBuilder keyBuilder = new StringBuilder();
                    keyBuilder.append("cr_k_s_s_hi_");
                    keyBuilder.append(UserSession.getUserId());
                    keyBuilder.append("_");
                    keyBuilder.append(nearbyUser.userId);
                    // The flag is set before either action. Only the RongCloud error path clears
                    // it again.
                    PrefStore.putBoolean(keyBuilder.toString(), true);
                    // Already greeted: start a video chat, otherwise send a greeting
                    if (greeted) {
                        startVideoChat(nearbyUser);
                    } else {
                        sendGreeting(nearbyUser);
                        // Rebinding makes the row re-read the flag, so its icon switches to the
                        // video icon at once.
                        notifyDataSetChanged();
                    }
                }
            });
        }
        View statusView = baseViewHolder.findView(R.id.chat_item_status);
        if (statusView != null) {
            ImageView statusIcon = (ImageView) statusView;
            String status = nearbyUser.userStatus;
            Intrinsics.checkExpressionValueIsNotNull(status, "dataItem.userStatus");
            setUserStatusIcon(statusIcon, status);
            return;
        }
        // The row layout must contain chat_item_status, otherwise binding ends in a
        // NullPointerException.
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * Builds tracking parameters: the peer id, btn_state ("phone" if already greeted, "sayhi" if
     * not) and the payment tier from EventTracker.
     */
    private final HashMap<String, String> buildTrackParams(NearbyUser nearbyUser) {
        HashMap<String, String> hashMap = new HashMap<>();
        String userId = nearbyUser.userId;
        Intrinsics.checkExpressionValueIsNotNull(userId, "nearbyItem.userId");
        hashMap.put("cr_baby_id", userId);
        StringBuilder sb = new StringBuilder();
        sb.append("cr_k_s_s_hi_");
        sb.append(UserSession.getUserId());
        sb.append("_");
        String targetId = nearbyUser.userId;
        sb.append(targetId);
        hashMap.put("btn_state", PrefStore.getBoolean(sb.toString(), false) ? "phone" : "sayhi");
        hashMap.put("user_type", EventTracker.getPayTier());
        return hashMap;
    }

    private final void sendGreeting(NearbyUser nearbyUser) {
        Context context = this.fragment.requireContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "baseFragment.requireContext()");
        // The greeting array must not be empty, since nextInt(0) throws IllegalArgumentException.
        // The index is drawn once, so the sent text and the toast match.
        String[] hellos = context.getResources().getStringArray(R.array.txt_hellos);
        Intrinsics.checkExpressionValueIsNotNull(hellos, "baseFragment.requireCont\u2026Array(R.array.txt_hellos)");
        int helloIndex = new Random().nextInt(hellos.length);
        // With a RongCloud token the greeting is stored once the private conversation lookup
        // returns. Without one it goes through MessageSender right away.
        if (UserSession.hasRongCloudToken()) {
            RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, nearbyUser.userId, new RongIMClient.ResultCallback<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    TextMessage textMessage = TextMessage.obtain(hellos[helloIndex]);
                    String targetId = nearbyUser.userId;
                    Intrinsics.checkExpressionValueIsNotNull(textMessage, "textMessage");
                    // The fetched conversation is not read. Only the target id and the chosen text
                    // go to storeOutgoing.
                    GreetingMessenger.companion.storeOutgoing(targetId, textMessage, true);
                    // This result arrives asynchronously. Once the view is gone, requireContext
                    // for the toast could fail, so only the toast is skipped.
                    if (getFragment().getView() == null) {
                        return;
                    }
                    Toast.makeText(getFragment().requireContext(), hellos[helloIndex], Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    // Nothing was sent, so the peer is not marked greeted and the next tap greets
                    // again.
                    Intrinsics.checkParameterIsNotNull(errorCode, "errorCode");
                    PrefStore.putBoolean("cr_k_s_s_hi_" + UserSession.getUserId() + "_" + nearbyUser.userId, false);
                    // Rebinding restores the "hi" icon on this row.
                    notifyDataSetChanged();
                }
            });
        } else {
            MessageSender.send(MessageType.TEXT, true, nearbyUser.userId, hellos[helloIndex]);
            // storeOutgoing posts the same two events on the path with a RongCloud token.
            EventBusHelper.postInteger(1);
            EventBusHelper.postInteger(2);
            Toast.makeText(this.fragment.requireContext(), hellos[helloIndex], Toast.LENGTH_SHORT).show();
        }
        // This runs on both paths and right away, before any RongCloud result arrives. The peer id
        // must parse as a long, or NumberFormatException is thrown.
        SeduceManager.SeduceScheduler seduceScheduler = SeduceManager.Companion;
        String userId = nearbyUser.userId;
        Intrinsics.checkExpressionValueIsNotNull(userId, "nearbyItem.userId");
        seduceScheduler.sendSeduceWithAltChance(Long.parseLong(userId));
    }

    private final void startVideoChat(NearbyUser nearbyUser) {
        String userId = nearbyUser.userId;
        Intrinsics.checkExpressionValueIsNotNull(userId, "nearbyItem.userId");
        String age = nearbyUser.age;
        Intrinsics.checkExpressionValueIsNotNull(age, "nearbyItem.age");
        // The id is parsed as a long and the age as an int, and non-numeric values throw
        // NumberFormatException. The whole comma-separated avatar string is passed on, not only
        // its first entry.
        PeerInfo peerInfo = new PeerInfo(Long.parseLong(userId), nearbyUser.nickName, nearbyUser.avatar, 1, "", Integer.parseInt(age), true);
        // The application instance is used as context, and "cr_nearby_list" tags where the chat
        // was started from.
        VideoChatLauncher.startVideoChat(MeetCherryApp.getInstance(), "cr_nearby_list", peerInfo);
    }

    /**
     * Used by the RongCloud callback to reach the host fragment for its view check and toast
     * context.
     */
    public final BaseCherryFragment getFragment() {
        return this.fragment;
    }
}
