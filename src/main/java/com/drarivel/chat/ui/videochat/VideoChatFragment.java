/*
 * Hosts a one-to-one video call. It creates an RtcEngine, shows the local camera in a small
 * container and the remote user's video in a large one, and swaps the two when the small container
 * is tapped. Setup runs at view creation if all three permissions are already held, otherwise when
 * the permission request returns. Engine callbacks arrive through RtcListener; view work is posted
 * to the UI thread, and each callback is forwarded to the host activity if it implements
 * VideoChatListener. joinChannel only logs unless setupCall has already created the engine.
 */
package com.drarivel.chat.ui.videochat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.rtc.RtcEventHandler;
import com.drarivel.chat.rtc.RtcListener;
import com.drarivel.chat.utils.Logger;
import com.drarivel.chat.utils.SecureStringProvider;
import com.drarivel.chat.utils.thread.ThreadUtils;
import com.drarivel.video.R;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class VideoChatFragment extends Fragment implements RtcListener {

    private static final String TAG = "VideoChatFragment";
    /**
     * The request code onRequestPermissionsResult matches to recognise the result of requesting
     * REQUIRED_PERMISSIONS.
     */
    private static final int PERMISSION_REQUEST = 22;

    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private RtcEngine rtcEngine;
    private SurfaceView localView, remoteView;
    private FrameLayout smallContainer, largeContainer;
    /**
     * True while the local preview sits in the large container; swapViews flips it and
     * setLocalHidden reads it.
     */
    private boolean isLocalLarge;
    private VideoChatListener listener;

    /**
     * Collects only the permissions not yet granted and requests those; it returns true only when
     * none are missing. If some are missing it returns false even when the activity is finishing
     * and no request is sent.
     */
    private boolean checkPermissions(String[] targetPermissions, int requestCode) {
        List<String> permissionList = new ArrayList<>();
        for (String per : targetPermissions) {
            if (ContextCompat.checkSelfPermission(MeetCherryApp.getContext(), per) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(per);
            }
        }
        String[] requestPermissions = permissionList.toArray(new String[0]);
        if (permissionList.size() > 0) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                requestPermissions(requestPermissions, requestCode);
            }
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fgmt_video_chat, container, false);
        bindViews(root);

        // When permissions are missing, setupCall runs later from onRequestPermissionsResult
        // instead.
        if (checkPermissions(REQUIRED_PERMISSIONS, PERMISSION_REQUEST)) {
            setupCall();
        }

        return root;
    }

    /**
     * onPeerEnded also calls this directly, so each step here tolerates views and an engine that
     * are already null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeViews();
        localView = null;
        remoteView = null;
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            int index = 0;
            for (; index < grantResults.length && grantResults[index] == PackageManager.PERMISSION_GRANTED; index++) {
            }
            // setupCall runs for this request code whatever values grantResults holds.
            setupCall();
        }
    }

    /**
     * Order matters: configureVideo and setupLocalVideo both use the rtcEngine that initEngine
     * creates, so neither runs when creation failed.
     */
    private void setupCall() {
        initEngine();
        if (rtcEngine == null) {
            return;
        }
        configureVideo();
        setupLocalVideo();
    }

    /**
     * Adds a renderer for uid to the large container unless a child tagged with that uid is
     * already there, so a repeated first-frame callback adds no second view. The new view becomes
     * the remoteView that swapViews and setLocalHidden use.
     */
    private void addRemoteView(int uid) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        //去重
        int childCount = largeContainer.getChildCount();
        View target = null;
        for (int i = 0; i < childCount; i++) {
            View child = largeContainer.getChildAt(i);
            if (child.getTag() instanceof Integer && ((Integer) child.getTag()) == uid) {
                target = child;
            }
        }
        if (target != null) {
            return;
        }

        remoteView = RtcEngine.CreateRendererView(MeetCherryApp.getContext());
        largeContainer.addView(remoteView);
        rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        // The tag is what the duplicate check above compares against.
        remoteView.setTag(uid);
    }

    private void bindViews(View root) {
        largeContainer = root.findViewById(R.id.flayout_large_container);
        smallContainer = root.findViewById(R.id.flayout_small_container);
        // Tapping the small view swaps local and remote; swapViews does nothing until both views
        // exist.
        smallContainer.setOnClickListener(v -> swapViews());
    }

    /**
     * On failure the exception is only logged and rtcEngine stays null, which setupCall and
     * joinChannel both check.
     */
    private void initEngine() {
        try {
            rtcEngine = RtcEngine.create(MeetCherryApp.getContext(), SecureStringProvider.getAccessKey(), new RtcEventHandler(this));
        } catch (Exception e) {
            Logger.logDebug(TAG, e.getMessage());
        }
    }

    /**
     * Runs on the UI thread from onUserOffline. It shows a toast, tears down the views and leaves
     * the channel by calling onDestroy directly, then finishes the host activity.
     */
    private void onPeerEnded() {
        Toast.makeText(MeetCherryApp.getContext(), R.string.peer_end_video, Toast.LENGTH_SHORT).show();

        onDestroy();

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void removeViews() {
        if (smallContainer != null) {
            smallContainer.removeAllViews();
        }
        if (largeContainer != null) {
            largeContainer.removeAllViews();
        }
    }

    private void setupLocalVideo() {
        localView = RtcEngine.CreateRendererView(MeetCherryApp.getContext());
        // Media-overlay z-order keeps the small local surface drawn above the large remote
        // surface.
        localView.setZOrderMediaOverlay(true);
        smallContainer.addView(localView);
        // The local uid is the session user id parsed as an int, the same value joinChannel
        // passes; a non-numeric id throws NumberFormatException.
        rtcEngine.setupLocalVideo(new VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN, Integer.parseInt(UserSession.getUserId())));
    }

    private void configureVideo() {
        rtcEngine.setLogFilter(Constants.LOG_FILTER_OFF);
        rtcEngine.enableVideo();
        // Encodes 1280x720 at 15 fps in fixed portrait orientation.
        rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_1280x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        ));
    }

    /**
     * Moves each surface to the other container, giving the one now in the small container the
     * overlay and on-top z-order so it stays above the large one. Both views are removed from
     * their old parents first, since addView throws for a view that still has a parent.
     */
    private void swapViews() {
        if (remoteView == null || localView == null) {
            return;
        }

        if (isLocalLarge) {
            largeContainer.removeView(localView);
            smallContainer.removeView(remoteView);
            remoteView.setZOrderMediaOverlay(false);
            remoteView.setZOrderOnTop(false);
            largeContainer.addView(remoteView);
            localView.setZOrderMediaOverlay(true);
            localView.setZOrderOnTop(true);
            smallContainer.addView(localView);
        } else {
            largeContainer.removeView(remoteView);
            smallContainer.removeView(localView);
            localView.setZOrderMediaOverlay(false);
            localView.setZOrderOnTop(false);
            remoteView.setZOrderMediaOverlay(true);
            remoteView.setZOrderOnTop(true);
            largeContainer.addView(localView);
            smallContainer.addView(remoteView);
        }
        isLocalLarge = !isLocalLarge;
    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        // Peer-ended handling is posted to the UI thread, while the listener is called on whatever
        // thread the engine callback arrives on.
        ThreadUtils.runOnUiThread(this::onPeerEnded);
        if (listener != null) {
            listener.onUserOffline(uid, reason);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        // The remote view is added on the UI thread because this callback comes from the engine.
        ThreadUtils.runOnUiThread(() -> {
            addRemoteView(uid);
        });
        if (listener != null) {
            listener.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    void joinChannel(String channelId) {
        if (rtcEngine == null) {
            Logger.logDebug(TAG, "join channel failed, has no init RtcEngine");
            return;
        }
        // Joins with a null token, the given channel name and the session user id as uid, matching
        // the uid given to setupLocalVideo.
        rtcEngine.joinChannel(null, channelId, "opt data", Integer.parseInt(UserSession.getUserId()));
    }

    /**
     * Hides or shows whichever view sits in the small container, along with the container itself;
     * isLocalLarge decides which view that is.
     */
    public void setLocalHidden(boolean isHidden) {
        if (isLocalLarge) {
            if (remoteView != null) {
                remoteView.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
            }
        } else {
            if (localView != null) {
                localView.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
            }
        }
        smallContainer.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        if (listener != null) {
            listener.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // During onAttach getActivity already returns the host, so a host implementing
        // VideoChatListener receives the forwarded engine callbacks.
        Activity activity = getActivity();
        if (activity instanceof VideoChatListener) {
            listener = (VideoChatListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates or fetches the activity-scoped VideoCallViewModel so it exists for the activity;
        // the returned instance is not kept here.
        new ViewModelProvider(requireActivity()).get(VideoCallViewModel.class);
    }

    /**
     * A host activity implements this to receive the same RtcListener callbacks that this fragment
     * forwards.
     */
    public interface VideoChatListener extends RtcListener {

    }

}
