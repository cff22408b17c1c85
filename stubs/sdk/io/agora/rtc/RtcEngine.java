// Stand-in for the Agora RTC SDK's io.agora.rtc.RtcEngine (Agora Video SDK 3.x). The real engine
// captures, encodes and sends audio and video through Agora's cloud with native code, which can't
// run here. This one keeps its channels in memory, within the process: every engine that joins a
// channel of the same name is a user of that channel, and each engine's handler gets the events a
// joined call gets, on the main looper: onJoinChannelSuccess for its own join,
// onFirstRemoteVideoDecoded for every other user in the channel that sends video, and
// onUserOffline (reason 0, quit) when another user leaves. No media is captured or rendered.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    /** Agora's ERR_INVALID_ARGUMENT: e.g. joinChannel without a channel name. */
    private static final int ERR_INVALID_ARGUMENT = -2;
    /** Agora's ERR_JOIN_CHANNEL_REJECTED: joinChannel while already in a channel. */
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    /** Agora's USER_OFFLINE_QUIT: the user left the channel. */
    private static final int USER_OFFLINE_QUIT = 0;

    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final IRtcEngineEventHandler handler;
    private boolean videoEnabled;
    private VideoEncoderConfiguration encoderConfiguration;
    private String channel;
    private int uid;
    private long joinTime;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null) {
            throw new Exception("Failed to initialize Agora Rtc Engine: no context");
        }
        return new RtcEngine(handler);
    }

    /** The view the engine renders a user's video into. */
    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /** Nothing is rendered here: the view stays as the app made it. */
    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    /**
     * The canvas is ignored here and no view is bound; Agora's engine draws the remote user's
     * video into the canvas view.
     */
    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    /**
     * The filter is ignored here and nothing is logged; Agora's engine uses it to choose which log
     * levels it writes.
     */
    public int setLogFilter(int filter) {
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        encoderConfiguration = config;
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (CHANNELS) {
            if (channel != null) {
                return ERR_JOIN_CHANNEL_REJECTED;
            }
            channel = channelName;
            // The uid is kept as given, 0 included, and the token and optionalInfo are not
            // checked. Agora assigns a random uid when 0 is passed and reports it in
            // onJoinChannelSuccess.
            uid = optionalUid;
            joinTime = SystemClock.elapsedRealtime();
            final String joined = channelName;
            final int myUid = uid;
            MAIN.post(() -> handler.onJoinChannelSuccess(joined, myUid, elapsedSinceJoin()));
            List<RtcEngine> users = CHANNELS.get(channelName);
            if (users == null) {
                users = new ArrayList<>();
                CHANNELS.put(channelName, users);
            }
            for (final RtcEngine other : users) {
                if (other.videoEnabled) {
                    other.postFirstFrame(this);
                }
                if (videoEnabled) {
                    postFirstFrame(other);
                }
            }
            users.add(this);
        }
        return 0;
    }

    public int leaveChannel() {
        synchronized (CHANNELS) {
            if (channel == null) {
                return 0;
            }
            List<RtcEngine> users = CHANNELS.get(channel);
            if (users != null) {
                users.remove(this);
                if (users.isEmpty()) {
                    CHANNELS.remove(channel);
                }
                final int myUid = uid;
                for (final RtcEngine other : users) {
                    MAIN.post(() -> other.handler.onUserOffline(myUid, USER_OFFLINE_QUIT));
                }
            }
            channel = null;
        }
        return 0;
    }

    /** Tells receiver that the first frame of this engine's video has been decoded. */
    private void postFirstFrame(final RtcEngine receiver) {
        // Agora reports the size of the frame it decoded. Here the size comes from the sender's
        // encoder settings, or 640 by 360 when none are set.
        int width = 640;
        int height = 360;
        if (encoderConfiguration != null) {
            width = encoderConfiguration.dimensions.width;
            height = encoderConfiguration.dimensions.height;
            // A fixed portrait stream is sent upright.
            if (encoderConfiguration.orientationMode == VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
                    && width > height) {
                int w = width;
                width = height;
                height = w;
            }
        }
        final int senderUid = uid;
        final int w = width;
        final int h = height;
        MAIN.post(() -> receiver.handler.onFirstRemoteVideoDecoded(senderUid, w, h, receiver.elapsedSinceJoin()));
    }

    private int elapsedSinceJoin() {
        return (int) (SystemClock.elapsedRealtime() - joinTime);
    }
}
