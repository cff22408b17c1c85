/*
 * Shows a list of UserCard rows, each with an avatar, nickname, tip icon and online-state icon,
 * and opens the boost dialog when any row is tapped. The list is supplied through setItems and
 * read by getItemCount and onBindViewHolder; a null list shows no rows.
 */
package com.drarivel.chat.im.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.network.model.UserCard;
import com.drarivel.chat.utils.BoostMeDialogHelper;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class BoostListAdapter extends RecyclerView.Adapter<BoostListAdapter.BoostViewHolder> implements View.OnClickListener {
    /**
     * Set only through setItems and null until then, which getItemCount treats as zero rows.
     */
    private List<UserCard> items;

    @Override
    public void onClick(View view) {
    }

    /**
     * Looks up the four views of item_boostme_list once per holder, so binding reuses them instead
     * of searching the layout again.
     */
    public class BoostViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView boostAvatar;
        private TextView boostNameText;
        private ImageView boostTipIcon;
        private ImageView boostStateIcon;


        public BoostViewHolder(View view){
            super(view);
            boostAvatar = view.findViewById(R.id.boost_head);
            boostNameText = view.findViewById(R.id.boost_name);
            boostTipIcon = view.findViewById(R.id.boost_tip_small);
            boostStateIcon = view.findViewById(R.id.boost_state);

        }
    }

    @Override
    public void onBindViewHolder(BoostViewHolder boostViewHolder, int position) {
        UserCard item = items.get(position);
        if (!TextUtils.isEmpty(item.avatar)) {
            // The avatar field can hold several comma-separated URLs, and only the first is shown.
            // For "a.jpg,b.jpg" the row loads "a.jpg"; a value with no comma loads as it is.
            String[] arrayAvatar = item.avatar.split(",");
            boostViewHolder.boostAvatar.setImageURI(arrayAvatar[0]);
        } else {
            // A recycled row drops the avatar it showed before.
            boostViewHolder.boostAvatar.setImageURI((String) null);
        }

        //tip icon
        boostViewHolder.boostTipIcon.setVisibility(View.VISIBLE);
        // state icon
        boostViewHolder.boostStateIcon.setVisibility(View.VISIBLE);
        // The state icon is visible only when status is exactly "online". Any other value,
        // including null, hides it, because the comparison is made on the literal.
        boostViewHolder.boostStateIcon.setVisibility("online".equals(item.status) ?
                View.VISIBLE : View.GONE);
        //name
        boostViewHolder.boostNameText.setText(item.nickName);

        // A new listener is set on every bind and replaces the one this holder carried for its
        // previous row.
        boostViewHolder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBoostClick(view);
                    }
                }
        );
    }

    /**
     * The view's context is cast to Activity, so the row must be inflated from an Activity context
     * or the cast throws before the dialog opens.
     */
    public void onBoostClick(View view){
        BoostMeDialogHelper.INSTANCE.showBoostMeDialog((Activity) view.getContext());
    }


    /**
     * Only swaps the list reference; no notify call is made here, so rows change when the caller
     * triggers a refresh.
     */
    public void setItems(List<UserCard> items) {
        this.items = items;
    }



    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public BoostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because RecyclerView attaches the row view itself.
        return new BoostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_boostme_list,parent,false));
    }

}
