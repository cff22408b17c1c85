/*
 * Lists the steps of a live chat in a RecyclerView, one ChatLiveItem per row, with items read
 * through getItem of the base adapter. The item's viewType picks one of two row layouts in
 * onCreateViewHolder. onBindViewHolder hands the item to the view holder, whose bind method sets
 * the text, background, avatar and text color according to the item's status.
 */
package com.drarivel.chat.ui.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.ui.BaseCherryAdapter;
import com.drarivel.video.R;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatLiveAdapter extends BaseCherryAdapter<ChatLiveAdapter.ChatLiveItem> {
    public ChatLiveAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the value the item was built with, so RecyclerView passes it back as viewType to
        // onCreateViewHolder and reuses rows only among items with the same value.
        return getItem(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatLiveItem item = getItem(position);
        // The cast holds because onCreateViewHolder creates only ChatLiveViewHolder instances.
        ChatLiveViewHolder viewHolder = (ChatLiveViewHolder) holder;
        viewHolder.bind(item);
    }

    @Override
    public ChatLiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Only viewType 2 (TYPE_OVER_ONE_LINE) gets the over-one-line layout; 0, 1 or any other
        // value falls back to chat_live_item.
        if (viewType == ChatLiveItem.TYPE_OVER_ONE_LINE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_live_over_one_line_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_live_item, parent, false);
        }
        return new ChatLiveViewHolder(view);
    }

    static class ChatLiveViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatarView;
        TextView contentView;

        /**
         * Both layouts must contain user_icon and item_content views, since bind uses the two
         * fields without null checks.
         */
        public ChatLiveViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.user_icon);
            contentView = itemView.findViewById(R.id.item_content);
        }

        public void bind(ChatLiveItem item) {
            GenericDraweeHierarchy hierarchy = avatarView.getHierarchy();

            contentView.setText(item.content);
            // Reset on every bind because an ended row swaps in its own background and rows are
            // recycled; without this, a reused row would keep the end-tip background.
            itemView.setBackgroundResource(R.drawable.user_info_bg);

            if (item.status == ChatLiveItem.STATUS_MATCHED) {
                // Gender 1 picks the female default avatar, and 0, 2 or any other value picks the
                // male one; the default is shown while avatarUrl loads or when it has none.
                if (item.gender == 1) {
                    hierarchy.setPlaceholderImage(R.drawable.meet_default_header_icon_female);
                } else {
                    hierarchy.setPlaceholderImage(R.drawable.meet_default_header_icon_male);
                }
                avatarView.setImageURI(item.avatarUrl);
                avatarView.setVisibility(View.VISIBLE);
            } else if (item.status == ChatLiveItem.STATUS_MATCHING) {
                // While matching, the current user's own avatar and sex are shown; with no stored
                // user, the male default.
                UserInfo userInfo = UserSession.getCurrentUser();
                if (userInfo != null && userInfo.sex == 1) {
                    hierarchy.setPlaceholderImage(R.drawable.meet_default_header_icon_female);
                } else {
                    hierarchy.setPlaceholderImage(R.drawable.meet_default_header_icon_male);
                }
                // Avatars ending in this path are not loaded, and a recycled row drops the image it
                // showed, leaving the default drawable chosen above.
                if (userInfo != null && !userInfo.getAvatar().endsWith("meet/avatar/tou.png")) {
                    avatarView.setImageURI(userInfo.getAvatar());
                } else {
                    avatarView.setImageURI((String) null);
                }
                avatarView.setVisibility(View.VISIBLE);
            } else if (item.status == ChatLiveItem.STATUS_ENDED) {
                itemView.setBackgroundResource(R.drawable.bg_freecall_end_tip);
                // INVISIBLE rather than GONE keeps the avatar's space in the layout.
                avatarView.setVisibility(View.INVISIBLE);
            } else if (item.status == ChatLiveItem.STATUS_CALLING) {
                // Calling and unknown statuses return before the color step, so their text keeps
                // whatever color the view already had; calling also leaves the avatar's image and
                // placeholder as they were.
                avatarView.setVisibility(View.VISIBLE);
                return;
            } else {
                return;
            }

            // Reached only for matched, matching and ended rows.
            contentView.setTextColor(MeetCherryApp.getInstance().getResources().getColor(R.color.common_white));
        }
    }

    public static class ChatLiveItem {
        public static final int STATUS_MATCHING = 1;
        public static final int STATUS_MATCHED = 2;
        public static final int STATUS_CALLING = 3;
        public static final int STATUS_ENDED = 4;

        /**
         * Private, so code outside this file passes the raw value 2 to get the over-one-line
         * layout.
         */
        private static final int TYPE_OVER_ONE_LINE = 2;

        public String avatarUrl;
        public String content;
        public int status;
        public int gender;
        int viewType;

        public ChatLiveItem(String avatarUrl, String content, int status, int gender, int viewType) {
            this.avatarUrl = avatarUrl;
            this.content = content;
            this.status = status;
            this.gender = gender;
            this.viewType = viewType;
        }
    }
}
