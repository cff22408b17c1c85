/*
 * Binds SimpleUser rows to item_like_me views and wires two actions on each row, both tagged with
 * the source "likeme_p". A tap on the row opens the profile screen from the hosting fragment's
 * activity, and the video button starts a video chat with that user. The list is held as given,
 * and one 52dp avatar loader serves all rows.
 */
package com.drarivel.chat.im.conversationlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.module.sayhi.AvatarLoader;
import com.drarivel.chat.network.model.SimpleUser;
import com.drarivel.chat.network.model.UserBrief;
import com.drarivel.chat.ui.VideoChatLauncher;
import com.drarivel.chat.ui.baby.BabyInfoCherryActivity;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * The rows of the who-likes-me list: avatar, name and age, country, and a video call button. A tap
 * on the row opens the profile.
 */
public class LikeMeAdapter extends RecyclerView.Adapter<LikeMeAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView head;
        final TextView name;
        final TextView address;
        final View video;

        ViewHolder(View view) {
            super(view);
            head = view.findViewById(R.id.like_head);
            name = view.findViewById(R.id.like_name);
            address = view.findViewById(R.id.like_address);
            video = view.findViewById(R.id.like_video);
        }
    }

    private final List<SimpleUser> users;
    private final Fragment fragment;
    private final AvatarLoader avatarLoader;

    public LikeMeAdapter(List<SimpleUser> users, Fragment fragment) {
        this.users = users;
        this.fragment = fragment;
        int avatarSize = DisplayUtils.dpToPx(52);
        avatarLoader = new AvatarLoader(avatarSize, avatarSize);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_like_me, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SimpleUser user = users.get(position);
        avatarLoader.load(holder.head, user.avatar);
        // For example, nickName Ann and age 24 show as "Ann, 24".
        holder.name.setText(user.nickName + ", " + user.age);
        holder.address.setText(user.country);
        holder.itemView.setOnClickListener(v -> {
            // The profile screen gets a UserBrief with only the user id set here.
            UserBrief brief = new UserBrief();
            brief.userId = String.valueOf(user.userId);
            // requireActivity throws IllegalStateException if the fragment is no longer attached
            // when the tap arrives.
            BabyInfoCherryActivity.start(fragment.requireActivity(), brief, "likeme_p");
        });
        // The numeric user id is passed as a string, with the same source tag as the profile tap.
        holder.video.setOnClickListener(v -> VideoChatLauncher.startVideoChat(String.valueOf(user.userId), "likeme_p", true, true));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
