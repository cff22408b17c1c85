/*
 * Shows one private chat conversation on top of the RongIM client: it reads the conversation from
 * the launch intent, loads history into a ChatMessageAdapter, and sends, resends and receives
 * messages. onCreate runs initFromIntent, setupViews, loadConversation and setupListeners in that
 * order, because each later step reads the conversation, views or adapter that an earlier step
 * prepares. New messages for this conversation arrive through an event bus subscription. A
 * successful send can schedule a delayed reply that DelayedInsertTask inserts locally. The
 * audioIcon and historyLoaded fields carry state between clicks and history loads, and onResume
 * switches the input area on the user's VIP status.
 */
package com.drarivel.chat.im

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.drarivel.chat.ViewIds
import com.drarivel.chat.analytics.EventTracker
import com.drarivel.chat.greendao.RongUserBean
import com.drarivel.chat.greendao.RongUserRepository
import com.drarivel.chat.im.adapter.ChatMessageAdapter
import com.drarivel.chat.im.events.EventBusHelper
import com.drarivel.chat.im.model.ConversationInfo
import com.drarivel.chat.im.manager.MessageRouter
import com.drarivel.chat.im.manager.NotifyMgr
import com.drarivel.chat.im.message.BaseCustomMessage
import com.drarivel.chat.im.message.CustomMessage
import com.drarivel.chat.im.message.IMVideoMessage
import com.drarivel.chat.im.message.IMVoiceMessage
import com.drarivel.chat.im.widget.AudioPlayer
import com.drarivel.chat.im.widget.InputPanelController
import com.drarivel.chat.network.info.UserSession
import com.drarivel.chat.network.model.UserBrief
import com.drarivel.chat.ui.BaseCherryActivity
import com.drarivel.chat.ui.MainCherryActivity
import com.drarivel.chat.ui.VipPageLauncher
import com.drarivel.chat.ui.PlayCherryActivity
import com.drarivel.chat.ui.VideoChatLauncher
import com.drarivel.chat.ui.baby.BabyInfoCherryActivity
import com.drarivel.chat.ui.baby.ImagePreviewCherryActivity
import com.drarivel.chat.ui.gift.GiftBoxData
import com.drarivel.chat.utils.JsonUtils
import com.drarivel.chat.utils.thread.ThreadUtils
import com.drarivel.video.R

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener

import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage

import java.lang.ref.WeakReference
import java.util.Random

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The activity is its own refresh, click, touch and layout-change listener; setupViews and
 * setupListeners register it on the matching views.
 */
@Suppress("unused")
class ConversationCherryActivity
    : BaseCherryActivity(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
      View.OnTouchListener, View.OnLayoutChangeListener {

    companion object {

        /**
         * JvmOverloads also gives Java callers an overload without fromPrePage, so that extra is
         * simply left out of the intent.
         */
        @JvmOverloads
        @JvmStatic
        fun launch(
            context: Context,
            conversation: ConversationInfo?,
            fromPage: String?,
            fromPrePage: String? = null
        ) {
            // A null conversation starts nothing, so every launch through here carries the extra
            // that initFromIntent reads back.
            if (conversation == null) {
                return
            }
            // The extra keys must match the ones initFromIntent reads: "ConversationActivity",
            // "from_page" and "from_pre_page".
            val intent = Intent(context, ConversationCherryActivity::class.java).apply {
                putExtra("ConversationActivity", conversation)
                putExtra("from_page", fromPage)
                if (fromPrePage != null) {
                    putExtra("from_pre_page", fromPrePage)
                }
                // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
                // not an Activity, such as a service or the application context.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        }
    }

    /**
     * 延迟插入消息的 WeakReference Runnable
     */
    class DelayedInsertTask(
        context: ConversationCherryActivity,
        private val message: Message
    ) : Runnable {

        /**
         * A weak reference lets a pending delayed task run without holding a closed activity in
         * memory; if the activity has been collected, run takes the fallback branch.
         */
        private val activityRef = WeakReference(context)

        private fun getActivity(): ConversationCherryActivity? = activityRef.get()

        override fun run() {
            val activity = getActivity()
            // Both branches insert the reply into the local store as an incoming message. They
            // differ only in the ReceivedStatus flags (built from 1 here, 0 below) and in how the
            // change is made visible.
            if (activity != null && !activity.isFinishing) {
                // 页面存活，插入消息并显示
                message.setReceivedStatus(Message.ReceivedStatus(1))
                RongIMClient.getInstance().insertIncomingMessage(
                    message.getConversationType(), message.getTargetId(),
                    message.getSenderUserId(), message.getReceivedStatus(),
                    message.getContent(), null
                )
                // addMessage appends the reply to the open list and scrolls to it.
                activity.addMessage(message)
            } else {
                // 页面不可用，仅插入消息并发送事件
                message.setReceivedStatus(Message.ReceivedStatus(0))
                RongIMClient.getInstance().insertIncomingMessage(
                    message.getConversationType(), message.getTargetId(),
                    message.getSenderUserId(), message.getReceivedStatus(),
                    message.getContent(), null
                )
                // With no live page to update, it posts the same integer pair as
                // ClearUnreadCallback.onSuccess, for other subscribers to react to.
                EventBusHelper.postInteger(1)
                EventBusHelper.postInteger(2)
            }
        }
    }

    /**
     * clearMessagesUnreadStatus callback.
     */
    class ClearUnreadCallback : RongIMClient.ResultCallback<Boolean>() {

        /**
         * Runs after the RongIM unread status is cleared and posts integers 1 and 2 on the event
         * bus. An error is dropped, so a failed clear posts nothing.
         */
        override fun onSuccess(aBoolean: Boolean?) {
            EventBusHelper.postInteger(1)
            EventBusHelper.postInteger(2)
        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {
            // ignored
        }
    }

    private lateinit var conversation: ConversationInfo
    private lateinit var uiHelper: InputPanelController
    private lateinit var adapter: ChatMessageAdapter

    // Id of the oldest message in the list, passed to getHistoryMessages as the point to page back
    // from; initFromIntent sets it to -1 before the first load.
    private var lastMessageId = 0
    private lateinit var layoutManager: LinearLayoutManager
    // Icon of the voice message whose animation is running; while it is non-null, a tap on any
    // voice bubble stops playback instead of starting a new one.
    private var audioIcon: ImageView? = null

    private var fromPage: String? = null
    private var fromPrePage: String? = null
    // Set once local history has been added, so the local store is merged into the list only once
    // per screen.
    private var historyLoaded = false

    /**
     * 清除会话未读数：本地标记已读，并在融云可用时清除融云未读状态
     *
     * @param conversation 会话
     */
    private fun clearUnread(conversation: ConversationInfo?) {
        // Calls MessageSender.markRead on every call, and clears the RongIM unread status only
        // when a RongCloud token exists.
        if (conversation == null) return
        MessageSender.markRead(conversation.targetId)
        if (UserSession.hasRongCloudToken()) {
            RongIMClient.getInstance().clearMessagesUnreadStatus(
                conversation.conversationType,
                conversation.targetId,
                ClearUnreadCallback()
            )
        }
    }

    /**
     * 结果不足 40 条时补充本地历史，仅补充一次。
     */
    private fun loadLocalHistory(messages: MutableList<Message>) {
        // Skipped when local history was already added or the page is full (40, the page size
        // requested in loadHistory).
        if (historyLoaded || messages.size >= 40) return
        historyLoaded = true
        val local = MessageSender.loadLocal(conversation.targetId)
        // The local list is reversed here because onSuccess then reverses the whole list. For
        // example, remote [m1, m2] plus local [a, b, c] becomes [m1, m2, c, b, a], then [a, b, c,
        // m2, m1].
        local.reverse()
        messages.addAll(local)
    }

    private fun loadHistory(isLoadMore: Boolean) {
        // Pages back from the first (oldest) shown message. With an empty list the previous value
        // stays, which is -1 on the first load.
        if (adapter.data.size > 0) {
            if (adapter.data[0] != null) {
                val message = adapter.data[0]
                lastMessageId = message.messageId
                // A negative message id is clamped to 0 before it is passed on.
                if (lastMessageId < 0) {
                    lastMessageId = 0
                }
            }
        }
        // Only with a RongCloud token is history fetched from RongIM; without one, the else branch
        // shows local messages only.
        if (UserSession.hasRongCloudToken()) {
            RongIMClient.getInstance().getHistoryMessages(
                conversation.conversationType,
                conversation.targetId,
                lastMessageId,
                40,
                object : RongIMClient.ResultCallback<MutableList<Message>?>() {
                    override fun onSuccess(messages: MutableList<Message>?) {
                        // Every outcome turns off the swipe-refresh spinner, including an empty
                        // result that returns early.
                        findViewById<SwipeRefreshLayout>(ViewIds.swipe_chat).isRefreshing = false
                        val list = messages ?: mutableListOf()
                        // A null result becomes an empty list, so the local merge can still fill
                        // an otherwise empty first page.
                        loadLocalHistory(list)
                        if (list.size <= 0) {
                            return
                        }
                        list.reverse()
                        if (isLoadMore) {
                            // Pull-to-refresh loads older messages, so they go in front of the
                            // current list without scrolling.
                            adapter.addData(0, list)
                        } else {
                            // The first load appends and scrolls to the last added item. For
                            // example, 25 messages into an empty list scroll to position 24.
                            adapter.addData(list)
                            layoutManager.scrollToPosition(list.size - 1)
                        }
                    }

                    override fun onError(errorCode: RongIMClient.ErrorCode) {
                        findViewById<SwipeRefreshLayout>(ViewIds.swipe_chat).isRefreshing = false
                    }
                })
        } else {
            findViewById<SwipeRefreshLayout>(ViewIds.swipe_chat).isRefreshing = false
            // 加载本地消息（下拉刷新时仅在尚未加载过时加载）
            if (!isLoadMore || !historyLoaded) {
                historyLoaded = true
                val localMessages = MessageSender.loadLocal(conversation.targetId)
                adapter.addData(localMessages)
            }
        }
    }

    private fun initFromIntent() {
        // Called at the start of onCreate, before any view exists; the fields it sets are read by
        // setupViews and later steps.
        GiftBoxData.fetchGifts()
        // -1 is the starting value for loadHistory when the list is still empty.
        lastMessageId = -1
        // conversation must be assigned here, since buildEventParams on the last line of this
        // method reads conversation.targetId.
        conversation = intent.getParcelableExtra("ConversationActivity")
        fromPage = intent.getStringExtra("from_page")
        fromPrePage = intent.getStringExtra("from_pre_page")
        // Paired with unregister in onDestroy; from here on onEvent receives Message posts.
        EventBusHelper.register(this)
        EventTracker.reportPageShowWithParams("imchat_p", buildEventParams())
    }

    private fun setupListeners() {
        try {
            // Notifications are keyed by the numeric target id. toInt throws on a non-numeric id,
            // and catching it lets the rest of the setup continue.
            NotifyMgr.cancelNotification(conversation.targetId.toInt())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        clearUnread(conversation)

        // The layout listener keeps the newest message in view when the list shrinks, and the
        // touch listener closes the input panels.
        findViewById<RecyclerView>(ViewIds.rv_chat_list).addOnLayoutChangeListener(this)
        findViewById<RecyclerView>(ViewIds.rv_chat_list).setOnTouchListener(this)
        findViewById<ImageView>(ViewIds.conversation_send).setOnClickListener(this)
        findViewById<View>(ViewIds.reply_and_ask_btn).setOnClickListener(this)
        val conversationVideoBtn = findViewById<ImageView>(ViewIds.conversation_video)
        conversationVideoBtn.setOnClickListener(this)
        findViewById<ImageView>(ViewIds.common_toolbar_back).setOnClickListener(this)
        adapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                when (view.id) {
                    R.id.chat_item_header -> {
                        // The header opens the profile of the message's targetId, the other party
                        // in this conversation.
                        val message = adapter.data[position] as Message
                        val user = UserBrief()
                        user.userId = message.targetId
                        BabyInfoCherryActivity.start(
                            this@ConversationCherryActivity,
                            user,
                            "imchat_p"
                        )
                    }

                    // The fail icon resends the same Message object; showSent then finds it in the
                    // list and redraws it in place.
                    R.id.chat_item_fail -> sendMessage(adapter.data[position] as Message?)
                    R.id.btn_action, R.id.chat_item_content_text -> {
                        val message = adapter.data[position] as Message
                        // Only a call-cancel message starts a video chat when tapped; other text
                        // taps do nothing.
                        if (MessageRouter.isCallCancelMessage(message.content)) {
                            VideoChatLauncher.startVideoChat(
                                conversation.targetId,
                                "cr_msg",
                                true,
                                true
                            )
                        }
                    }

                    R.id.chat_item_content_image -> {
                        val message = adapter.data[position] as Message
                        val messageContent = message.content
                        // A custom message keeps the image address in its body and an ImageMessage
                        // in its media URL; any other content gives an empty string.
                        val media = if (messageContent is BaseCustomMessage) {
                            messageContent.mBody
                        } else if (messageContent is ImageMessage) {
                            messageContent.mediaUrl.toString()
                        } else ""
                        // The preview gets a single-item list and opens at index 0.
                        val photos = ArrayList<String>()
                        photos.add(media)
                        ImagePreviewCherryActivity.start(
                            this@ConversationCherryActivity,
                            photos,
                            0
                        )
                    }

                    R.id.chat_item_content_video -> {
                        val message = adapter.data[position] as Message
                        val customMessage = message.content as BaseCustomMessage
                        // The custom message body holds JSON that is parsed into IMVideoMessage
                        // for the video and its cover image.
                        val videoMessage = JsonUtils.fromJson(
                            customMessage.body,
                            IMVideoMessage::class.java
                        )
                        PlayCherryActivity.start(
                            this@ConversationCherryActivity,
                            videoMessage.content,
                            videoMessage.image
                        )
                    }

                    // Tapping any voice bubble while one is playing only stops playback and resets
                    // its icon; a second tap is needed to play another.
                    R.id.chat_item_audio_layout_content -> if (audioIcon != null) {
                        audioIcon!!.setBackgroundResource(R.drawable.meet_auto_left_icon_3)
                        audioIcon = null
                        AudioPlayer.stop()
                    } else {
                        // Stops any previous playback before starting the animation and a new
                        // clip.
                        AudioPlayer.stop()
                        audioIcon = view.findViewById(R.id.chat_item_audio_img)
                        audioIcon!!.setBackgroundResource(R.drawable.audio_animation_left_list)
                        val animationDrawable = audioIcon!!.background as AnimationDrawable
                        animationDrawable.start()
                        val message = adapter.data[position] as Message
                        val messageContent = message.content
                        // The path comes from the JSON url of a custom message or the uri of a
                        // VoiceMessage, and stays empty for other content.
                        var path = ""
                        if (messageContent is BaseCustomMessage) {
                            val audioMessage = JsonUtils.fromJson(
                                messageContent.mBody,
                                IMVoiceMessage::class.java
                            )
                            path = audioMessage.url
                        } else if (messageContent is VoiceMessage) {
                            path = messageContent.uri.toString()
                        }
                        AudioPlayer.play(this@ConversationCherryActivity, path, object : MediaPlayer.OnCompletionListener {
                            override fun onCompletion(player: MediaPlayer) {
                                // On completion the icon is reset and cleared, so the next tap
                                // starts playback again, and the player is released.
                                audioIcon!!.setBackgroundResource(R.drawable.meet_auto_left_icon_3)
                                audioIcon = null
                                AudioPlayer.release()
                            }
                        })
                    }
                    else -> {}
                }
            }
        })
    }

    private fun setupViews() {
        setLightStatusBar(this, true)
        if (UserSession.isBaby()) {
            // The gift button is hidden for baby users and shown for everyone else.
            findViewById<ImageView>(ViewIds.conversation_gift).visibility = View.GONE
        } else {
            findViewById<ImageView>(ViewIds.conversation_gift).visibility = View.VISIBLE
        }
        findViewById<SwipeRefreshLayout>(ViewIds.swipe_chat).setOnRefreshListener(this)

        // The adapter starts empty and is created here, before loadConversation and setupListeners
        // use it.
        adapter = ChatMessageAdapter(ArrayList(), this)
        layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.rv_chat_list).layoutManager = layoutManager
        findViewById<RecyclerView>(ViewIds.rv_chat_list).adapter = adapter

        // The input controller links the send and emoji buttons, edit text, content view, panel
        // container, and emoji and gift panels; the gift panel is set up for this conversation's
        // targetId.
        uiHelper = InputPanelController.attach(this)
        uiHelper.bindPlaceholder(findViewById(ViewIds.conversation_send))
        uiHelper.bindInputEditText(findViewById(ViewIds.conversation_edt))
        uiHelper.setContentView(findViewById(ViewIds.swipe_chat))
        uiHelper.setPanelContainer(findViewById(ViewIds.panel_root))
        uiHelper.setEmojiPanel(findViewById(ViewIds.rl_emotion))
        uiHelper.setGiftPanel(findViewById(ViewIds.rl_gift))
        uiHelper.bindGiftButton(findViewById(ViewIds.conversation_gift))
        uiHelper.bindEmojiButton(findViewById(ViewIds.conversation_emoji))
        uiHelper.setupEmojiPanel()
        uiHelper.setSource(fromPage)
        uiHelper.setupGiftPanel(conversation.targetId)
        findViewById<EditText>(ViewIds.conversation_edt).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // The send button is drawn as selected only while the input holds text.
                findViewById<ImageView>(ViewIds.conversation_send).isSelected =
                    s.toString().length > 0
            }
        })
        // The watcher fires only on changes, so the starting state is set once here.
        findViewById<ImageView>(ViewIds.conversation_send).isSelected =
            findViewById<EditText>(ViewIds.conversation_edt).editableText.toString().length > 0
    }

    private fun loadConversation() {
        // The toolbar title is set to the user name when the lookup succeeds; on error it stays
        // unchanged.
        RongUserRepository.loadRongUser(
            conversation.targetId,
            true,
            object : RongUserRepository.RongUserCallback {
                override fun onSuccess(bean: RongUserBean) {
                    findViewById<TextView>(ViewIds.common_toolbar_title).text = bean.userName
                }

                override fun onError() {}
            }
        )
        // The first load appends history and scrolls to the newest message.
        loadHistory(false)
    }

    private fun loadMoreHistory() {
        loadHistory(true)
    }

    private fun buildEventParams(): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["cr_k_from"] = fromPage ?: ""
        // Analytics gets the string "null" when the previous page is missing or empty, while a
        // missing from page becomes an empty string.
        params["cr_pre_from"] = if (TextUtils.isEmpty(fromPrePage)) "null" else fromPrePage!!
        params["cr_baby_id"] = conversation.targetId
        params["user_type"] = EventTracker.getPayTier()
        return params
    }

    private fun trackEvent(eventName: String) {}

    /**
     * 滚动消息列表到底部
     */
    private fun scrollToBottom() {
        val recyclerView = findViewById<RecyclerView>(ViewIds.rv_chat_list)
        // Posting waits until the list has laid out any items just added, so the scroll target
        // exists.
        recyclerView.post(object : Runnable {
            override fun run() {
                // An empty list is skipped, which would otherwise give position -1.
                if (adapter.itemCount > 0) {
                    findViewById<RecyclerView>(ViewIds.rv_chat_list)
                        .scrollToPosition(adapter.itemCount - 1)
                }
            }
        })
    }

    /**
     * 添加新消息并滚动到底部
     */
    fun addMessage(message: Message) {
        // Called from DelayedInsertTask when its activity is still alive.
        adapter.addData(message)
        scrollToBottom()
    }

    /**
     * 发送消息并刷新界面，发送成功后可能延迟插入模拟回复
     */
    fun sendMessage(msgContent: Message?) {
        // Both callbacks pass the message to showSent; only a success can schedule an automatic
        // reply.
        RongIMClient.getInstance().sendMessage(
            msgContent,
            "this is message",
            null,
            object : IRongCallback.ISendMessageCallback {
                override fun onAttached(message: Message?) {}

                // Both success and error show the message (a resent one in its own place). A
                // failed one then shows its fail icon, which resends through sendMessage.
                override fun onSuccess(message: Message) {
                    showSent(message)
                    scheduleAutoReply(message)
                }

                override fun onError(
                    message: Message,
                    errorCode: RongIMClient.ErrorCode
                ) {
                    showSent(message)
                }
            }
        )
    }

    /** A resent message is already in the list: its bubble is redrawn with the new status. */
    private fun showSent(message: Message) {
        // A message already in the list, such as a resent one, is replaced in place; a new one is
        // appended and the list scrolls to the bottom.
        val index = adapter.data.indexOf(message)
        if (index >= 0) {
            adapter.setData(index, message)
            return
        }
        adapter.addData(message)
        scrollToBottom()
    }

    // ========== 回复拨打语相关 ==========

    /**
     * 若刚发送消息的上一条消息满足条件，则触发自动回复
     *
     * 注意：消息已经通过 sendMessage 的 onSuccess 回调添加到 adapter，
     * 所以 adapter.data 中已经包含了刚发送的消息，可以直接使用。
     *
     * 使用 ThreadUtils 延迟 10-59 秒插入模拟回复消息
     */
    private fun scheduleAutoReply(message: Message?) {
        // The reply depends on the message before the sent one, not on the sent message itself.
        if (message == null) {
            return
        }

        // 从 adapter 中获取完整的消息列表（包含刚发送的消息）
        val allMessages = adapter.data
        val currentIndex = allMessages.indexOf(message)
        // A message at index 0 has no predecessor and a message not found gives -1, so both
        // schedule nothing. For example, with [X, sent] the index is 1 and X is checked.
        if (currentIndex > 0) {
            val previousMessage = allMessages[currentIndex - 1]

            if (MessageRouter.isSeduceMessage(previousMessage)) {
                // 触发自动回复：延迟 10-59 秒插入模拟回复消息
                val responses = resources.getStringArray(R.array.txt_callme)
                val random = Random()
                val randomIndex = random.nextInt(responses.size)
                // nextInt(50) returns 0 to 49, so the delay is 10 to 59 seconds. For example, 17
                // gives 27 seconds, which runDelayed receives as 27000 ms.
                val delaySeconds = random.nextInt(50) + 10 // 延迟 10-59 秒

                val textMessage = TextMessage(responses[randomIndex])
                // The reply goes to the previous message's target and conversation type, with its
                // sender copied, so it looks like a message from that side.
                val reply = Message.obtain(
                    previousMessage.targetId,
                    previousMessage.conversationType,
                    textMessage
                )
                // 回复的发送者沿用上一条消息的发送者
                reply.senderUserId = previousMessage.senderUserId
                // Marked RECEIVE so the list draws it as an incoming message.
                reply.messageDirection = Message.MessageDirection.RECEIVE

                // 使用 WeakReference 避免内存泄漏
                ThreadUtils.runDelayed(
                    DelayedInsertTask(this, reply),
                    delaySeconds * 1000
                )
            }
        }
    }

    // ========== 事件处理 ==========

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(message: Message) {
        // Messages for other conversations are ignored; this screen only appends its own targetId.
        if (message.targetId == conversation.targetId) {
            // Messages with CustomMessage content are dropped here and never reach the list.
            if (message.content is CustomMessage) {
                return
            }
            adapter.addData(message)
            scrollToBottom()
            // The user is viewing the conversation, so each shown incoming message clears unread
            // at once.
            clearUnread(conversation) // 收到新消息时也清未读
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key repeats the toolbar back logic: after a notification launch it starts
        // MainCherryActivity first, then this activity finishes.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if ("NotifyMgr" == fromPage) {
                val intent = Intent(this, MainCherryActivity::class.java)
                intent.putExtra(MainCherryActivity.FROM_PAGE_KEY, "ConversationActivity")
                startActivity(intent)
            }
            finish()
        }
        // The super result is still returned after finish, so the default back handling also runs.
        return super.onKeyDown(keyCode, event)
    }

    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // A lower bottom means the list got shorter, for example when the keyboard opens.
        // Scrolling to the bottom keeps the newest message visible.
        if (bottom < oldBottom) {
            scrollToBottom()
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        uiHelper.closePanel(false)
        uiHelper.hideKeyboard()
        findViewById<EditText>(ViewIds.conversation_edt).clearFocus()
        findViewById<ImageView>(ViewIds.conversation_emoji).isSelected = false
        findViewById<ImageView>(ViewIds.conversation_gift).isSelected = false
        // Returning false leaves the event to the RecyclerView, so scrolling still works after the
        // panels close.
        return false
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent is read before setContentView because setupViews and the steps after it need
        // the conversation.
        initFromIntent()
        setContentView(R.layout.activity_conversation)
        setupViews()
        loadConversation()
        setupListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in initFromIntent and frees any voice clip that is still loaded.
        EventBusHelper.unregister(this)
        AudioPlayer.release()
    }

    override fun onRefresh() {
        // A pull loads the page before the oldest shown message and puts it in front of the list.
        loadMoreHistory()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.common_toolbar_back -> {
                uiHelper.closePanel(false)
                uiHelper.hideKeyboard()
                if ("NotifyMgr" == fromPage) {
                    val intent = Intent(this, MainCherryActivity::class.java)
                    intent.putExtra(MainCherryActivity.FROM_PAGE_KEY, "ConversationActivity")
                    startActivity(intent)
                }
                finish()
            }

            R.id.conversation_send -> {
                trackEvent("cr_btn_im_send")
                val content = findViewById<EditText>(ViewIds.conversation_edt)
                // Empty input sends nothing, and the text is kept.
                if (content.text.toString().isEmpty()) return

                // Check VIP status (non-VIP + non-Baby)
                if (!(UserSession.isBaby() || UserSession.isVipActive())) {
                    // Users who are neither baby nor VIP go to the VIP page with request code 1,
                    // and their text stays in the input.
                    val bundle = Bundle()
                    bundle.putString("from_page", "cr_m_im")
                    bundle.putString("attach_babyid", conversation.targetId)
                    VipPageLauncher.openPage(this, bundle, 1)
                    return
                }

                // Text messages are always sent as PRIVATE conversations, whatever type the
                // conversation holds.
                val message = Message.obtain(
                    conversation.targetId,
                    Conversation.ConversationType.PRIVATE,
                    TextMessage.obtain(findViewById<EditText>(ViewIds.conversation_edt).text.toString())
                )
                sendMessage(message)
                // The input is cleared after sendMessage; the message already holds its own copy
                // of the text.
                findViewById<EditText>(ViewIds.conversation_edt).setText("")
            }

            R.id.conversation_video -> {
                EventTracker.reportPageClick("im_video_btn", buildEventParams())
                // Uses the same arguments as tapping a call-cancel message in the list.
                VideoChatLauncher.startVideoChat(
                    conversation.targetId,
                    "cr_msg",
                    true,
                    true
                )
            }

            R.id.reply_and_ask_btn -> {
                EventTracker.reportPageClick("im_vip_btn", buildEventParams())
                val bundle = Bundle()
                bundle.putString("from_page", "cr_m_im")
                bundle.putString("attach_babyid", conversation.targetId)
                // Unlike the send button's VIP redirect, this also passes the page this screen was
                // opened from, under "p_f_p".
                bundle.putString("p_f_p", fromPage)
                VipPageLauncher.openPage(this, bundle, 1)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so coming back from the VIP page switches between the input bar
        // and the reply-and-ask prompt.
        if (UserSession.isVipActive()) {
            findViewById<LinearLayout>(ViewIds.llayout_action).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.layout_edit).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.reply_and_ask_tv).visibility = View.GONE
            findViewById<View>(ViewIds.reply_and_ask_btn).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.llayout_action).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.layout_edit).visibility = View.GONE
            findViewById<TextView>(ViewIds.reply_and_ask_tv).visibility = View.VISIBLE

            findViewById<View>(ViewIds.reply_and_ask_btn).visibility = View.VISIBLE
        }
    }

}
