/*
 * Base fragment that must be hosted by MEContainerCherryActivity. onAttach rejects any other host
 * and stores it in container, and onDetach clears it. attachContainer lets the host set the field
 * directly and then runs the onContainerAttached hook. The animated-close and toast helpers return
 * early once the container is gone. A loading dialog is built lazily and thrown away on pause.
 * onShow, onHide, onRefresh and onRetry are empty hooks for subclasses.
 */
package com.drarivel.chat.ui;

import android.content.Context;
import android.widget.Toast;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.ui.widget.CherryDialog;
import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.utils.ActivityTransitions;
import com.drarivel.chat.utils.Logger;
import com.drarivel.video.R;

public abstract class BaseContainerFragment extends BaseCherryFragment {

    public static final String TAG = BaseContainerFragment.class
            .getSimpleName();
    /**
     * Set in onAttach or attachContainer and nulled in onDetach, so it is null outside that
     * window.
     */
    protected MEContainerCherryActivity container = null;
    /**
     * Built on the first showLoading and reused. onPause dismisses it and drops the reference, so
     * the next showLoading builds a fresh one.
     */
    private CherryDialog loadingDialog;

    /**
     * Finishes the container first, then applies the transition for type: 1 slides in from left, 2
     * pages up, 3 pages down, 4 fades out. Any other value finishes with no custom transition.
     * Each transition call only logs its exception, so the finish that already happened stands.
     */
    public void startAnim(int type) {
        if (container == null || container.isFinishing()) {
            return;
        }
        container.finishActivity();
        switch (type) {
            case 1:
                try {
                    ActivityTransitions.slideInFromLeft(container);
                } catch (Throwable th) {
                    Logger.logException(TAG, "Present anim error.", th);
                }
                break;
            case 2:
                try {
                    ActivityTransitions.finishPageUp(container);
                } catch (Throwable th) {
                    Logger.logException(TAG, "Present anim error.", th);
                }
                break;
            case 3:
                try {
                    ActivityTransitions.finishPageDown(container);
                } catch (Throwable th) {
                    Logger.logException(TAG, "Present anim error.", th);
                }
                break;
            case 4:
                try {
                    ActivityTransitions.fadeOutPage(container);
                } catch (Throwable th) {
                    Logger.logException(TAG, "Present anim error.", th);
                }
                break;
        }

    }

    /**
     * Stores the container before calling the hook, so overrides of onContainerAttached can
     * already use this.container.
     */
    public final void attachContainer(MEContainerCherryActivity container) {
        this.container = container; // NOPMD
        onContainerAttached(container);
    }

    /**
     * Takes the resource id directly and returns silently while isContainerGone is true, instead
     * of using the activity's string lookup.
     */
    protected void showToastRes(int resId) {
        if (isContainerGone()) {
            return;
        }
        Toast.makeText(MeetCherryApp.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    protected void onContainerAttached(MEContainerCherryActivity container) {
    }

    protected void dismissLoading() {
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    public void startDefaultAnim() {
        // Uses type 1, slide in from left, unless a subclass overrides getDefaultAnimType.
        startAnim(getDefaultAnimType());
    }

    protected int getDefaultAnimType() {
        return 1;
    }

    /**
     * Checks both the stored container and getActivity(). Short-circuit order keeps
     * getActivity().isFinishing() from running when getActivity() is null.
     */
    public final boolean isContainerGone() {
        return container == null
                || container.isFinishing()
                || isDetached()
                || getActivity() == null
                || getActivity().isFinishing()
                ;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onRefresh() {
    }

    public void onRetry() {
    }

    /**
     * Delegates to the container's backPressedSuper, unless the container is missing or finishing.
     */
    public void endContainerLoading() {
        if (container == null || container.isFinishing()) {
            return;
        }
        container.backPressedSuper();
    }

    /**
     * Uses container as the builder's context, so it relies on being called while attached. The
     * isShowing check keeps repeated calls from calling show() again on a visible dialog.
     */
    protected void showLoading(){
        if (loadingDialog == null) {
            CherryDialog.Builder builder = new CherryDialog.Builder(container);
            builder.setLayoutRes(R.layout.meet_dialog_loading);
            builder.setWidth(300);
            builder.setHeight(300);
            builder.setCancelable(false);
            loadingDialog = builder.build();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // instanceof is false for null too, so any host that is not an MEContainerCherryActivity
        // fails attachment with a RuntimeException.
        if (!(context instanceof MEContainerCherryActivity)) {
            throw new RuntimeException(
                    "base fragment can only attached to ZayhuContainerActivity, got: "
                            + context);
        }

        (this.container = (MEContainerCherryActivity) context).findViewById(android.R.id.content);
    }

    @Override
    public void onDetach() {
        container = null;// NOPMD
        super.onDetach();
    }

    /**
     * Dismisses and forgets the dialog on every pause; a later showLoading recreates it with the
     * current container.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog=null;
        }
    }

    /**
     * Empty override, so permission results are dropped unless a subclass overrides it again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
