/*
 * Shows a profile page for one UserBrief passed in the intent, then loads the full UserProfile to
 * fill the age, text, media strip, banner and gift grid. detail stays null until that load
 * succeeds, and chat, video chat and like each fall back to the brief or wait on it. The like
 * count and liked flag live in PrefStore per profile, and the liked flag also keys on the
 * signed-in user. Clicks open a chat, start a video chat, record a like, or show a reusable report
 * dialog, and page shows and clicks go to EventTracker with the from label.
 */
package com.drarivel.chat.ui.baby;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.im.ConversationCherryActivity;
import com.drarivel.chat.im.SeduceManager;
import com.drarivel.chat.im.model.ConversationWrapper;
import com.drarivel.chat.network.AnchorLikeReporter;
import com.drarivel.chat.network.ResultCallback;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.api.BabyApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.UserBrief;
import com.drarivel.chat.network.model.UserProfile;
import com.drarivel.chat.network.model.VideoChatConfig;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.BaseCherryActivity;
import com.drarivel.chat.ui.VideoChatLauncher;
import com.drarivel.chat.ui.list.ListItem;
import com.drarivel.chat.ui.videochat.PeerInfo;
import com.drarivel.chat.ui.widget.CherryDialog;
import com.drarivel.chat.utils.CommonConfigUtil;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.chat.utils.NetworkUtils;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class BabyInfoCherryActivity extends BaseCherryActivity implements View.OnClickListener {
    /**
     * Read from the intent in onCreate. It must be non-null, since onCreate and initViews read its
     * userId at once.
     */
    private UserBrief baby;
    private ArrayList<String> imgUrls = new ArrayList<>();
    private SimpleDraweeView bannerView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView likeCountView;
    private ImageView likeButton;
    private BabyImageAdapter adapter = new BabyImageAdapter();
    private NestedScrollView scrollView;
    private LinearLayout giftLayout;
    private View bottomLayout;
    /**
     * Source label from the caller. It is copied into every event map and into the chat and video
     * chat launches.
     */
    private String from;
    /**
     * Full profile. It is null until loadDetail succeeds and stays null after an error.
     */
    private UserProfile detail;
    private TextView costView;
    private Bitmap cachedBitmap;
    private String videoUrl;
    /**
     * Shown like total, kept equal to the value stored under cr_k_ba_li_c plus the profile's
     * userId.
     */
    private int likeCount;
    private boolean liked;
    private CherryDialog reportDialog;

    /**
     * The baby extra travels as a Serializable, and onCreate reads both extras back under the same
     * keys.
     */
    public static void start(Context context,UserBrief baby, String from) {
        Intent intent = new Intent(context, BabyInfoCherryActivity.class);
        intent.putExtra("baby", baby);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_info);
        scrollView = findViewById(R.id.scroll_view);
        bottomLayout = findViewById(R.id.bottom_layout);
        // Both extras are read before initViews, which uses baby.userId for the like keys.
        baby = (UserBrief) getIntent().getSerializableExtra("baby");
        from = getIntent().getStringExtra("from");
        initViews();
        // loadDetail runs after initViews, so the views it fills already exist.
        loadDetail();
        HashMap<String, String> map = new HashMap<>();
        map.put("cr_k_from",from);
        map.put("cr_baby_id",baby.userId);
        EventTracker.reportPageShowWithParams("baby_detail_p",map);

        // The listener removes itself first, so the padding is set only once, after the first
        // layout. The scroll view is padded by the bottom bar's height plus 6dp so the end of the
        // content can scroll clear of the bar; on a screen where 6dp is 18px, a 120px bar gives
        // 138px.
        bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int bottomHeight = bottomLayout.getHeight();
                scrollView.setPadding(0, 0, 0, bottomHeight + DisplayUtils.dpToPx(6));
                
            }
        });
    }


    private void initViews() {
        bannerView = findViewById(R.id.banner_top);
        titleView = findViewById(R.id.tv_title);
        likeButton = findViewById(R.id.iv_zan);
        descriptionView = findViewById(R.id.tv_description);
        giftLayout = findViewById(R.id.id_gift_layout);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.iv_chat).setOnClickListener(this);
        findViewById(R.id.video_chat).setOnClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.myShowList);

        recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private final int firstItemLeft = DisplayUtils.dpToPx(BabyInfoCherryActivity.this, 15);
            private final int otherItemLeft = DisplayUtils.dpToPx(BabyInfoCherryActivity.this, 10);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The first item gets 15dp and the rest get 10dp. A view with no adapter position
                // returns -1 and so gets 10dp.
                int pos = parent.getChildAdapterPosition(view);
                outRect.left = pos == 0 ? firstItemLeft : otherItemLeft;
            }
        });
        recyclerView.setAdapter(adapter);
        likeButton.setOnClickListener(this);

        loadCoinCost();

        // The default of -1 forces seeding on a first visit. Any stored value under 500 is
        // replaced by a random count from 500 to 4999 (nextInt(4500) gives 0 to 4499), and the
        // count is saved so later visits show the same number. A stored 1234 is kept as it is.
        likeCount = PrefStore.getInt("cr_k_ba_li_c" + baby.userId, -1);
        if (likeCount < 500){
            likeCount = new Random().nextInt(4500) + 500;
            PrefStore.putInt("cr_k_ba_li_c" + baby.userId,likeCount);
        }
        // The key holds both the signed-in user id and the profile id, so the liked flag is kept
        // per account and per profile.
        liked = PrefStore.getBoolean("cr_k_s_c_za_" + UserSession.getUserId() + "_" + baby.userId,false);
        likeButton.setImageResource(liked ? R.mipmap.meet_zan_select : R.mipmap.meet_zan);
        findViewById(R.id.iv_report_baby).setOnClickListener(view -> {
            // The dialog is built on the first tap and reused after that. The isShowing check
            // stops a second show while it is open.
            if(null == reportDialog) {
                CherryDialog.Builder builder = new CherryDialog.Builder(BabyInfoCherryActivity.this);
                builder.setLayoutRes(R.layout.meet_dialog_report);
                builder.setWidthRatio(1f);
                builder.setGravity(Gravity.BOTTOM);
                builder.setCancelable(true);
                builder.setClickViewIds(R.id.item_pornography, R.id.item_harassment, R.id.item_firearms,
                        R.id.item_suicide, R.id.item_childbully, R.id.item_severeviolence,
                        R.id.item_advertisment, R.id.item_scam, R.id.item_infringement, R.id.item_other);
                builder.setOnButtonClickListener((source, clickedView, dialog) -> {
                    // All ten report items land here. With a network it shows the reported toast
                    // and closes; without one it shows an error toast and stays open.
                    if (NetworkUtils.isNetworkConnected(BabyInfoCherryActivity.this)) {
                        Toast.makeText(BabyInfoCherryActivity.this, R.string.reported, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(BabyInfoCherryActivity.this, R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
                    }
                });

                reportDialog = builder.build();
            }
            if (!reportDialog.isShowing()) {
                reportDialog.show();
            }
        });
    }

    private void loadDetail() {
        // A null profile is ignored and errors are dropped, which leaves detail null and the page
        // showing only the brief's data.
        BaseCherryActivity.enqueueRequest(RetrofitClient.createService(BabyApi.class).getBabyInfo(baby.userId), new ResultCallback<UserProfile>() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                if (userProfile != null) {
                    detail = userProfile;
                    bindDetail(userProfile);
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    private void bindDetail(UserProfile detail) {
        TextView ageAndLocationView = findViewById(R.id.tv_age_and_location_info);
        // Shows age and country as "24 / Spain", or just "24" when the country is empty.
        if(!TextUtils.isEmpty(detail.country)) {
            ageAndLocationView.setText(detail.age + " / " + detail.country);
        } else {
            ageAndLocationView.setText(String.valueOf(detail.age));
        }
        String lang = Locale.getDefault().getLanguage();
        likeCountView = findViewById(R.id.tvLikeCount);
        likeCountView.setText(String.valueOf(likeCount));
        titleView.setText(detail.nickName);
        Map<String, String> des = detail.introduction;
        if (des != null) {
            // The introduction map is keyed by the device language code. When that key is absent
            // it falls back to en, and if en is also missing, get returns null.
            if (!des.containsKey(lang)) {
                lang = "en";
            }
            descriptionView.setText(des.get(lang));
        }
        // Online state comes from the brief passed in, not from the loaded profile. Any status
        // other than online or busy clears the icon.
        if ("online".equals(baby.status)) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.meet_baby_online, 0);
        } else if ("busy".equals(baby.status)) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.meet_baby_busy, 0);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        videoUrl = detail.videoIntroduction;
        // The video entry is added before the images, so it sits at position 0 and gets the wider
        // first-item margin.
        if (!TextUtils.isEmpty(videoUrl)) {
            adapter.getItems().add(new VideoItem(videoUrl));
        }
        ArrayList<ListItem> list = adapter.getItems();
        List<String> urls = new ArrayList<>();
        String avatar = detail.avatar;
        if (!TextUtils.isEmpty(avatar)) {
            // avatar holds comma-separated URLs. "a.jpg, b.jpg" adds two image entries, a.jpg and
            // b.jpg, and the first trimmed URL becomes the banner.
            for (String url : avatar.split(",")) {
                list.add(new ImageItem(url.trim()));
                urls.add(url.trim());
            }
        }
        if (urls.size() > 0) {
            bannerView.setImageURI(urls.get(0));
        }
        // Items go into the adapter's live list, so the adapter is told only once, after both the
        // video and the images are in.
        adapter.notifyDataSetChanged();
        // Old gift views are cleared before the gifts are added in list order.
        giftLayout.removeAllViews();
        if (detail.gifts != null) {
            for (UserProfile.GiftInfo gift : detail.gifts) {
                addGiftView(gift);
            }
        }
    }


    private void addGiftView(UserProfile.GiftInfo gift) {
        // Inflate custom layout
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with giftLayout as parent without attaching gives the view
        // LinearLayout.LayoutParams, which the cast below relies on.
        LinearLayout giftView = (LinearLayout) inflater.inflate(R.layout.received_gift_item, giftLayout, false);

        SimpleDraweeView iconView = giftView.findViewById(R.id.gift_icon);
        TextView countText = giftView.findViewById(R.id.gift_count);
        countText.setText("x " + gift.giftCount);
        iconView.setImageURI(gift.giftUrl);
        // Fit four gifts per row
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) giftView.getLayoutParams();
        // The width uses integer division. On a 1080px screen where 20dp is 60px, each cell is
        // (1080 - 60) / 4 = 255px.
        layoutParams.width= (getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(20)) / 4;
        // Add view to LinearLayout
        giftLayout.addView(giftView,layoutParams);
    }


    private void openChat() {
        RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, baby.userId,
                new RongIMClient.ResultCallback<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        // When there is no stored conversation, one is created locally. It uses
                        // the loaded nickname, or the brief's nickname if details have not
                        // arrived. A failed lookup opens the chat the same way.
                        if (conversation == null) {
                            String nickName = baby.nickName;
                            if (detail != null) {
                                nickName = detail.nickName;
                            }
                            conversation = Conversation.obtain(Conversation.ConversationType.PRIVATE, baby.userId, nickName);
                        }
                        // The string baby_detail_p and the from label are passed along with the
                        // launch.
                        ConversationCherryActivity.launch(BabyInfoCherryActivity.this, new ConversationWrapper(conversation),
                                "baby_detail_p",from);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        onSuccess(null);
                    }
                });
    }

    private void startVideoChat() {
        // Starts from the brief's values, with gender 1 and age 0 as defaults and the first
        // trimmed avatar URL. If detail has loaded, its gender, age, country, nickname and first
        // avatar replace them.
        String nickname = baby.nickName;
        String avatar = "";
        if (!TextUtils.isEmpty(baby.avatar)) {
            avatar = baby.avatar.split(",")[0].trim();
        }
        int gender = 1;
        String country = baby.country;
        int age = 0;
        if (detail != null) {
            gender = detail.sex;
            age = detail.age;
            if (!TextUtils.isEmpty(detail.avatar)) {
                avatar = detail.avatar.split(",")[0].trim();
            }
            country = detail.country;
            nickname = detail.nickName;
        }

        // baby.userId must be numeric text, because Long.parseLong throws NumberFormatException
        // otherwise. The brief's status is passed along as remark.
        PeerInfo peerInfo = new PeerInfo(Long.parseLong(baby.userId), nickname, avatar, gender, country, age, true);
        peerInfo.remark = baby.status;
        VideoChatLauncher.startVideoChat(this, peerInfo, from);
    }

    @Override
    public void onClick(View v) {
        HashMap<String, String> map;
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.iv_chat:
                openChat();
                map = buildEventParams();
                EventTracker.reportPageClick("btn_bd_message",map);
                break;
            case R.id.video_chat:
                startVideoChat();
                map = buildEventParams();
                EventTracker.reportPageClick("btn_bd_video",map);
                break;
            case R.id.iv_zan:
                // likeCountView is set only in bindDetail, right after detail is assigned. This
                // check therefore also keeps the detail.userId calls below from running before the
                // profile loads.
                if (likeCountView == null) {
                    return;
                }
                // This flag is written on every click that gets past the check above, even when
                // the profile is already liked.
                PrefStore.putBoolean("cr_k_c_b_l",true);
                if (!liked) {
                    liked = true;
                    likeButton.setImageResource(R.mipmap.meet_zan_select);
                    // The new total is shown and stored before the field itself is raised, so 1234
                    // becomes 1235 on screen, in PrefStore and in likeCount.
                    likeCountView.setText(String.valueOf(likeCount + 1));
                    PrefStore.putInt("cr_k_ba_li_c" + baby.userId, likeCount + 1);
                    PrefStore.putBoolean("cr_k_s_c_za_" + UserSession.getUserId() + "_" + baby.userId, true);
                    likeCount++;
                }else{
                   // A repeated tap returns here, so it sends no events and no like report.
                   return;
                }
                EventTracker.reportPageClick("btn_bd_like",buildEventParams());
                SeduceManager.Companion.sendSeduceWithConfigChance(detail.userId);
                AnchorLikeReporter.reportLikeAnchor(detail.userId);
                break;
            default:
                break;
        }
    }

    /**
     * Every click event carries the profile id, the from label and the user's pay tier.
     */
    private HashMap<String, String> buildEventParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("cr_baby_id",baby.userId);
        map.put("cr_k_from",from);
        map.put("user_type", EventTracker.getPayTier());
        return map;
    }
    private void loadCoinCost() {
        costView = findViewById(R.id.tv_cost);
        // A cached config sets the price text at once. Otherwise the config is fetched, and the
        // reply is dropped if the activity is finishing or destroyed, the config is null or the
        // view is missing.
        VideoChatConfig config = CommonConfigUtil.getCommonConfig();
        if (config != null) {
            String unit = getString(R.string.baby_info_coin_unit, config.videoChatPrice);
            costView.setText(unit);
        } else {
            CommonConfigUtil.fetchCommonConfig(new ResultCallback<VideoChatConfig>() {
                @Override
                public void onSuccess(VideoChatConfig config) {
                    if (isFinishing() || isDestroyed() || config == null || costView == null) {
                        return;
                    }
                    String unit = getString(R.string.baby_info_coin_unit, config.videoChatPrice);
                    costView.setText(unit);
                }

                @Override
                public void onError(Throwable throwable) {

                }
            });
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's bitmap is released after super.onDestroy. cachedBitmap is recycled only if
        // it is not already recycled, and then cleared.
        adapter.recycleBitmap();
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }
}
