/*
 * Switches the chat input bar between the soft keyboard and a bottom panel container that shows
 * either the emoji panel or the gift panel. The container is sized to the last measured keyboard
 * height. attach creates the controller, and chained setters and bind methods then supply its
 * views; the click handlers use those views, so the container, both panels and the content view
 * must be set before the buttons or the input are used. When it swaps keyboard and panel, it pins
 * the content view to its current pixel height and releases it 200 ms later, which keeps the
 * content's size steady during the swap.
 */
package com.drarivel.chat.im.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

public class InputPanelController {
    private Activity activity;
    private EditText inputEditText;
    private ImageView emojiButton;
    private LinearLayout emojiPanel;
    private RelativeLayout panelContainer;
    private ImageView giftButton;
    private LinearLayout giftPanel;
    private InputMethodManager inputMethodManager;
    private SharedPreferences preferences;
    private View contentView;
    private String source;

    /**
     * attach fills in only the activity, the input manager and the preferences. Every view field
     * stays null until its setter or bind method runs.
     */
    public static InputPanelController attach(Activity activity) {
        InputPanelController controller = new InputPanelController();
        controller.activity = activity;
        controller.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This file also caches the last measured keyboard height.
        controller.preferences = activity.getSharedPreferences("com.chat.ui", Context.MODE_PRIVATE);
        return controller;
    }

    private int getSoftInputHeight() {
        // When no height has been measured yet, this falls back to 270 dp.
        return this.preferences.getInt("soft_input_height", dpToPx(270));
    }

    /**
     * The keyboard height is the root view's height minus the bottom of the visible frame, less
     * the navigation bar when one is found. For example, root 2340, visible bottom 1500 and
     * navigation bar 130 give 710 px, which is saved. Results that are not positive are returned
     * but never saved.
     */
    private int measureKeyboardHeight() {
        Rect displayFrame = new Rect();
        this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        int heightDiff = this.activity.getWindow().getDecorView().getRootView().getHeight() - displayFrame.bottom;
        if (hasNavigationBar(this.activity)) {
            heightDiff -= getNavigationBarHeight(this.activity);
        }
        if (heightDiff > 0) {
            this.preferences.edit().putInt("soft_input_height", heightDiff).apply();
        }
        return heightDiff;
    }

    private void hideEmojiPanel() {
        this.emojiButton.setSelected(false);
        this.emojiPanel.setVisibility(View.GONE);
    }

    private void hideGiftPanel() {
        this.giftButton.setSelected(false);
        this.giftPanel.setVisibility(View.GONE);
    }

    /**
     * This pins the content view to its current pixel height so that hiding the keyboard or
     * showing the panel does not resize it. resetContentHeightDelayed later sets the height back
     * to 0, which in ConstraintLayout means the view is sized by its constraints.
     */
    private void resetContentHeight() {
        ((ConstraintLayout.LayoutParams) this.contentView.getLayoutParams()).height = this.contentView.getHeight();
    }

    private void showPanel() {
        // The measurement must come before hideKeyboard. Once the keyboard is gone the result
        // would be 0, and the cached height would be used instead.
        int softInputHeight = measureKeyboardHeight();
        if (softInputHeight == 0) {
            softInputHeight = this.preferences.getInt("soft_input_height", dpToPx(270));
        }
        hideKeyboard();
        // The panel takes the keyboard's place at the same height.
        this.panelContainer.getLayoutParams().height = softInputHeight;
        this.panelContainer.setVisibility(View.VISIBLE);
    }

    private void showEmojiPanel() {
        this.emojiButton.setSelected(true);
        this.emojiPanel.setVisibility(View.VISIBLE);
    }

    private void showGiftPanel() {
        this.giftButton.setSelected(true);
        this.giftPanel.setVisibility(View.VISIBLE);
    }

    public int dpToPx(int dpVal) {
        return (int) ((dpVal * this.activity.getApplicationContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Reads the platform dimen navigation_bar_height by name. It returns 0 when the context is
     * null or the resource does not exist.
     */
    public int getNavigationBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        Resources rs = context.getResources();
        int id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? rs.getDimensionPixelSize(id) : 0;
    }

    public InputPanelController setupEmojiPanel() {
        // The EmojiPanel captures inputEditText at this point, so bindInputEditText must be called
        // before this.
        EmojiPanel panel = new EmojiPanel(this.activity, this.inputEditText);
        panel.init();
        return this;
    }

    public InputPanelController setContentView(View content) {
        this.contentView = content;
        return this;
    }

    public InputPanelController bindInputEditText(EditText et) {
        this.inputEditText = et;
        this.inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On ACTION_UP, tapping the input while a panel is open closes the panel
                // and brings the keyboard back. Returning false still lets the EditText handle the
                // touch.
                if (event.getAction() == MotionEvent.ACTION_UP && InputPanelController.this.panelContainer.isShown()) {
                    InputPanelController.this.resetContentHeight();
                    InputPanelController.this.closePanel(true);
                    InputPanelController.this.resetContentHeightDelayed();
                }
                return false;
            }
        });
        this.inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                InputPanelController.this.inputEditText.getText().toString().trim().length();
            }
        });
        return this;
    }

    public InputPanelController bindEmojiButton(ImageView ctv) {
        this.emojiButton = ctv;
        this.emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputPanelController.this.inputEditText.clearFocus();
                // isShown is true only when the view and all of its ancestors are visible. The
                // branches work as follows: emoji hidden with gift showing swaps the panels; emoji
                // showing alone toggles the container; every other case falls through to the final
                // path.
                if (!InputPanelController.this.emojiPanel.isShown()) {
                    if (InputPanelController.this.giftPanel.isShown()) {
                        InputPanelController.this.showEmojiPanel();
                        InputPanelController.this.hideGiftPanel();
                        return;
                    }
                } else if (InputPanelController.this.emojiPanel.isShown() && !InputPanelController.this.giftPanel.isShown()) {
                    // If the container is open, this closes it and brings the keyboard back. If it
                    // is closed and the keyboard is down, the panel opens at once without pinning
                    // the content height. If the keyboard is up, the content is pinned first and
                    // the keyboard is then swapped for the panel.
                    if (InputPanelController.this.panelContainer.isShown()) {
                        InputPanelController.this.resetContentHeight();
                        InputPanelController.this.closePanel(true);
                    } else {
                        if (!InputPanelController.this.isKeyboardVisible()) {
                            InputPanelController.this.showPanel();
                            return;
                        }
                        InputPanelController.this.resetContentHeight();
                        InputPanelController.this.showPanel();
                    }
                    InputPanelController.this.resetContentHeightDelayed();
                    return;
                }
                // The final path selects the emoji panel, hides the gift panel, and then toggles
                // the container the same way as above.
                InputPanelController.this.showEmojiPanel();
                InputPanelController.this.hideGiftPanel();
                if (InputPanelController.this.panelContainer.isShown()) {
                    InputPanelController.this.resetContentHeight();
                    InputPanelController.this.closePanel(true);
                } else {
                    if (!InputPanelController.this.isKeyboardVisible()) {
                        InputPanelController.this.showPanel();
                        return;
                    }
                    InputPanelController.this.resetContentHeight();
                    InputPanelController.this.showPanel();
                }
                InputPanelController.this.resetContentHeightDelayed();
            }
        });
        return this;
    }

    public InputPanelController setEmojiPanel(LinearLayout emojiPanel) {
        this.emojiPanel = emojiPanel;
        return this;
    }

    public InputPanelController setPanelContainer(RelativeLayout panelContainer) {
        this.panelContainer = panelContainer;
        return this;
    }

    public InputPanelController setupGiftPanel(String targetId) {
        // source is read here, so setSource must be called first. The gift rows are sized from the
        // cached keyboard height.
        GiftPanel panel = new GiftPanel(this.activity, getSoftInputHeight(), targetId, this.source);
        panel.loadGifts();
        return this;
    }

    /**
     * With true, showKeyboard also runs, which clears both button selections and focuses the
     * input.
     */
    public void closePanel(boolean fromClickShown) {
        this.panelContainer.setVisibility(View.GONE);
        if (fromClickShown) {
            showKeyboard();
        }
    }

    /**
     * Looks for a decor child whose resource entry name is navigationBarBackground. Children
     * without an id (NO_ID) are skipped because getResourceEntryName would throw for them.
     */
    public boolean hasNavigationBar(Activity activity) {
        ViewGroup vp = (ViewGroup) activity.getWindow().getDecorView();
        if (vp != null) {
            for (int i = 0; i < vp.getChildCount(); i++) {
                vp.getChildAt(i).getContext().getPackageName();
                if (vp.getChildAt(i).getId() != View.NO_ID && "navigationBarBackground".equals(activity.getResources().getResourceEntryName(vp.getChildAt(i).getId()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public InputPanelController bindGiftButton(ImageView ctv) {
        this.giftButton = ctv;
        this.giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection states are set before branching. closePanel(true) below clears
                // them again through showKeyboard.
                InputPanelController.this.emojiButton.setSelected(false);
                InputPanelController.this.giftButton.setSelected(true);
                InputPanelController.this.inputEditText.clearFocus();
                // If the container is open with emoji showing, the panels swap to gift. If it is
                // open with gift showing, it closes and the keyboard returns. If it is closed, the
                // gift panel is shown and the container opened, with the content height pinned
                // only when the keyboard was up.
                if (InputPanelController.this.panelContainer.isShown()) {
                    if (!InputPanelController.this.giftPanel.isShown()) {
                        InputPanelController.this.showGiftPanel();
                        InputPanelController.this.hideEmojiPanel();
                        return;
                    }
                    InputPanelController.this.resetContentHeight();
                    InputPanelController.this.closePanel(true);
                } else {
                    if (!InputPanelController.this.isKeyboardVisible()) {
                        InputPanelController.this.showGiftPanel();
                        InputPanelController.this.hideEmojiPanel();
                        InputPanelController.this.showPanel();
                        return;
                    }
                    InputPanelController.this.hideEmojiPanel();
                    InputPanelController.this.showGiftPanel();
                    InputPanelController.this.resetContentHeight();
                    InputPanelController.this.showPanel();
                }
                InputPanelController.this.resetContentHeightDelayed();
            }
        });
        return this;
    }

    public InputPanelController setGiftPanel(LinearLayout giftPanel) {
        this.giftPanel = giftPanel;
        return this;
    }

    public InputPanelController setSource(String source) {
        this.source = source;
        return this;
    }

    public void hideKeyboard() {
        // This uses the input's window token, so bindInputEditText must have run first.
        this.inputMethodManager.hideSoftInputFromWindow(this.inputEditText.getWindowToken(), 0);
    }

    public InputPanelController bindPlaceholder(ImageView placeholder) {
        return this;
    }

    public boolean isKeyboardVisible() {
        // Every call measures again, and as a side effect it saves the height whenever that height
        // is positive.
        return measureKeyboardHeight() != 0;
    }

    public void showKeyboard() {
        this.emojiButton.setSelected(false);
        this.giftButton.setSelected(false);
        // Focus is taken first. showSoftInput is posted to the input's queue so that it runs after
        // the current event has finished.
        this.inputEditText.requestFocus();
        this.inputEditText.post(new Runnable() {
            @Override
            public void run() {
                InputPanelController.this.inputMethodManager.showSoftInput(InputPanelController.this.inputEditText, 0);
            }
        });
    }

    public void resetContentHeightDelayed() {
        // After 200 ms the content's height is set to 0, which releases it to its
        // constraint-driven size once the keyboard or panel has settled.
        this.inputEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ConstraintLayout.LayoutParams) InputPanelController.this.contentView.getLayoutParams()).height = 0;
            }
        }, 200L);
    }
}
