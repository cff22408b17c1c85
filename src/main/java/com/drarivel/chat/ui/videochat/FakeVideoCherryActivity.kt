/*
 * Rings like an incoming call, with the call page on top of a hidden overlay. On accept it swaps
 * the two fragments and starts the peer's video on a TextureView. Playback completion, playback
 * error and onTimeUp from the overlay all lead to onFreeVideoEnd, which tells the overlay the free
 * time is over and opens the VIP page. The fragments drive the screen through CallActionListener
 * (accept, hangup) and VideoChatHost (close, recharge, wallet, time up), while the video
 * controller lives from onCreate until it is released in onDestroy.
 */
package com.drarivel.chat.ui.videochat

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.TextureView
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.drarivel.chat.MeetCherryApp
import com.drarivel.chat.ui.VipPageLauncher
import com.drarivel.chat.ui.my.PayDialogFragment
import com.drarivel.chat.ui.my.WalletDialog
import com.drarivel.chat.ui.widget.ResizeFrameLayout
import com.drarivel.chat.ui.widget.video.VideoScaleMode
import com.drarivel.chat.ui.widget.video.VideoTextureController
import com.drarivel.video.R

/**
 * Free video call screen for a VIDEO_CHAT 5201 message (VideoCallDispatcher): it rings like an
 * incoming call from the baby and, on accept, plays the baby's recorded video (peer.tag) behind the
 * in-call overlay as if it were live. When the video is over, the free-time tip is added to the chat
 * and the VIP page opens; the user ends the screen with the end button.
 */
class FakeVideoCherryActivity : AppCompatActivity(), CallWaitFragment.CallActionListener,
    VideoInteractFragment.VideoChatHost {

    private lateinit var peer: PeerInfo
    private var callPageFragment: CallWaitFragment? = null
    private var interactFragment: VideoInteractFragment? = null
    private var videoController: VideoTextureController? = null
    private var payDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no peer extra the screen finishes before any layout or fragment exists; finish()
        // returns Unit, so this also returns from onCreate.
        peer = intent.getParcelableExtra("key_peeruser") ?: return finish()
        // Stays on through both the ringing phase and the playback phase.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_fake_video)
        videoController = VideoTextureController(this, findViewById<TextureView>(R.id.video)).apply {
            setScaleType(VideoScaleMode.CENTER_CROP)
            setListener(object : VideoTextureController.PlaybackListener {
                override fun onPlaybackCompleted() = onFreeVideoEnd()
                // An error ends the free video the same way as completion, so a video that cannot
                // play still reaches the VIP page.
                override fun onPlaybackError(what: Int, extra: Int) = onFreeVideoEnd()
                override fun onRenderStart() {}
                override fun onBufferingEnd() {}
                override fun onBufferingStart() {}
            })
        }
        // Both fragments read the peer from "k_peerbean", as on the paid call screen.
        val bundle = Bundle().apply { putParcelable("k_peerbean", peer) }
        callPageFragment = CallWaitFragment().also { it.arguments = bundle }
        interactFragment = VideoInteractFragment().also { it.arguments = bundle }
        // The overlay is added first and hidden, so only the call page shows until onAccept swaps
        // them.
        supportFragmentManager.beginTransaction()
            .add(R.id.rsflayout_container, interactFragment!!, "interact")
            .add(R.id.rsflayout_container, callPageFragment!!, "call_page")
            .hide(interactFragment!!)
            .commit()
        // Posted so that it runs once the call page's view exists.
        findViewById<ResizeFrameLayout>(R.id.rsflayout_container).post {
            callPageFragment?.showIncomingCall()
            callPageFragment?.showPeerLayer()
            callPageFragment?.loadPeerInfo()
        }
    }

    override fun onAccept() {
        // Ringing stops before the overlay is shown, and commitAllowingStateLoss lets the swap go
        // through even after the state has been saved.
        callPageFragment?.stopCall()
        supportFragmentManager.beginTransaction()
            .show(interactFragment!!)
            .hide(callPageFragment!!)
            .commitAllowingStateLoss()
        // Playback starts only here, with peer.tag parsed as the video URI.
        videoController?.setSource(Uri.parse(peer.tag), true, false)
    }

    override fun onHangup() = finish()

    override fun closeCall() {
        // Skips finish when the screen is already ending, for example after onHangup.
        if (!isFinishing) finish()
    }

    /** Paid time (after a gift restarted the countdown) ran out: same end as the free video. */
    override fun onTimeUp() = onFreeVideoEnd()

    override fun showRechargeDialog(callback: PayDialogFragment.PayCallback) {
        if (isDestroyed || isFinishing) return
        // While a recharge dialog is showing, a new request is dropped and its callback is never
        // used.
        payDialog?.takeIf { it.isShowing }?.let { return }
        payDialog = RechargeDialog(this, callback, CallType.CALL_FAKE_VIDEO.value, peer.peerId.toString()).also { it.show() }
    }

    override fun showWalletDialog(callback: PayDialogFragment.PayCallback) {
        if (isFinishing) return
        WalletDialog.newInstance(CallType.CALL_FAKE_VIDEO.value, peer.peerId.toString(), callback)
            .show(supportFragmentManager, "wallet_dialog")
    }

    /**
     * Every end path comes here; the isFinishing check makes it do nothing once the user has hung
     * up.
     */
    private fun onFreeVideoEnd() {
        if (isFinishing) return
        interactFragment?.onFreeTimeUp()
        val bundle = Bundle().apply {
            putString("from_page", "cr_video_chat")
            putString("attach_babyid", peer.peerId.toString())
            putString("c_t", CallType.CALL_FAKE_VIDEO.value)
        }
        // The bundle names this screen as the source page and passes the peer id and the fake
        // video call type.
        VipPageLauncher.openPage(this, bundle, 1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing and then nulling the controller turns any later source call in onAccept into a
        // no-op.
        videoController?.release()
        videoController = null
    }

    companion object {
        /** [activity] may be null when no screen is up yet; the app context starts a new task then. */
        fun start(activity: Activity?, peer: PeerInfo) {
            val context: Context = activity ?: MeetCherryApp.getContext()
            val intent = Intent(context, FakeVideoCherryActivity::class.java).apply {
                putExtra("key_peeruser", peer)
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-Activity context.
                if (activity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
