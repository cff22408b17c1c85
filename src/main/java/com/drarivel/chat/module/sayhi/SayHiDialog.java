/*
 * Greeting dialog that fetches recommended users, shows their avatars and names in a grid, and
 * lets the viewer send each of them a random greeting with one tap. It is started through
 * showIfAvailable, which checks the activity first. onCreateView builds the views and subscribes
 * to the view model, whose loading, error and success states switch the pulsing button between
 * disabled, retry and greet. Greeting or closing dismisses the dialog, and onDismiss then runs the
 * dismiss callback and passes each user in the babies list, which the button handlers and the
 * adapter also read, to SeduceManager.
 */
package com.drarivel.chat.module.sayhi;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.im.GreetingMessenger;
import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.im.SeduceManager;
import com.drarivel.chat.im.model.MessageType;
import com.drarivel.chat.module.sayhi.resource.ResourceKt;
import com.drarivel.chat.module.sayhi.resource.SayHiResponse.User;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SayHiDialog extends DialogFragment {
    private DismissCallback dismissCallback;
    private ShowCallback showCallback;

    private SayHiViewModel viewModel;
    private RecyclerView recyclerView;
    private SayHiAdapter adapter;

    private CardView btnWrapper;
    private TextView btn;
    /**
     * Starts empty, so before data arrives the adapter shows no rows and onDismiss loops zero
     * times; setBabies swaps in the loaded list.
     */
    private List<User> babies = new ArrayList<>();
    private ObjectAnimator btnWrapperAnimator;
    private ObjectAnimator btnAnimator;

    //发送招呼
    private void sendGreetings(Context context) {
        // One greeting per user, each picked independently at random: with five strings the index
        // runs from 0 to 4. The array must be non-empty, because nextInt(0) throws.
        String[] hellos = context.getResources().getStringArray(R.array.txt_hellos);
        Random random = new Random();
        for (int i = 0; i < babies.size(); i++) {
            User user = babies.get(i);
            int index = random.nextInt(hellos.length);
            // With a RongCloud token the greeting is handed to GreetingMessenger.storeMessage as a
            // TextMessage; otherwise it goes out through MessageSender as a text message.
            if (UserSession.hasRongCloudToken()) {
                TextMessage textMessage = TextMessage.obtain(hellos[index]);
                GreetingMessenger.storeMessage(user.userId, textMessage, false);
            } else {
                MessageSender.send(MessageType.TEXT, true, user.userId, hellos[index]);
            }
        }
    }

    /**
     * Shared by the close view and the back key, which passes a null view; the view argument is
     * not read.
     */
    private void onCloseClicked(View view) {
        reset();
        SayHiUtils.reportSayHiCancel();
        dismissAllowingStateLoss();
    }

    /**
     * The fragment is tagged with the class name, and each callback is set only when given, so a
     * missing one leaves its field null.
     */
    private static void showDialog(FragmentActivity activity, FragmentManager manager, DismissCallback dismissCallback, ShowCallback showCallback) {
        SayHiDialog sayHiDialog = new SayHiDialog();
        if (dismissCallback != null) {
            sayHiDialog.setDismissCallback(dismissCallback);
        }
        if (showCallback != null) {
            sayHiDialog.setShowCallback(showCallback);
        }
        sayHiDialog.show(manager, SayHiDialog.class.getName());
    }

    private void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    private void setShowCallback(ShowCallback showCallback) {
        this.showCallback = showCallback;
    }

    private void reset() {
    }

    /**
     * The adapter reads this field directly, so replacing the reference and notifying is enough to
     * redraw the grid.
     */
    private void setBabies(List<User> babies) {
        this.babies = babies;
        adapter.notifyDataSetChanged();
    }

    private static boolean canShow(FragmentActivity activity) {
        // Showing after the fragment manager has saved state would throw, so a saved or finishing
        // activity, or a null one, gives false.
        return activity != null && !activity.isFinishing() && !activity.getSupportFragmentManager().isStateSaved();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view model fetched next is scoped to this fragment, so it outlives configuration
        // changes of the same dialog.
        super.onCreate(savedInstanceState);
        //获取ViewModel
        viewModel = new ViewModelProvider(this).get(SayHiViewModel.class);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are wired here and the data request starts here too, before onActivityCreated
        // sets up the dialog window.
        View view = inflater.inflate(R.layout.meet_dialog_new_user_recommend_baby, container, false);
        initViews(view);
        return view;
    }

    private void observeViewModel(View view) {
        // Each call goes through SayHiViewModel.observe, which drops the previous source's
        // observers and starts a new load, so the retry listener below triggers a fresh request.
        viewModel.observe(getViewLifecycleOwner(), resource -> {
            if (ResourceKt.isSuccess(resource)) {
                List<User> targetBabies = resource.getData().result;
                setBabies(targetBabies);
                // Success re-enables the button and turns it into the greet action for the list
                // just set.
                btnWrapper.setClickable(true);
                btnWrapper.setOnClickListener(v -> onGreetClicked(v));
                btn.setText(R.string.new_user_recommend_dialog_btn);
            } else if (ResourceKt.isError(resource)) {
                Toast.makeText(getActivity(), R.string.click_to_refresh, Toast.LENGTH_SHORT).show();
                btnWrapper.setClickable(true);
                // Retry re-enters this method; the clicked view passed in is not used.
                btnWrapper.setOnClickListener(v -> observeViewModel(v));
                btn.setText(R.string.meet_network_error_retry_btn);
            } else if (ResourceKt.isLoading(resource)) {
                // While loading, taps are ignored until success or error makes the button
                // clickable again.
                btnWrapper.setClickable(false);
                btn.setText(R.string.loading);
            }
        });
    }

    private void initViews(View view) {
        TextView title = view.findViewById(R.id.title);
        View fullscreenBg = view.findViewById(R.id.fullscreenBg);
        btnWrapper = view.findViewById(R.id.btn_wrapper);
        btn = view.findViewById(R.id.btn);
        // Both the card and its label pulse in scale without end; the animators are kept in
        // fields.
        btnWrapperAnimator = ScaleAnimations.startPulse(btnWrapper);
        btnWrapperAnimator.start();
        btnAnimator = ScaleAnimations.startPulse(btn);
        btnAnimator.start();
        btn.setSelected(true);
        // SayHiUtils chooses which of the two close views to use; the chosen one is made visible
        // and handles taps.
        View close = SayHiUtils.pickCloseView(() -> view.findViewById(R.id.close),
                () -> view.findViewById(R.id.bottom_close));
        close.setOnClickListener(v -> onCloseClicked(v));
        close.setVisibility(View.VISIBLE);
        recyclerView = view.findViewById(R.id.grid);
        int spanCount = SayHiUtils.getSpanCount();
        GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SayHiAdapter();
        recyclerView.setAdapter(adapter);
        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        // Item spacing is about 1.1% of the screen width, truncated: 1080 px gives 11.9988, so 11
        // px.
        int margin = (int) (0.01111 * screenWidth);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // SayHiUtils sets each item's offsets from its adapter position and this margin.
                SayHiUtils.setGridItemOffsets(outRect, parent.getChildAdapterPosition(view), margin);
            }
        });
        SayHiUtils.addTopBackground(getContext(),
                fullscreenBg,
                view.findViewById(R.id.cardBg));
        SayHiUtils.applyCardStyle(btnWrapper, btn);
        //请求远程数据
        observeViewModel(btnWrapper);
    }

    private void onGreetClicked(View view) {
        // Greetings go out before dismissal, which leads to onDismiss sending a follow-up for
        // every user in the same list.
        sendGreetings(view.getContext());
        Toast.makeText(getActivity(), "Nice to meet you!", Toast.LENGTH_SHORT).show();
        SayHiUtils.reportSayHiClick();
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back is consumed and handled as a close, so the cancel report and the dismissal match
        // the close button; other keys keep their default handling.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                //返回键
                onCloseClicked(null);
                return true;
            }
            return false;
        });
        dialog.setOnShowListener(dialogInterface -> {
            // The show is reported before the optional callback runs.
            SayHiUtils.reportSayHiShow();
            if (showCallback != null) {
                showCallback.onShow(dialogInterface);
            }
        });
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Window features must be requested before the window gets its content, so the
                // title is removed ahead of the superclass call, and SayHiUtils adjusts the window
                // only after it.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                super.onActivityCreated(savedInstanceState);
                SayHiUtils.setupDialogWindow(getContext(), window);
            }
        } else {
            // Without a dialog, only the superclass step runs.
            super.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The callback runs first. Then each user id, which is parsed as a long and so must be
        // numeric, goes to SeduceManager.
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
        for (int i = 0; i < babies.size(); i++) {
            User user = babies.get(i);
            SeduceManager.Companion.sendSeduceWithAltChance(Long.parseLong(user.userId));
        }
        // Cleared so that the callback is not held or called after this dismissal; onDestroy
        // clears it as well.
        dismissCallback = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        dismissCallback = null;
        super.onDestroy();
    }

    private class SayHiAdapter extends RecyclerView.Adapter<SayHiAdapter.BabyViewHolder> {
        private final AvatarLoader avatarLoader;

        public SayHiAdapter() {
            int screenWidth = ScreenUtils.getScreenWidth(getContext());
            // Avatars keep a 177:243 aspect ratio at about a quarter of the screen width: 1080 px
            // gives 265 x 363 after integer truncation.
            int width = (int) (0.2458 * screenWidth);
            int height = width * 243 / 177;
            avatarLoader = new AvatarLoader(width, height);
        }

        @Override
        public void onBindViewHolder(BabyViewHolder holder, int position) {
            User user = babies.get(position);
            // A single AvatarLoader is shared by all rows, so every avatar is requested at the
            // same resize size.
            avatarLoader.load(holder.avatar, user.getFirstAvatar());
            holder.nameView.setText(user.nickName);
        }

        @Override
        public int getItemCount() {
            return babies.size();
        }

        @Override
        public BabyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_new_user_recommend_baby_item, parent, false);
            // SayHiUtils sizes the item's layout params and rounds the avatar once, when the
            // holder is created, and recycled rows keep that setup.
            SayHiUtils.applyImageSize(view.getLayoutParams());
            SayHiUtils.applyRoundingParams((SimpleDraweeView) view.findViewById(R.id.baby_profile));
            return new BabyViewHolder(view);
        }

        private class BabyViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView avatar;
            TextView nameView;

            public BabyViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.baby_profile);
                nameView = itemView.findViewById(R.id.name);
            }
        }
    }

    /**
     * Public entry point. It returns whether the activity allowed showing, which is also whether
     * show was called, and it attaches no callbacks.
     */
    public static boolean showIfAvailable(FragmentActivity activity) {
        boolean canShow = canShow(activity);
        if (canShow) {
            showDialog(activity, activity.getSupportFragmentManager(), null, null);
        }
        return canShow;
    }

}
