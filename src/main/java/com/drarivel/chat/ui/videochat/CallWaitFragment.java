package com.drarivel.chat.ui.videochat;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.drarivel.chat.binding.CallWaitFragmentBinding;
import com.drarivel.chat.network.model.UserProfile;
import com.drarivel.chat.ui.widget.video.VideoScaleMode;
import com.drarivel.chat.ui.widget.video.VideoTextureController;
import com.drarivel.chat.utils.FormatUtils;
import com.drarivel.chat.utils.RingtonePlayer;
import com.drarivel.chat.utils.weak.WeakRunnable;
import com.drarivel.video.R;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

/**
 * Waiting screen for a video call. It shows the peer's intro video or avatar, rings for incoming
 * calls, and switches layouts for the calling state. Accept and reject taps go to the hosting
 * activity.
 */
public class CallWaitFragment extends Fragment {
    interface CallActionListener {
        void onAccept();

        void onHangup();
    }
    private CallActionListener listener;

    CallWaitFragmentBinding binding;

    private CallWaitViewModel viewModel;

    // ringing
    private RingtonePlayer ringer;
    private Vibrator vibrator;

    // pre-call
    private VideoTextureController videoController;

    /**
     * Static nested task, so a pending post holds no implicit reference to this fragment; the
     * owner is handed to WeakRunnable instead.
     */
    private ShowTipTask showTipTask = new ShowTipTask(this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set only when the activity implements CallActionListener; otherwise the accept and reject
        // buttons do nothing.
        if (getActivity() instanceof CallActionListener) {
            listener = (CallActionListener) getActivity();
        }

        viewModel = new ViewModelProvider(this).get(CallWaitViewModel.class);
        ringer = new RingtonePlayer(getActivity());
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached here because the fragment manager adds the returned view itself.
        binding = CallWaitFragmentBinding.inflate(inflater, container, false);
        // A recreated view gets its own controller; the last view's is released first.
        if (videoController != null) {
            videoController.release();
        }
        videoController = new VideoTextureController(getActivity(), binding.textureView);
        videoController.setScaleType(VideoScaleMode.CENTER_CROP);
        binding.callAcceptImage.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAccept();
            }
        });
        binding.callRejectImage.setOnClickListener(v -> {
            if (listener != null) {
                listener.onHangup();
            }
        });
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopRinging();
        // stopRinging releases the ringer only while it rings.
        if (ringer != null) {
            ringer.release();
            ringer = null;
        }
        binding.waveView.stopWaves();

        if (videoController != null) {
            videoController.release();
            videoController = null;
        }

        // Drops every pending post, including showTipTask, so showCallingState cannot run after
        // destroy.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel.readArguments(getArguments());
        // Observed with the view lifecycle so updates stop once the view is destroyed.
        viewModel.getPeerProfile().observe(getViewLifecycleOwner(), userProfile -> updateMedia(userProfile));
    }

    private void updateMedia(UserProfile userProfile) {
        // The profile stays null until requestPeerProfile succeeds.
        if (userProfile == null) {
            return;
        }

        // Video is shown only when calls are enabled and the profile has a non-empty video intro.
        // Otherwise the first non-empty avatar URL is used, e.g. ",a.jpg,b.jpg" shows a.jpg.
        if (viewModel.canPlayIntroVideo()) {
            binding.textureView.setVisibility(View.VISIBLE);
            binding.backgroundImage.setVisibility(View.GONE);
            binding.overlayView.setVisibility(View.VISIBLE);

            videoController.setSource(Uri.parse(userProfile.videoIntroduction), true, true);
            videoController.mute();
        } else {
            binding.textureView.setVisibility(View.GONE);
            binding.backgroundImage.setVisibility(View.VISIBLE);
            binding.overlayView.setVisibility(View.VISIBLE);

            String avatarUrls = userProfile.avatar;
            if (TextUtils.isEmpty(avatarUrls)) {
                // With no avatar, the background image stays visible but gets no new URI.
                return;
            }
            for (String url : avatarUrls.split(",")) {
                if (!TextUtils.isEmpty(url)) {
                    binding.backgroundImage.setImageURI(url);
                    break;
                }
            }
        }
    }

    void startCalling() {
        // After 3.5 s, showCallingState brings back the tip, country and reject views hidden
        // below; stopCall cancels it.
        handler.postDelayed(showTipTask, 3500);
        binding.waveView.setVisibility(View.VISIBLE);
        binding.waveView.startWaves();
        binding.centerHorizontalGuideline.setGuidelinePercent(1);
        binding.callAcceptImage.setVisibility(View.GONE);
        binding.callAcceptText.setVisibility(View.GONE);
        binding.nameText.setVisibility(View.GONE);
        binding.countryIcon.setVisibility(View.GONE);
        binding.countryText.setVisibility(View.GONE);
        binding.callRejectImage.setVisibility(View.GONE);
        binding.callRejectText.setVisibility(View.GONE);
    }

    void stopCall() {
        handler.removeCallbacks(showTipTask);
        stopRinging();
        binding.waveView.stopWaves();
    }

    /**
     * Field initializers run before any method can be called, so the handler exists in every
     * lifecycle callback. It binds to the looper of the constructing thread.
     */
    private Handler handler = new Handler();

    private void showCallingState() {
        binding.centerHorizontalGuideline.setGuidelinePercent(1);
        binding.callAcceptImage.setVisibility(View.GONE);
        binding.callAcceptText.setVisibility(View.GONE);

        binding.nameText.setVisibility(View.VISIBLE);
        binding.countryIcon.setVisibility(View.VISIBLE);
        binding.countryText.setVisibility(View.VISIBLE);
        binding.callRejectImage.setVisibility(View.VISIBLE);

        binding.callRejectText.setVisibility(View.VISIBLE);
        binding.callTipText.setVisibility(View.VISIBLE);
        binding.callTipText.setText(getString(R.string.calling_tip, viewModel.getPeerBean() == null ? "" : viewModel.getPeerBean().nickname));
    }

    public void showIncomingCall() {
        // Incoming calls also vibrate; the guideline at 0.5 makes room for the accept button.
        startRinging(true);
        binding.centerHorizontalGuideline.setGuidelinePercent(0.5f);
        binding.callAcceptImage.setVisibility(View.VISIBLE);
        binding.callAcceptText.setVisibility(View.VISIBLE);
    }

    public void setAcceptEnabled(boolean enabled) {
        // Only clickability changes; the button stays visible.
        binding.callAcceptImage.setClickable(enabled);
    }

    public void showPeerLayer() {
        binding.freeCallTipText.setVisibility(View.VISIBLE);
    }

    public void loadPeerInfo() {
        // Requires readArguments to have found a peer; without one nothing is loaded or requested.
        if (viewModel.getPeerBean() == null) {
            return;
        }

        viewModel.requestPeerProfile();

        GenericDraweeHierarchy hierarchy = binding.peerIcon.getHierarchy();
        // Gender 1 picks the female default header drawable, any other value the male one.
        hierarchy.setPlaceholderImage(viewModel.getPeerBean().gender == 1 ? R.drawable.meet_default_header_icon_female : R.drawable.meet_default_header_icon_male);
        String[] iconUrl = viewModel.getPeerBean().avatarUrl.split(",");
        // Only the first of the comma-separated avatar URLs is shown.
        binding.peerIcon.setImageURI(iconUrl[0]);

        binding.nameText.setText(viewModel.getPeerBean().nickname);
        if (TextUtils.isEmpty(viewModel.getPeerBean().countryCode)) {
            // INVISIBLE keeps the layout's space. The flag lookup below still runs with the empty
            // code.
            binding.countryLayout.setVisibility(View.INVISIBLE);
        } else {
            binding.countryText.setText(viewModel.getPeerBean().countryCode);
        }

        int flagResId = FormatUtils.getCountryFlagResId(viewModel.getPeerBean().countryCode);
        binding.countryIcon.setImageResource(flagResId);
    }

    private static class ShowTipTask extends WeakRunnable<CallWaitFragment> {

        public ShowTipTask(CallWaitFragment owner) {
            super(owner);
        }

        @Override
        public void onRun() {
            getOwner().showCallingState();
        }
    }

    private void startRinging(boolean vibrate) {
        if(ringer != null){
            ringer.start();
        }
        if (vibrator != null && vibrate) {
            // Waits 0 ms, vibrates 250, pauses 1000, vibrates 500, then repeats from index 0 every
            // 1750 ms until cancel().
            vibrator.vibrate(new long[]{0, 250, 1000, 500}, 0);
        }
    }

    void stopRinging() {
        // Once stopped, the player is released and dropped, so later startRinging calls only
        // vibrate.
        if (ringer != null && ringer.isPlaying()) {
            ringer.stop();
            ringer.release();
            ringer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
