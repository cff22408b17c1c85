/*
 * Runs one video call on this device, from ringing to hang-up. The launch intent is parsed into
 * VideoCallViewModel, and a CallWaitFragment is stacked over a hidden VideoInteractFragment. The
 * caller side then starts the call on the server and the callee side shows the incoming ring,
 * while a 40-second coroutine ends the call if nobody answers. On the peer's answer event (caller)
 * or a successful accept (callee), beginCallSession swaps the two fragments, starts the countdown
 * and joins the channel. Server replies, view model events and EventBus codes all end in finish(),
 * and onDestroy clears the dispatcher flags, releases the wake lock and ends the session.
 */
package com.drarivel.chat.ui.videochat

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.activity.viewModels
import com.drarivel.chat.MeetCherryApp
import com.drarivel.chat.im.VideoCallDispatcher
import com.drarivel.chat.im.events.EventBusHelper
import com.drarivel.chat.im.message.BaseCustomMessage
import com.drarivel.chat.im.message.CustomMessage
import com.drarivel.chat.im.message.MessageConst
import com.drarivel.chat.network.RetrofitClient
import com.drarivel.chat.network.ResultCallback
import com.drarivel.chat.network.SimpleObserver
import com.drarivel.chat.network.api.ChatApi
import com.drarivel.chat.network.info.UserApi
import com.drarivel.chat.network.info.UserInfo
import com.drarivel.chat.network.info.UserSession
import com.drarivel.chat.network.model.CallStatusResponse
import com.drarivel.chat.network.model.MaxDurationResponse
import com.drarivel.chat.ui.BaseCherryActivity
import com.drarivel.chat.ui.VipPageLauncher
import com.drarivel.chat.ui.WalletPageLauncher
import com.drarivel.chat.ui.my.PayDialogFragment
import com.drarivel.chat.ui.my.WalletDialog
import com.drarivel.chat.ui.widget.ResizeFrameLayout
import com.drarivel.chat.utils.ActivityStack
import com.drarivel.chat.utils.CommonConfigUtil
import com.drarivel.chat.vip.VipManager
import com.drarivel.video.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

/**
 * Video call screen: hosts the call page (outgoing/incoming), the in-call interaction
 * fragment, the unanswered-call timeout and the recharge/wallet dialogs.
 */
class VideoChatCherryActivity : AppCompatActivity(), VideoChatFragment.VideoChatListener,
    VideoInteractFragment.VideoChatHost, CallWaitFragment.CallActionListener {

    /**
     * Created in initFragments; the !! uses in beginCallSession and initFragments rely on that
     * having run first.
     */
    private var interactFragment: VideoInteractFragment? = null
    private var callPageFragment: CallWaitFragment? = null
    private var walletDialog: WalletDialog? = null
    private var payDialog: Dialog? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Unanswered-call timer started in initActions. It is cancelled when the session begins, when
     * a recharge dialog opens, when the start-call request errors, and by scope.cancel in
     * onDestroy; VideoCallObserver reads it but only this class sets it.
     */
    var callTimeoutJob: Job? = null
        private set

    val viewModel: VideoCallViewModel by viewModels()
    lateinit var reporter: VideoChatAnalytics
    /**
     * Stays 0 until the start-call response stores its value, or an accept response brings a
     * positive one; beginCallSession passes it to startCountdown.
     */
    private var maxDuration: Long = 0
    /**
     * Written by VideoCallObserver from peerStatus "offline" and read only by the timeout, where
     * it picks the report tag.
     */
    private var peerOffline = false
    /**
     * Main-thread scope for the timeout and the delayed recharge; cancelling it in onDestroy drops
     * whichever of them is still pending.
     */
    private val scope = MainScope()

    val callType: CallType?
        get() = viewModel.callType

    /**
     * Does nothing while the screen is going away or a pay dialog is already up, so repeated
     * requests don't stack dialogs; cancelling the timeout keeps the call from ending while the
     * user pays.
     */
    override fun showRechargeDialog(payCallback: PayDialogFragment.PayCallback) {
        if (isDestroyed || isFinishing) return
        payDialog?.takeIf { it.isShowing }?.let { return }
        payDialog = RechargeDialog(this, payCallback, viewModel.from, viewModel.peerUserId.toString()).also { it.show() }
        callTimeoutJob?.cancel()
    }

    override fun showWalletDialog(payCallback: PayDialogFragment.PayCallback) {
        if (isFinishing) return
        // A baby user passes their own id; any other user passes the peer's id.
        val myBabyId = if (UserSession.isBaby()) UserSession.getUserId() else viewModel.peerUserId.toString()
        walletDialog = WalletDialog.newInstance(viewModel.from, myBabyId, payCallback).also { it.show(supportFragmentManager, "wallet_dialog") }
    }

    override fun onAccept() {
        callPageFragment?.stopRinging()
        // Guide calls turn this side into the caller and start a fresh call, seduce calls go
        // straight to the recharge pages (which finish this screen), and every other type sends
        // the accept request.
        when (viewModel.callType) {
            CallType.CALLING_GUIDE -> {
                // Accepting a guide call places the call, so this side is the caller from now on.
                viewModel.isCaller = true
                callPageFragment?.startCalling()
                requestCall(viewModel.peerUserId, "", viewModel.from)
            }
            CallType.BEINGCALL_SEDUCE -> navigateToRecharge()
            else -> {
                sendAcceptRequest()
                reporter.trackCallButtonClick("cr_acptcall")
            }
        }
    }

    override fun onHangup() {
        viewModel.setSourceFrom("common")
        callPageFragment?.stopRinging()
        // The caller cancels by finishing at once with a report tag, whereas the callee goes
        // through the view model's refuse request.
        if (viewModel.isCaller) {
            viewModel.reportFrom = "cr_vr_self_cancel"
            finish()
            reporter.trackCustomEvent("cr_act_user_cancel_call")
        } else {
            reporter.trackCallButtonClick("cr_rjtcall")
            // The callee's reject does not finish directly; the refuseResult observer finishes the
            // screen once the refuse request completes.
            viewModel.refuseCall()
        }
    }

    override fun onTimeUp() {
        viewModel.setSourceFrom("balance_no_enouth")
        if (!isFinishing) finish()
        // Balance is flagged as too low, and the peer avatar is handed to
        // RechargeGuideDialog.showOnDestroy after finish has been requested.
        viewModel.isBalanceEnough = false
        val peerUser = viewModel.peerUser
        RechargeGuideDialog.showOnDestroy(this, peerUser?.avatarUrl)
    }

    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {}

    override fun onUserOffline(uid: Int, reason: Int) {
        finish()
        // The application context is used because this activity is already finishing.
        Toast.makeText(MeetCherryApp.getContext(), R.string.peer_leave_channel, Toast.LENGTH_SHORT).show()
    }

    override fun closeCall() {
        viewModel.setSourceFrom("common")
        if (isFinishing) return
        finish()
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        // elapsedRealtime is monotonic, so the call start time isn't moved by wall-clock changes.
        viewModel.setCallStartTime(SystemClock.elapsedRealtime())
    }

    /**
     * Every finish() on this activity passes through here, so ringing stops and RESULT_OK is set
     * on every exit path.
     */
    override fun finish() {
        callPageFragment?.stopRinging()
        // Set before super.finish, which hands the result to the caller.
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    /**
     * Keeps the screen on and shows the call over the lock screen (setShowWhenLocked from API 28,
     * the window flag below that). FLAG_SECURE keeps the call out of screenshots and screen
     * recordings. The wake lock also wakes the screen; it has a 24 * 60 * 60 * 1000 = 86,400,000
     * ms timeout and is released in onDestroy.
     */
    private fun setupWindow() {
        val window = getWindow()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            packageName + ":wakelock")
        wakeLock?.acquire(24 * 60 * 60 * 1000L)
    }

    /**
     * Reached from the answer event on the caller side and from a successful accept on the callee
     * side.
     */
    private fun beginCallSession() {
        // Cancelled first so the pending timeout cannot finish a call that is now connected.
        callTimeoutJob?.cancel()
        val transaction = supportFragmentManager.beginTransaction()
        callPageFragment?.stopCall()
        transaction.show(interactFragment!!)
        transaction.hide(callPageFragment!!)
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        transaction.commitAllowingStateLoss()
        // maxDuration is loaded from the start-call or accept response, and drives the in-call
        // countdown.
        interactFragment?.startCountdown(maxDuration)
        interactFragment?.checkBalanceAndRecharge(true)
        (supportFragmentManager.findFragmentById(R.id.fgmt_videochat) as VideoChatFragment?)?.let {
            it.joinChannel(viewModel.chatId)
            VideoCallDispatcher.setChatScreenOpen(true)
        }
        reporter.trackVideoing()
    }

    /**
     * Tells the server the caller has joined chatId; the response is ignored.
     */
    private fun sendJoinRequest() {
        RetrofitClient.createService(ChatApi::class.java).joinChat(viewModel.chatId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(SimpleObserver<Any>())
    }

    /**
     * Called when the start-call response carries exchangeFlag 1; the dispatcher stays blocked
     * until an accept succeeds or onDestroy clears it.
     */
    private fun markCallConnected() {
        viewModel.isConnected = true
        VideoCallDispatcher.setCallBlocked(true)
        reporter.trackCallExchange()
    }

    /**
     * Forwards keyboard show and hide events to the fragments. Both fragments share one bundle
     * with the peer under "k_peerbean". The call page is added after the interact fragment, so it
     * draws above it, and the interact fragment stays hidden until beginCallSession.
     */
    private fun initFragments() {
        findViewById<ResizeFrameLayout>(R.id.rsflayout_container).setOnSoftInputListener(
            object : ResizeFrameLayout.OnSoftInputListener {
                override fun onSoftInputShown() = updateFragmentsSoftInput(true)
                override fun onSoftInputHidden() = updateFragmentsSoftInput(false)
            })
        val fragmentManager = supportFragmentManager
        callPageFragment = CallWaitFragment()
        val bundle = Bundle().apply { putParcelable("k_peerbean", viewModel.peerUser) }
        callPageFragment?.arguments = bundle
        interactFragment = VideoInteractFragment().also { f ->
            f.arguments = bundle
        }
        val transaction = fragmentManager.beginTransaction()
        transaction.add(R.id.rsflayout_container, interactFragment!!, "interact")
        transaction.add(R.id.rsflayout_container, callPageFragment!!, "call_page")
        transaction.hide(interactFragment!!)
        transaction.commit()
    }

    /**
     * With the keyboard shown, the interact fragment's input becomes visible and the local video
     * is hidden; hiding the keyboard reverses both.
     */
    private fun updateFragmentsSoftInput(visible: Boolean) {
        val fm = supportFragmentManager
        (fm.findFragmentByTag("interact") as VideoInteractFragment?)?.setInputVisible(visible)
        (fm.findFragmentById(R.id.fgmt_videochat) as VideoChatFragment?)?.setLocalHidden(visible)
    }

    /**
     * Most events simply finish the screen. answerEvent is how the caller learns the peer
     * accepted: it is tracked, the join request is sent and the session begins. chatMessageEvent
     * sends the accept request.
     */
    private fun bindViewModelObservers() {
        viewModel.cancelResult.observe(this) { finish() }
        viewModel.hangupEvent.observe(this) { finish() }
        viewModel.answerEvent.observe(this) {
            reporter.trackCustomEvent("cr_recv_acpt_msg")
            sendJoinRequest()
            beginCallSession()
        }
        viewModel.rejectEvent.observe(this) { finish() }
        viewModel.peerCancelEvent.observe(this) {
            reporter.trackCustomEvent("cr_beingcall_cancel")
            finish()
        }
        viewModel.refuseResult.observe(this) { finish() }
        viewModel.chatMessageEvent.observe(this) { sendAcceptRequest() }
    }

    /**
     * Refreshes common config, arms the unanswered timeout and starts the caller or callee flow.
     */
    private fun initActions() {
        CommonConfigUtil.refreshCommonConfig()
        // Give up the call when nobody answers within 40 seconds
        callTimeoutJob = scope.launch {
            delay(40000L)
            // After 40,000 ms with no session, a video-timeout custom message with an empty body
            // goes to the peer as a private RongIM message, and its result is ignored.
            val noAnswerMsg = CustomMessage(MessageConst.DOMAIN_VIDEO, MessageConst.SUBTYPE_VIDEO_TIMEOUT, "")
            val message = Message.obtain(viewModel.peerUserId.toString(), Conversation.ConversationType.PRIVATE, noAnswerMsg)
            RongIMClient.getInstance().sendMessage(message, null, null, SendMessageCallback())
            Toast.makeText(this@VideoChatCherryActivity, R.string.no_one_answers, Toast.LENGTH_SHORT).show()

            if (viewModel.isCaller) {
                viewModel.reportFrom = "cr_vr_timeout"
                // The caller's tag is "cr_vr_timeout", replaced by "cr_vr_baby_offline" only when
                // this user is not a baby and the last start-call reply reported the peer offline.
                if (!UserSession.isBaby() && peerOffline) viewModel.reportFrom = "cr_vr_baby_offline"
                reporter.trackCustomEvent("cr_act_call_timeout")
            } else {
                reporter.trackCallButtonClick("cr_becall_tmout")
            }
            viewModel.setSourceFrom("timeout")
            finish()
        }

        val container = findViewById<ResizeFrameLayout>(R.id.rsflayout_container)
        if (viewModel.isCaller) {
            requestCall(viewModel.peerUserId, "", viewModel.from)
            // Posted so the fragment calls run on a later main-thread pass, after the transaction
            // committed in initFragments has had a chance to attach the fragments.
            container.post { callPageFragment?.startCalling() }
        } else {
            container.post { callPageFragment?.showIncomingCall() }
        }
        findViewById<ResizeFrameLayout>(R.id.rsflayout_container)
            .post { callPageFragment?.loadPeerInfo() }
    }

    /**
     * Order matters. The intent is parsed before the observers and the reporter, which read view
     * model fields. setContentView comes before initFragments, which needs rsflayout_container.
     * initActions runs last because it uses both the fragments and the container. trackCallShow
     * fires only on the callee side.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindow()
        viewModel.parseIntent(intent)
        bindViewModelObservers()
        reporter = VideoChatAnalytics(viewModel)
        if (!viewModel.isCaller) reporter.trackCallShow()

        EventBusHelper.register(this)
        viewModel.registerMsgCallback()
        setContentView(R.layout.activity_video_chat)
        initFragments()
        initActions()
    }

    /**
     * Always toasts and finishes, then opens a page with request code 1. The VIP page opens only
     * when VIP is inactive, vipInfo exists and is unpaid; for example, inactive VIP with isPaid
     * false gets the VIP page with "attach_babyid", and any other case gets the wallet page with
     * "atch_byid". The two pages use different key names for the source and the peer.
     */
    fun navigateToRecharge() {
        val vipInfo = VipManager.getInstance().vipInfo
        val needsVip = !UserSession.isVipActive() && vipInfo != null && !vipInfo.isPaid
        Toast.makeText(this, R.string.call_fail_no_coin, Toast.LENGTH_SHORT).show()
        finish()
        if (!needsVip) {
            val bundle = Bundle().apply {
                putString("cr_k_from", "cr_video_chat")
                putString("atch_byid", viewModel.peerUserId.toString())
                putString("p_f_p", viewModel.from)
                viewModel.callType?.let { putString("c_t", it.value) }
            }
            WalletPageLauncher.openPage(this, bundle, 1)
        } else {
            val bundle = Bundle().apply {
                putString("from_page", "cr_video_chat")
                putString("p_f_p", viewModel.from)
                putString("attach_babyid", viewModel.peerUserId.toString())
                viewModel.callType?.let { putString("c_t", it.value) }
            }
            VipPageLauncher.openPage(this, bundle, 1)
        }
    }

    /**
     * Disables accept for the duration of the request and re-enables it on either outcome.
     */
    private fun sendAcceptRequest() {
        callPageFragment?.setAcceptEnabled(false)
        RetrofitClient.createService(ChatApi::class.java).acceptChat(viewModel.chatId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SimpleObserver<MaxDurationResponse>() {
                override fun onNext(commonResponse: MaxDurationResponse) {
                    callPageFragment?.setAcceptEnabled(true)
                    if (commonResponse.isSuccess() && !isFinishing) {
                        val result = commonResponse.result
                        // A zero or negative maxDuration keeps whatever value was stored earlier.
                        if (result != null && result.maxDuration > 0) {
                            maxDuration = result.maxDuration
                        }
                        beginCallSession()
                        // A call already marked connected by the start-call reply is unblocked in
                        // the dispatcher once the accept succeeds.
                        if (viewModel.isConnected) {
                            VideoCallDispatcher.setCallBlocked(false)
                        }
                    } else if (commonResponse.isDurationLimitReached() && !isFinishing) {
                        navigateToRecharge()
                    } else {
                        Toast.makeText(MeetCherryApp.getContext(), R.string.call_accept_expt, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }

                override fun onError(e: Throwable) {
                    callPageFragment?.setAcceptEnabled(true)
                    Toast.makeText(MeetCherryApp.getContext(), R.string.call_accept_expt, Toast.LENGTH_SHORT).show()
                    finish()
                }
            })
    }

    /**
     * The exchange id is always "" from the calls shown here. The response goes to
     * VideoCallObserver, which holds the activity only weakly, so a pending request does not keep
     * a destroyed screen alive.
     */
    @SuppressLint("CheckResult")
    private fun requestCall(peerUserId: Long, exchangeId: String, scene: String) {
        RetrofitClient.createService(ChatApi::class.java).startCall(peerUserId, exchangeId, scene)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(VideoCallObserver(this))
    }

    /**
     * Cancelling the scope stops the timeout and any delayed recharge. The evaluation dialog is
     * offered only when the camera was enabled and the call lasted more than zero seconds, and the
     * view model then cancels or ends the call and closes the session.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
        scope.cancel()
        VideoCallDispatcher.setChatScreenOpen(false)
        VideoCallDispatcher.setCallBlocked(false)
        wakeLock?.release()
        if (viewModel.isCameraEnabled && viewModel.durationSeconds > 0) {
            EvaluateDialog.showWhenReady(this, viewModel.chatId)
        }
        viewModel.cancelOrEndCall()
        viewModel.endSession()
    }

    /**
     * Back does nothing, so the call can only end through hang-up, timeout, server replies or
     * events.
     */
    override fun onBackPressed() {}
    /**
     * Reports the current failure tag and the duration each time the screen stops.
     */
    override fun onStop() {
        super.onStop()
        reporter.trackVideoFailed(viewModel.reportFrom)
        reporter.trackDuration()
    }

    /**
     * Integer EventBus codes 6 and 7 end this screen; launchIncomingCall posts 6 before it
     * launches, so any call screen already registered finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(code: Int?) {
        if (code == 6 || code == 7) {
            finish()
        }
    }

    /**
     * Ignores replies once the activity is gone or finishing, and resets peerOffline on each reply
     * before reading the new status.
     */
    private class VideoCallObserver(activity: VideoChatCherryActivity) : SimpleObserver<CallStatusResponse>() {
        val activityRef = WeakReference(activity)
        private fun activity() = activityRef.get()

        override fun onNext(response: CallStatusResponse) {
            super.onNext(response)
            val act = activity() ?: return
            if (act.isFinishing) return
            act.peerOffline = false
            var chatId: String? = null
            if (response.isSuccess()) {
                var exchangeFlag = false
                var duration = 0L
                val result = response.result
                if (result != null) {
                    exchangeFlag = result.exchangeFlag == 1
                    chatId = result.chatId
                    act.peerOffline = TextUtils.equals(result.peerStatus, "offline")
                    duration = result.maxDuration
                }
                // Only a non-empty chatId counts as success. maxDuration is stored even when it is
                // 0, and a success without a chatId finishes with a generic failure toast.
                if (!TextUtils.isEmpty(chatId)) {
                    act.viewModel.chatId = chatId!!
                    act.reporter.trackCallingSuccess(act.peerOffline)
                    act.maxDuration = duration
                    act.viewModel.isCameraEnabled = true
                    if (exchangeFlag) act.markCallConnected()
                } else {
                    act.finish()
                    Toast.makeText(act, R.string.call_fail_expt, Toast.LENGTH_SHORT).show()
                }
            } else {
                // Failure kinds are checked in order: cancelled means the peer is offline,
                // rejected means the peer is busy, then the limit (non-baby users only), then call
                // limited, then a generic failure. A baby user who reaches the limit falls through
                // to the later checks.
                var toastMsgId: Int
                if (response.isCancelled()) {
                    act.finish()
                    act.reporter.trackVideoChatEvent("cr_baby_offline")
                    toastMsgId = R.string.call_fail_peer_offline
                    Toast.makeText(act, toastMsgId, Toast.LENGTH_SHORT).show()
                } else if (response.isRejected()) {
                    act.finish()
                    act.reporter.trackVideoChatEvent("cr_baby_busy")
                    toastMsgId = R.string.call_fail_peer_busy
                    Toast.makeText(act, toastMsgId, Toast.LENGTH_SHORT).show()
                } else if (response.isLimitReached() && !UserSession.isBaby()) {
                    // This branch does not finish right away; navigateToRecharge finishes after
                    // the 2,000 ms delay, and the job dies with the scope if the activity is
                    // destroyed first.
                    act.scope.launch {
                        delay(2000L)
                        act.navigateToRecharge()
                    }
                } else if (response.isCallLimited()) {
                    act.finish()
                    act.reporter.trackCallLimit()
                    // The dialog waits for this activity's ON_DESTROY and then shows on whichever
                    // activity is on top.
                    tryShowCallLimitDialog(act)
                } else {
                    act.finish()
                    Toast.makeText(act, R.string.call_fail_expt, Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            // The toast uses the application context, so it shows even when the activity reference
            // has been cleared.
            Toast.makeText(MeetCherryApp.getContext(), R.string.call_fail_expt, Toast.LENGTH_SHORT).show()
            val act = activity() ?: return
            if (act.isFinishing) return
            act.callTimeoutJob?.cancel()
            act.finish()
        }
    }

    /**
     * Delivery callbacks for the timeout message; every outcome is ignored.
     */
    private class SendMessageCallback : IRongCallback.ISendMessageCallback {
        override fun onAttached(message: Message?) {}
        override fun onSuccess(message: Message?) {}
        override fun onError(message: Message?, errorCode: RongIMClient.ErrorCode?) {}
    }

    companion object {
        @JvmStatic
        @SuppressLint("WrongConstant")
        fun launchIncomingCall(context: Context, chatId: String?, peerUser: PeerInfo, isForeground: Boolean, callType: CallType?, from: String?) {
            // The call is dropped with "cr_quiettime" only when isOutsideOrderTime is false and
            // the app is in the background.
            if (!UserSession.isOutsideOrderTime() && !ActivityStack.isAppForeground()) {
                VideoChatAnalytics.trackCallNoShow(chatId, peerUser.peerId, "cr_quiettime")
                return
            }
            EventBusHelper.postInteger(6)
            val intent = Intent(context, VideoChatCherryActivity::class.java).apply {
                // "k_initator" false marks this side as the callee.
                putExtra("k_initator", false)
                putExtra("key_from", from)
                putExtra("key_chatid", chatId)
                putExtra("key_peeruser", peerUser)
                putExtra("isforground", isForeground)
                putExtra("k_vct_type", callType)
                `package` = context.packageName
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                if (context is Activity) {
                    // keep default when from foreground activity
                } else {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                }
                addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes later incoming calls reuse one
            // PendingIntent with replaced extras. If sending fails because it was cancelled, the
            // intent is started directly.
            val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            try {
                pending.send()
            } catch (e: PendingIntent.CanceledException) {
                Log.e("VideoChatActivity", e.toString())
                e.printStackTrace()
                context.startActivity(intent)
            }
        }

        /**
         * Marks this side as the caller and starts directly, without a PendingIntent.
         */
        fun startOutgoingCall(context: Context, from: String?, peerUser: PeerInfo?, isForeground: Boolean, preFrom: String?) {
            val intent = Intent(context, VideoChatCherryActivity::class.java).apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("k_initator", true)
                putExtra("key_peeruser", peerUser)
                putExtra("isforground", isForeground)
                putExtra("key_from", from)
                putExtra("pre_from", preFrom)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(intent)
        }

        /**
         * The foreground flag comes from ActivityStack, and pre_from is passed as an empty string.
         */
        fun startCallFromChat(context: Context, from: String?, peerUser: PeerInfo?) {
            startOutgoingCall(context, from, peerUser, ActivityStack.isAppForeground(), "")
        }

        fun startCallFromChatWithSource(context: Context, from: String?, peerUser: PeerInfo?, preFrom: String?) {
            startOutgoingCall(context, from, peerUser, ActivityStack.isAppForeground(), preFrom)
        }

        /**
         * The dialog can't be cancelled and is dismissed when its host activity pauses; nothing is
         * shown if no top activity exists or it is finishing.
         */
        fun tryShowCallLimitDialog(activity: FragmentActivity) {
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    val topActivity = ActivityStack.getCurrentActivity() ?: return@LifecycleEventObserver
                    if (topActivity.isFinishing) return@LifecycleEventObserver
                    val builder = AlertDialog.Builder(topActivity).apply {
                        setCancelable(false)
                        setMessage(R.string.call_limit_tip)
                        setPositiveButton(R.string.common_ok) { dialog, _ -> dialog.dismiss() }
                    }
                    val dialog = builder.create()
                    dialog.show()
                    (topActivity as? ComponentActivity)?.lifecycle?.addObserver(LifecycleEventObserver { _, e ->
                        if (e == Lifecycle.Event.ON_PAUSE) dialog.dismiss()
                    })
                }
            })
        }

        /**
         * Same as requestCallByUserId with a null call type.
         */
        fun startCallByUserId(userId: String, from: String?, fromChat: Boolean, showErrorToast: Boolean) {
            requestCallByUserId(userId, from, fromChat, showErrorToast, null)
        }

        /**
         * Fetches the user's info first; PeerInfoCallback decides whether and how to start the
         * call.
         */
        fun requestCallByUserId(userId: String, from: String?, fromChat: Boolean, showErrorToast: Boolean, callType: CallType?) {
            BaseCherryActivity.enqueueRequest(
                RetrofitClient.createService(UserApi::class.java).getUserInfo(userId),
                PeerInfoCallback(userId, callType, fromChat, from, showErrorToast))
        }

        private class PeerInfoCallback(
            private val peerUserId: String,
            private val callType: CallType?,
            private val fromChat: Boolean,
            private val from: String?,
            private val showErrorToast: Boolean) : ResultCallback<UserInfo>() {
            /**
             * A null userInfo is ignored. The gender is 1 when the current user is not a baby and
             * 0 otherwise, and the last PeerInfo argument is true only when the gender is
             * non-zero. toLong throws on a non-numeric id. canStartCall can veto the call, after
             * which fromChat picks an outgoing call or an incoming screen with a null chatId.
             */
            override fun onSuccess(userInfo: UserInfo?) {
                userInfo?.let {
                    val gender = if (!UserSession.isBaby()) 1 else 0
                    val peer = PeerInfo(peerUserId.toLong(), it.nickName, it.avatar, gender, it.getCountry(), -1, gender != 0)
                    if (!VideoCallDispatcher.canStartCall(callType)) return
                    if (fromChat) {
                        startCallFromChat(MeetCherryApp.getContext(), from, peer)
                    } else {
                        launchIncomingCall(MeetCherryApp.getContext(), null, peer, false, callType, from)
                    }
                }
            }

            /**
             * Failures are silent unless showErrorToast was set.
             */
            override fun onError(e: Throwable) {
                if (showErrorToast) {
                    Toast.makeText(MeetCherryApp.getContext(), R.string.request_fail_str, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
