/*
 * Builds the profile tab. It inflates a layout, sends every clickable row to a single onClick
 * dispatcher, and keeps a wallet/VIP row in step with VIP and coin-balance data. onActivityCreated
 * caches the wallet-row views in nullable fields and subscribes to two LiveData sources. Both feed
 * refreshWalletEntry, which picks one of two display states and records the choice as Boolean view
 * tags that onClick later reads to choose between the VIP page and the wallet page.
 * refreshUserInfo fills in the user's name, ID, avatar and sign-in entry on resume and whenever
 * the fragment is shown again, and it stores the user for the account dialog.
 */
package com.drarivel.chat.ui.my

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import com.drarivel.chat.ViewIds
import com.drarivel.chat.config.DisplayConfig
import com.drarivel.chat.im.events.EventBusHelper
import com.drarivel.chat.network.Resource
import com.drarivel.chat.network.info.UserInfo
import com.drarivel.chat.network.info.UserSession
import com.drarivel.chat.network.model.VipCoinInfo
import com.drarivel.chat.ui.BaseCherryFragment
import com.drarivel.chat.ui.VipPageLauncher
import com.drarivel.chat.ui.WalletPageLauncher
import com.drarivel.chat.ui.UserBalanceManager
import com.drarivel.chat.ui.guide.MEContainerCherryActivity
import com.drarivel.chat.ui.login.LoginCherryActivity
import com.drarivel.chat.ui.widget.CherryDialog
import com.drarivel.chat.ui.widget.DialogViewHolder
import com.drarivel.chat.vip.VipManager
import com.drarivel.chat.vip.model.VipInfo
import com.drarivel.video.R
import com.facebook.drawee.view.SimpleDraweeView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *  “我的”页面
 */
class MyFragment : BaseCherryFragment(), View.OnClickListener {

    /**
     * Snapshot of the session user taken by refreshUserInfo. showUserInfoDialog returns early
     * while it is null, so the dialog only opens after the fragment has been resumed or shown at
     * least once.
     */
    private var userBean: UserInfo? = null
    /**
     * Cached wallet-row children, filled in onActivityCreated and null before that, so every !! on
     * them elsewhere assumes that method has already run.
     */
    private var coinNumber: TextView? = null
    private var walletItem: View? = null
    private var walletTipIcon: ImageView? = null
    private var walletTipText: TextView? = null
    private var walletItemName: TextView? = null
    private var walletItemIcon: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fgmt_my, container, false)
    }

    /**
     * An empty or null-length text returns early, leaving whatever was already on the clipboard.
     * requireActivity throws if the fragment is not attached.
     */
    private fun copyToClipboard(text: String) {
        if (TextUtils.isEmpty(text)) {
            return
        }
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Label", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Uses the application context and skips the toast when there is no activity or it is
     * finishing, so a click that arrives during teardown shows nothing instead of failing.
     */
    protected fun showToast(resId: Int) {
        if (activity != null && !activity!!.isFinishing) {
            Toast.makeText(activity!!.applicationContext, resId, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.user_id).isSelected = true
        // Each of these lookups searches only inside the wallet_layout container, so the R.id
        // children resolve within that block rather than across the whole page.
        coinNumber = requireView().findViewById<View>(ViewIds.wallet_layout).findViewById(R.id.coin_number)
        walletTipIcon = requireView().findViewById<View>(ViewIds.wallet_layout).findViewById(R.id.iv_wallet_tip)
        walletItem = requireView().findViewById<View>(ViewIds.wallet_layout).findViewById(R.id.wallet)
        walletTipText = requireView().findViewById<View>(ViewIds.wallet_layout).findViewById(R.id.tv_wallet_tip)
        walletItemName = requireView().findViewById<View>(ViewIds.wallet_layout).findViewById(R.id.wallet_name)
        walletItemIcon = requireView().findViewById<View>(ViewIds.wallet_layout).findViewById(R.id.wallet_ic)
        // All clickable rows share this fragment as their listener, and onClick tells them apart
        // by identity.
        requireView().findViewById<ViewGroup>(ViewIds.faq).setOnClickListener(this)
        requireView().findViewById<ViewGroup>(ViewIds.feedback).setOnClickListener(this)
        requireView().findViewById<ViewGroup>(ViewIds.wallet_layout).setOnClickListener(this)
        requireView().findViewById<ViewGroup>(ViewIds.setting).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.change_profile_icon).setOnClickListener(this)
        requireView().findViewById<View>(ViewIds.user_id).setOnClickListener(this)
        requireView().findViewById<View>(ViewIds.user_name).setOnClickListener(this)
        requireView().findViewById<View>(ViewIds.profile_image).setOnClickListener(this)
        requireView().findViewById<ViewGroup>(ViewIds.sign_in_entrance).setOnClickListener(this)
        walletTipIcon!!.setOnClickListener(this)
        walletItem!!.setOnClickListener(this)
        // For UserSession.isBaby() the whole wallet container is hidden, but the observers below
        // still run and update its hidden children.
        if (UserSession.isBaby()) {
            requireView().findViewById<View>(ViewIds.wallet_layout).visibility = View.GONE
        }

        // 初始化钱包区域状态
        val vip = VipManager.getInstance().vipInfo
        // A missing VIP record counts as unpaid. Running this before any LiveData emission ensures
        // the wallet tags are set even when no data has arrived yet.
        refreshWalletEntry(vip != null && vip.isPaid)

        // Only successful resources change the row, and loading or error emissions keep the last
        // state. data is asserted non-null on success.
        VipManager.getInstance().vipLiveData.observe(viewLifecycleOwner, Observer { vipResource: Resource<VipInfo> ->
            if (Resource.isSuccess(vipResource)) {
                refreshWalletEntry(vipResource.data!!.isPaid)
            }
        })
        // Each balance update sets the coin count, toggles the VIP badge and re-evaluates the
        // wallet state from VipManager's cached info. A balance change can therefore also switch
        // the row between its VIP and coin modes.
        UserBalanceManager.getInstance().balance.observe(viewLifecycleOwner, Observer { vipCoinInfo: VipCoinInfo ->
            if (isUnavailable) {
                return@Observer
            }
            val vipIcon = requireView().findViewById<ImageView>(ViewIds.vip_tip_icon)
            vipIcon.visibility = if (UserSession.isVipActive()) View.VISIBLE else View.GONE
            coinNumber!!.text = vipCoinInfo.coin.toString()
            val vip = VipManager.getInstance().vipInfo
            refreshWalletEntry(vip != null && vip.isPaid)
        })
    }

    /**
     * Compares the clicked view by identity against views looked up in the current layout, and
     * only the first matching branch runs.
     */
    override fun onClick(v: View) {
        if (v === requireView().findViewById<View>(ViewIds.user_id)) {
            showUserInfoDialog()
        } else if (v === requireView().findViewById<View>(ViewIds.change_profile_icon) || v === requireView().findViewById<View>(ViewIds.profile_image)
                || v === requireView().findViewById<View>(ViewIds.user_name)
        ) {
            // For isBaby sessions, taps on the avatar or name are ignored, while
            // change_profile_icon still opens the edit screen.
            if ((v === requireView().findViewById<View>(ViewIds.profile_image) || v === requireView().findViewById<View>(ViewIds.user_name))
                    && UserSession.isBaby()) {
                return
            }
            MEContainerCherryActivity.startFragment(activity, MeEditFragment::class.java, null, 1)
        } else if (v === requireView().findViewById<View>(ViewIds.setting)) {
            MEContainerCherryActivity.startFragment(activity, MySettingFragment::class.java, null, 1)
        } else if (v === walletItem) {
            // The cast expects a Boolean tag, which only showVipWalletState (false) or
            // showCoinWalletState (true) write. The VIP launcher receives its source under
            // "from_page" and the wallet launcher under "cr_k_from".
            if (walletItem!!.tag as Boolean) {
                logWalletEvent("vip")
                val b = Bundle()
                b.putString("from_page", "cr_userinfo")
                VipPageLauncher.openPage(activity, b, 1)
            } else {
                logWalletEvent("wallet")
                val b = Bundle()
                b.putString("cr_k_from", "cr_userinfo")
                WalletPageLauncher.openPage(activity, b, 1)
            }
        } else if(v === walletTipIcon) {
            // The icon's tag is the opposite of the item's. In VIP state the icon is true and the
            // item false, so the icon opens the VIP page and the item opens the wallet. In coin
            // state the two are reversed.
            if (walletTipIcon!!.tag as Boolean) {
                logWalletEvent("vip")
                val b = Bundle()
                b.putString("from_page", "cr_userinfo")
                VipPageLauncher.openPage(activity, b, 1)
            } else {
                logWalletEvent("wallet")
                val b = Bundle()
                b.putString("cr_k_from", "cr_userinfo")
                WalletPageLauncher.openPage(activity, b, 1)
            }
        } else if (v === requireView().findViewById<View>(ViewIds.sign_in_entrance)) {
            LoginCherryActivity.LAUNCHER.start(activity)
        } else if (v === requireView().findViewById<View>(ViewIds.feedback)) {
            MEContainerCherryActivity.startFragment(activity, FeedbackFragment::class.java, null, 1)
        } else if (v === requireView().findViewById<View>(ViewIds.faq)) {
            // Opens the generic web fragment, passing the address and a localized title as
            // arguments.
            val args = Bundle()
            val url = "https://help.example/faq.html"
            args.putString("url", url)
            args.putString("page_title", getString(R.string.meet_my_cell_faq))
            MEContainerCherryActivity.startFragment(activity, WebFragment::class.java, args, 1)
        }
    }

    /**
     * Registration lasts the whole fragment lifetime and is undone in onDestroy, not
     * onDestroyView, so events can arrive while no view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusHelper.register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment skips the refresh here, and onHiddenChanged refreshes it when it
        // becomes visible.
        if (isHidden) {
            return
        }
        refreshUserInfo()
    }

    private fun logWalletEvent(page: String) {
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshUserInfo()
        }
    }

    /**
     * Returns without changes when isUnavailable is true. Example: isVipActive false and isPaid
     * false selects showVipWalletState, while either one being true selects showCoinWalletState.
     */
    private fun refreshWalletEntry(isPaid: Boolean) {
        if (isUnavailable) {
            return
        }
        if (UserSession.isVipActive() || isPaid) {
            showCoinWalletState()
        } else {
            showVipWalletState()
        }
    }

    /**
     * Promotes VIP. The tip shows the VIP text with its icon tagged true. Unless
     * config.hideVipWallet is set, the item becomes a wallet entry with the coin count visible and
     * tag false. When it is hidden, the item's tag is left as it was.
     */
    private fun showVipWalletState() {
        val config = DisplayConfig.instance
        walletTipText!!.setText(R.string.meet_my_cell_vip)
        walletTipIcon!!.setImageResource(R.drawable.meet_my_vip_tip)
        walletTipIcon!!.setTag(true)
        if (config.hideVipWallet) {
            walletItem!!.visibility = View.GONE
        } else {
            walletItem!!.visibility = View.VISIBLE
            walletItemName!!.setText(R.string.meet_my_cell_wallet)
            walletItemIcon!!.setImageResource(R.drawable.meet_my_wallet_icon)
            coinNumber!!.visibility = View.VISIBLE
            walletItem!!.tag = false
        }
    }

    /**
     * The counterpart of showVipWalletState for VIP or paid users. The tip promotes coins with its
     * icon tagged false, and unless hideCoinWallet is set, the item becomes the VIP entry with the
     * coin count hidden and tag true.
     */
    private fun showCoinWalletState() {
        val config = DisplayConfig.instance
        walletTipText!!.setText(R.string.meet_get_coins)
        walletTipIcon!!.setImageResource(R.drawable.meet_my_wallet_tip)
        walletTipIcon!!.setTag( false)
        if (config.hideCoinWallet) {
            walletItem!!.visibility = View.GONE
        } else {
            walletItem!!.visibility = View.VISIBLE
            walletItemName!!.setText(R.string.meet_vip_fragment_title)
            walletItemIcon!!.setImageResource(R.drawable.meet_my_vip_icon)
            coinNumber!!.visibility = View.GONE
            walletItem!!.tag = true
        }
    }

    private fun refreshUserInfo() {
        // The user is read fresh from UserSession on every call. A null user leaves userBean null
        // and falls through to the sign-in branch.
        val user = UserSession.getCurrentUser()
        userBean = user
        if (user != null) {
            requireView().findViewById<TextView>(ViewIds.user_name).text = user.nickName
            requireView().findViewById<TextView>(ViewIds.user_id).text = "ID " + user.userId
            requireView().findViewById<ImageView>(ViewIds.vip_tip_icon).visibility = if (UserSession.isVipActive()) View.VISIBLE else View.GONE
            // A user with neither a facebook nor a google value gets the sign-in entry and no edit
            // icon. A value in either field does the opposite.
            val noLinkedAccount = TextUtils.isEmpty(user.facebook) && TextUtils.isEmpty(user.google)
            if (noLinkedAccount) {
                val signIn = requireView().findViewById<ViewGroup>(ViewIds.sign_in_entrance)
                signIn.visibility = View.VISIBLE
                val changeIv = requireView().findViewById<ImageView>(ViewIds.change_profile_icon)
                changeIv.visibility = View.GONE
            } else {
                val signIn = requireView().findViewById<ViewGroup>(ViewIds.sign_in_entrance)
                signIn.visibility = View.GONE
                val changeIv = requireView().findViewById<ImageView>(ViewIds.change_profile_icon)
                changeIv.visibility = View.VISIBLE
            }

            // sex 为 1 时显示女性默认头像，否则显示男性默认头像
            var resId: Int
            resId = if (user.sex == 1) {
                R.drawable.meet_default_header_icon_female
            } else {
                R.drawable.meet_default_header_icon_male
            }
            val profileImage = requireView().findViewById<SimpleDraweeView>(ViewIds.profile_image)
            val hierarchy = profileImage.hierarchy
            // The placeholder covers the time before the URL loads and also any user without a
            // usable avatar URL.
            hierarchy.setPlaceholderImage(resId)
            val url = user.avatar
            // For a null avatar, or one whose path contains this marker, setImageURI is not
            // called, so the view keeps the placeholder or whatever it already showed.
            if (url != null && !url.contains("meet/avatar/tou.png")) {
                profileImage.setImageURI(url)
            }
        } else {
            // 显示 登录
            val signIn = requireView().findViewById<ViewGroup>(ViewIds.sign_in_entrance)
            signIn.visibility = View.VISIBLE
            val changeIv = requireView().findViewById<ImageView>(ViewIds.change_profile_icon)
            changeIv.visibility = View.GONE
        }
    }

    /**
     * Builds a centered dialog at 0.8 of the width ratio with 0.6 dim and setCancelable(false),
     * then binds the stored user's password and ID into its text views.
     */
    private fun showUserInfoDialog() {
        if (userBean == null) {
            return
        }
        val builder: CherryDialog.Builder = CherryDialog.Builder(requireActivity())
        builder.setLayoutRes(R.layout.meet_dialog_show_user_info)
                .setWidthRatio(0.8f)
                .setGravity(Gravity.CENTER)
                .setDimAmount(0.6f)
                .setCancelable(false)
                .setOnDismissListener(NoOpDismissListener)
                .setOnBindListener(object : CherryDialog.OnBindListener {
                    override fun onBind(bindViewHolder: DialogViewHolder) {
                        val pass = bindViewHolder.getView(R.id.user_pass_value) as TextView
                        val id = bindViewHolder.getView(R.id.user_id_value) as TextView
                        pass.text = userBean!!.password
                        id.text = userBean!!.userId
                    }
                }).setClickViewIds(R.id.user_id_copy, R.id.user_pass_copy, R.id.close_icon)
                .setOnButtonClickListener(object : CherryDialog.OnButtonClickListener {
                    override fun onButtonClick(viewHolder: DialogViewHolder, view: View, dlg: CherryDialog) {
                        when (view.id) {
                            R.id.user_id_copy -> {
                                copyToClipboard(userBean!!.userId)
                                dlg.dismiss()
                                showToast(R.string.meet_copy_user_info_tip_message)
                            }
                            R.id.user_pass_copy -> {
                                copyToClipboard(userBean!!.password)
                                dlg.dismiss()
                                showToast(R.string.meet_copy_user_info_tip_message)
                            }
                            R.id.close_icon -> dlg.dismiss()
                        }
                    }
                }).build().show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onCreate.
        EventBusHelper.unregister(this)
    }

    /**
     * Runs on the main thread for each Integer posted to the bus while the fragment is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(eventCode: Integer) {
        // 目前不处理任何事件码
        eventCode.toInt()
    }
}
