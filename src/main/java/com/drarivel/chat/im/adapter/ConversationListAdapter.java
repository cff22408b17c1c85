/*
 * Binds ConversationItem rows to item_conversation views. Each row shows the conversation's own
 * title at first, then the cached Rong user's name and avatar when the async load returns. Each
 * bind tags the row view with its targetId, and the load callback writes only while the tag still
 * matches. This keeps a recycled row from showing another user. The preview text comes from
 * routing the latest message through MessageRouter into an IMDispatcher that maps each kind of
 * message to a label.
 */
package com.drarivel.chat.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.greendao.RongUserBean;
import com.drarivel.chat.greendao.RongUserRepository;
import com.drarivel.chat.im.manager.MessageRouter;
import com.drarivel.chat.im.message.GiftMessage;
import com.drarivel.chat.im.message.IMDispatcher;
import com.drarivel.chat.im.message.MatchMessage;
import com.drarivel.chat.im.model.ConversationInfo;
import com.drarivel.chat.im.model.ConversationItem;
import com.drarivel.chat.module.sayhi.AvatarLoader;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.chat.utils.TimeUtils;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.List;

/**
 * The rows of the conversation list: avatar with online status, name, last message, time and
 * unread count; pinned rows have their own background. A tap on the row (chat_item_view) or on the
 * avatar (chat_item_header_click), and a long press on the row, go to the listener.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<ConversationListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v, ConversationItem data);

        void onItemLongClick(View v, ConversationItem data);
    }

    /**
     * Looks each view up once per inflated row, so later binds reuse the references.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View headerClick;
        final SimpleDraweeView header;
        final ImageView status;
        final TextView title;
        final TextView content;
        final TextView time;
        final TextView count;

        ViewHolder(View view) {
            super(view);
            headerClick = view.findViewById(R.id.chat_item_header_click);
            header = view.findViewById(R.id.chat_item_header);
            status = view.findViewById(R.id.iv_online_status);
            title = view.findViewById(R.id.chat_item_title);
            content = view.findViewById(R.id.chat_item_content);
            time = view.findViewById(R.id.chat_item_time);
            count = view.findViewById(R.id.chat_item_count);
        }
    }

    /**
     * Held as given and not copied, so changes the caller makes show up at the next bind or count.
     */
    private final List<ConversationItem> items;
    private final Context context;
    /**
     * One loader serves every row, sized to a 52dp square avatar.
     */
    private final AvatarLoader avatarLoader;
    /**
     * May be null, in which case taps and long presses do nothing.
     */
    private OnItemClickListener listener;

    public ConversationListAdapter(List<ConversationItem> items, Context context) {
        this.items = items;
        this.context = context;
        int avatarSize = DisplayUtils.dpToPx(52);
        avatarLoader = new AvatarLoader(avatarSize, avatarSize);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ConversationItem item = items.get(position);
        ConversationInfo conversation = item.getConversation();
        final String targetId = conversation.getTargetId();
        // Set on every bind, because a recycled view may still carry a pinned background.
        holder.itemView.setBackgroundResource(conversation.isTop() ? R.color.chat_pinned_bg : R.color.chat_row_bg);

        // Name and avatar come from the user cache; a recycled row ignores an older answer.
        holder.itemView.setTag(targetId);
        // Shows the conversation's title first, so the row has a name while the user loads.
        holder.title.setText(conversation.getTitle());
        RongUserRepository.loadRongUser(targetId, false, new RongUserRepository.RongUserCallback() {
            @Override
            public void onSuccess(RongUserBean bean) {
                // For example, a row is bound to A and then recycled for B before A's answer
                // arrives: the tag now reads B, so A's answer is dropped.
                if (targetId.equals(holder.itemView.getTag())) {
                    holder.title.setText(bean.getUserName());
                    avatarLoader.load(holder.header, bean.getUserIcon());
                }
            }

            @Override
            public void onError() {
            }
        });

        holder.content.setText(summary(conversation.getLatestMessage()));
        long sentTime = conversation.getSentTime();
        // A time of 0 or less shows as empty; otherwise the format pattern is chosen by comparing
        // the sent time with now.
        holder.time.setText(sentTime > 0 ? TimeUtils.formatTime(sentTime, TimeUtils.getFormatPattern(sentTime, System.currentTimeMillis())) : "");
        int unread = conversation.getUnreadCount();
        // Hidden at zero, but the text is still set, so the view never keeps a count from an older
        // bind.
        holder.count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.count.setText(String.valueOf(unread));

        // equals is called on the constant, so a null status falls through to the hidden branch.
        if ("online".equals(item.getStatus())) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setImageResource(R.drawable.chat_status_online);
        } else if ("busy".equals(item.getStatus())) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setImageResource(R.drawable.chat_status_busy);
        } else {
            holder.status.setVisibility(View.GONE);
        }

        // One handler for the row and the avatar, so both report the same item; the listener field
        // is read at tap time, so a listener set after binding still receives the tap.
        View.OnClickListener click = v -> {
            if (listener != null) {
                listener.onItemClick(v, item);
            }
        };
        holder.itemView.setOnClickListener(click);
        holder.headerClick.setOnClickListener(click);
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onItemLongClick(v, item);
            }
            // Consumes the long press even when no listener is set, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The last message in one line: a text as it is, any other kind by its label.
     */
    private String summary(MessageContent message) {
        // A conversation with no latest message shows an empty preview.
        if (message == null) {
            return "";
        }
        // A one-element array lets the anonymous dispatcher write the result. dispatchMessage must
        // call back before it returns, because the value is read right after. A message that
        // triggers none of these callbacks gives an empty string.
        final String[] text = {""};
        MessageRouter.dispatchMessage(message, new IMDispatcher() {
            @Override public void textMgs(TextMessage msg) { text[0] = msg.getContent(); }
            @Override public void giftIm(GiftMessage msg) { text[0] = context.getString(R.string.meet_notify_gift_str); }
            @Override public void imageMgs(ImageMessage msg) { text[0] = context.getString(R.string.meet_notify_img_str); }
            // A seduce image shares the label of an ordinary image.
            @Override public void seduceImage(String url) { text[0] = context.getString(R.string.meet_notify_img_str); }
            @Override public void voiceMgs(VoiceMessage msg) { text[0] = context.getString(R.string.meet_notify_auto_str); }
            @Override public void seduceVoice(String url, int duration) { text[0] = context.getString(R.string.meet_notify_auto_str); }
            @Override public void seduceVideo(String url) { text[0] = context.getString(R.string.meet_notify_video_str); }
            @Override public void matchUser(MatchMessage msg) { text[0] = context.getString(R.string.meet_notify_match_str); }
            @Override public void matchBaoBao(MatchMessage msg) { text[0] = context.getString(R.string.meet_notify_match_str); }
            // A seduce call shows as a missed video call.
            @Override public void seduceCall() { text[0] = context.getString(R.string.chat_missed_video_call); }
            // Cancel and end share one status label; the tip text does not appear in the preview.
            @Override public void videoCancel(String tip) { text[0] = context.getString(R.string.meet_notify_video_status_str); }
            @Override public void videoEnd(String tip) { text[0] = context.getString(R.string.meet_notify_video_status_str); }
            @Override public void videoReject(String tip) { text[0] = context.getString(R.string.meet_conversation_reject); }
            @Override public void videoBusy(String tip) { text[0] = context.getString(R.string.meet_conversation_busy); }
            @Override public void videoTimeout(String tip) { text[0] = context.getString(R.string.meet_notify_time_out_str); }
        });
        return text[0];
    }
}
