/*
 * Shows one baby's intro video with a cover image, profile, like, chat, video-chat and report
 * actions. The baby comes from the fragment arguments and is handed to a fragment-scoped
 * BabyViewModel. An activity-scoped VpViewModel tells each page which baby is selected and whether
 * the shared playing flag is set. Observers on those two streams decide when this page plays or
 * pauses, and the foreground flag they set gates start and stop handling, the like-icon refresh
 * and play statistics. StatsReporter reads the same BabyViewModel to send click and play events.
 */
package com.drarivel.chat.ui.babyfeed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.ViewIds;
import com.drarivel.chat.im.ConversationCherryActivity;
import com.drarivel.chat.im.model.ConversationInfo;
import com.drarivel.chat.network.model.UserBrief;
import com.drarivel.chat.network.model.UserParcel;
import com.drarivel.chat.ui.VideoChatLauncher;
import com.drarivel.chat.ui.baby.BabyInfoCherryActivity;
import com.drarivel.chat.ui.widget.CherryDialog;
import com.drarivel.chat.ui.widget.DialogViewHolder;
import com.drarivel.chat.ui.videochat.PeerInfo;
import com.drarivel.chat.ui.widget.video.ListenerNotifier;
import com.drarivel.chat.ui.widget.video.VideoScaleMode;
import com.drarivel.chat.ui.widget.video.VideoTextureController;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.chat.utils.FormatUtils;
import com.drarivel.chat.utils.NetworkUtils;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;
import java.util.Objects;

public final class FedBabyFragment extends Fragment {

    /**
     * newInstance builds a page whose argument bundle carries the baby that onCreate reads back.
     */
    public static final Factory Companion = new Factory(null);

    /**
     * Created in onViewCreated and released in onDestroyView, so it is only valid while the view
     * exists.
     */
    private VideoTextureController videoView;
    private UserParcel baby;

    private BabyViewModel viewModel;
    private VpViewModel vpViewModel;
    private StatsReporter statsReporter;
    private final Handler mainHandler = new Handler();

    /**
     * Built on first use, so the activity must be attached by then. When the network is up, a tap
     * on any listed item shows a reported toast and closes the dialog; otherwise a network toast
     * is shown and the dialog stays open.
     */
    private final Lazy<CherryDialog> reportDialog = LazyKt.lazy(new Function0<CherryDialog>() {
        @Override
        public CherryDialog invoke() {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                throw new NullPointerException();
            }
            CherryDialog.Builder builder = new CherryDialog.Builder(activity);
            builder.setLayoutRes(R.layout.meet_dialog_report);
            builder.setWidthRatio(1.0F);
            builder.setGravity(Gravity.BOTTOM);
            builder.setCancelable(true);
            builder.setClickViewIds(R.id.item_pornography, R.id.item_harassment,
                    R.id.item_firearms, R.id.item_suicide,
                    R.id.item_childbully, R.id.item_severeviolence,
                    R.id.item_advertisment, R.id.item_scam, R.id.item_infringement,
                    R.id.item_other);
            builder.setOnButtonClickListener(new CherryDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(DialogViewHolder baseViewHolder, View view, CherryDialog dialog) {
                    if (NetworkUtils.isNetworkConnected(getContext())) {
                        Toast.makeText(getContext(), R.string.reported, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getContext(), R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return builder.build();
        }
    });

    private final CherryDialog getReportDialog() {
        return reportDialog.getValue();
    }

    /**
     * Maps a view id to the view looked up in the current view hierarchy. It is cleared in
     * onDestroyView so views from a destroyed layout are not returned.
     */
    private HashMap viewCache;

    /**
     * Returns null before the view exists. A null lookup is stored, but a null entry counts as a
     * miss, so the lookup is retried next time.
     */
    public View findCachedView(int id) {
        View viewById;
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View cached = (View) viewCache.get(id);
        if (cached == null) {
            View view = getView();
            if (view == null) {
                return null;
            }
            viewById = view.findViewById(id);
            viewCache.put(id, viewById);
        } else {
            viewById = cached;
        }
        return viewById;
    }

    public void clearViewCache() {
        HashMap hashMap = viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity scope shares this instance across every page in the same activity, which is how
        // selection and playing state reach each page. BabyViewModel is scoped to this fragment.
        vpViewModel = new ViewModelProvider(requireActivity()).get(VpViewModel.class);
        viewModel = new ViewModelProvider(this).get(BabyViewModel.class);
        // The reporter shares this view model, so it sees the same baby and flags.
        statsReporter = new StatsReporter(viewModel);

        Bundle arguments = getArguments();
        if (arguments != null) {
            baby = arguments.getParcelable("arg_baby");
        }
        // Without arguments the baby stays null, and every later view binding falls back to null
        // or default values.
        viewModel.setBaby(baby);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fed_baby, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the player while its view still exists. The cache is cleared afterwards so the
        // next onViewCreated looks views up fresh.
        videoView.release();
        clearViewCache();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes only the visible page, and only while the shared playing flag has not been set
        // true; background pages stay paused.
        if (viewModel.isForeground()) {
            if (!viewModel.isPlaybackStarted()) {
                playVideo();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the visible page pauses, and pausing also sends its play statistic.
        if (viewModel.isForeground()) {
            pauseVideo();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds whatever bitmap loadCover posts. Observing with the view lifecycle drops the
        // observer when the view is destroyed.
        viewModel.getCoverLiveData().observe(getViewLifecycleOwner(), new Observer<Bitmap>() {
            @Override
            public final void onChanged(Bitmap value) {
                ((SimpleDraweeView) findCachedView(ViewIds.imv_cover)).setImageBitmap(viewModel.getCoverLiveData().getValue());
            }
        });

        String coverUri = baby != null ? baby.getVideoIntroduction() : null;
        // An empty string is passed when the baby has no intro video.
        viewModel.loadCover(coverUri != null ? coverUri : "");


        // Each published conversation opens the chat screen; the chat button triggers this through
        // loadConversation.
        viewModel.getConversationLiveData().observe(getViewLifecycleOwner(), new Observer<ConversationInfo>() {
            @Override
            public final void onChanged(ConversationInfo conversation) {
                // the last launch argument is left to its default value
                ConversationCherryActivity.launch(requireActivity(), conversation,
                        "cr_fed_baby_page");
            }
        });

        // An 8 dp corner radius converted to pixels, used by the outline that clips the video
        // surface below.
        int radius = DisplayUtils.dpToPx(MeetCherryApp.getContext(), 8f);
        videoView = new VideoTextureController(requireContext(), (TextureView) findCachedView(ViewIds.txtureview));
        videoView.setScaleType(VideoScaleMode.CENTER_CROP);
        // The other callbacks are forwarded to ListenerNotifier; only render start is handled
        // here.
        videoView.setListener(new VideoTextureController.PlaybackListener() {
            @Override
            public void onPlaybackCompleted() {
                ListenerNotifier.onPlaybackCompleted(this);
            }

            @Override
            public void onBufferingStart() {
                ListenerNotifier.onBufferingStart(this);
            }

            @Override
            public void onPlaybackError(int what, int extra) {
                ListenerNotifier.onPlaybackError(this, what, extra);
            }

            @Override
            public void onRenderStart() {
                // Marks the video as shown for the play statistic and hides the cover now that a
                // frame is on screen.
                viewModel.setVideoShown(true);
                findCachedView(ViewIds.imv_cover).setVisibility(View.GONE);
            }

            @Override
            public void onBufferingEnd() {
                ListenerNotifier.onBufferingEnd(this);
            }
        });

        String uri = baby != null ? baby.getVideoIntroduction() : null;
        // With no intro video the player gets no source.
        if (!TextUtils.isEmpty(uri)) {
            videoView.setSource(Uri.parse(uri), false, true);
        }

        findCachedView(ViewIds.txtureview).setOutlineProvider(new RoundOutlineProvider(radius));
        findCachedView(ViewIds.txtureview).setClipToOutline(true);

        // The cover starts visible and the play button hidden; onRenderStart and pauseVideo change
        // them later.
        findCachedView(ViewIds.imv_cover).setVisibility(View.VISIBLE);
        findCachedView(ViewIds.imv_play).setVisibility(View.GONE);

        findCachedView(ViewIds.imv_play).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                playVideo();
            }
        });

        // Tapping the video pauses it and reveals the play button, which resumes it.
        findCachedView(ViewIds.txtureview).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                pauseVideo();
            }
        });

        ((SimpleDraweeView) findCachedView(ViewIds.sdv_avatar)).setImageURI(baby != null ? baby.getAvatarUrl() : null);
        findCachedView(ViewIds.sdv_avatar).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                UserBrief userBrief = new UserBrief();
                // With no baby, String.valueOf turns the null Long into the text null, and the age
                // below is handled the same way.
                userBrief.userId = String.valueOf(baby != null ? Long.valueOf(baby.getUserId()) : null);
                userBrief.nickName = baby != null ? baby.getNickName() : null;
                userBrief.avatar = baby != null ? baby.getAvatarUrl() : null;
                userBrief.age = String.valueOf(baby != null ? Integer.valueOf(baby.getAge()) : null);
                BabyInfoCherryActivity.start(getActivity(), userBrief, "cr_fed_baby_page");
                statsReporter.reportProfileClick();
            }
        });

        ((TextView) findCachedView(ViewIds.tv_name)).setText(baby != null ? baby.getNickName() : null);


        // An age above zero shows country and age together. Age 0, which includes the case of no
        // baby, shows the country alone.
        String country = FormatUtils.formatCountry(baby != null ? baby.getCountry() : null);

        int age = baby != null ? baby.getAge() : 0;
        if (age > 0) {
            ((TextView) findCachedView(ViewIds.tv_country_age)).setText(getString(R.string.country_age, country, baby != null ? Integer.valueOf(baby
                    .getAge()) : null));
        } else {
            ((TextView) findCachedView(ViewIds.tv_country_age)).setText(getString(R.string.country, country));
        }

        // Sets the icon from the stored like state before any click.
        updateLikeIcon();
        findCachedView(ViewIds.imv_like).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // reportLikeClick must run before markLiked. It skips its events when the baby is
                // already liked, so calling it afterwards would always skip.
                statsReporter.reportLikeClick();
                viewModel.markLiked(baby != null ? Long.valueOf(baby.getUserId()) : null);
                updateLikeIcon();
            }
        });

        findCachedView(ViewIds.imv_video).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // With no baby the peer id falls back to -1 and the age to 0.
                PeerInfo peerInfo = new PeerInfo(baby != null ? baby.getUserId() : -1L, baby != null ?
                        baby.getNickName() : null, baby != null ? baby.getAvatarUrl() : null, 1, baby != null ? baby.getCountry()
                        : null, baby != null ? baby.getAge() : 0, true);
                VideoChatLauncher.startVideoChat(requireActivity(), "cr_fed_baby_page", peerInfo);
                statsReporter.reportVideoChatClick();
            }
        });

        findCachedView(ViewIds.imv_chat).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                viewModel.loadConversation(baby);
                statsReporter.reportChatClick();
            }
        });

        findCachedView(ViewIds.iv_report_user).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {

                // The guard stops a second show call on a dialog that is already open.
                if (!getReportDialog().isShowing()) {
                    getReportDialog().show();
                }
            }
        });

        // Runs on each change of the shared selected id. The matching page plays and becomes
        // foreground, and every other page pauses and leaves it.
        vpViewModel.getSelectedBabyId().observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public final void onChanged(Long value) {
                if (Objects.equals(baby != null ? Long.valueOf(baby.getUserId()) : null, value)) {
                    playVideo();
                    viewModel.setForeground(true);
                } else {
                    // Pausing before the foreground flag is cleared lets reportVideoPlay, which
                    // reports only for the foreground page, still record the page being left.
                    pauseVideo();
                    viewModel.setForeground(false);
                }
            }
        });

        // Records the shared playing flag. Then, on the visible page only, it pauses when the flag
        // is true and resumes when it is false.
        vpViewModel.getPlayingState().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public final void onChanged(Boolean playingNow) {
                viewModel.setPlaybackStarted(playingNow);
                if (viewModel.isForeground()) {
                    if (playingNow) {
                        pauseVideo();
                    } else {
                        playVideo();
                    }
                }
            }
        });
    }

    /**
     * Shows the selected icon when the current user has liked this baby, and the plain icon
     * otherwise, including when there is no baby.
     */
    public final void updateLikeIcon() {
        ((ImageView) findCachedView(ViewIds.imv_like)).setImageResource(viewModel.isLiked(baby != null ? Long.valueOf(baby.getUserId())
                : null) ? R.mipmap.meet_zan_select : R.mipmap.meet_zan);
    }

    /**
     * The play statistic is sent before pausing and only if this page is foreground. The play
     * button is then shown so a tap resumes playback.
     */
    public final void pauseVideo() {
        statsReporter.reportVideoPlay();
        videoView.pause();
        findCachedView(ViewIds.imv_play).setVisibility(View.VISIBLE);
    }

    /**
     * The surface is attached and playback started only when not already playing. The like
     * refresh always runs.
     */
    public final void playVideo() {
        if (!videoView.isPlaying()) {
            videoView.attachSurface();
            videoView.start();
            findCachedView(ViewIds.imv_play).setVisibility(View.GONE);
        }
        refreshLike();
    }

    /**
     * Updates the icon only for the foreground page.
     */
    public final void refreshLike() {
        if (viewModel.isForeground()) {
            updateLikeIcon();
        }
    }

    /**
     * newInstance stores the baby under arg_baby, the key that onCreate reads. The marker
     * constructor just delegates to the private one.
     */
    public static final class Factory {

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final FedBabyFragment newInstance(UserParcel baby) {
            FedBabyFragment fedBabyFragment = new FedBabyFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_baby", baby);
            fedBabyFragment.setArguments(bundle);
            return fedBabyFragment;
        }
    }

}
