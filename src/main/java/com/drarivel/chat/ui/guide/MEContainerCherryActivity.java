/*
 * Hosts one fragment whose class name arrives in the launching intent. createIntent and
 * startFragment build that intent and record the class in a static cache, which onCreate reads
 * before it falls back to the class loader. onCreate turns the present_flags bits from the
 * fragment arguments into window settings, then creates the fragment or restores it under the tag
 * me_frag_tag. When the fragment is a BaseContainerFragment, it is attached to this activity and
 * receives activity results, permission results, back presses, lifecycle calls and the finish
 * request.
 */
package com.drarivel.chat.ui.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.ui.BaseContainerFragment;
import com.drarivel.chat.utils.ActivityTransitions;
import com.drarivel.chat.utils.Logger;
import com.drarivel.video.R;

import java.util.HashMap;

public class MEContainerCherryActivity extends AppCompatActivity {

    public static final String TAG = MEContainerCherryActivity.class.getSimpleName();

    /**
     * Maps a class name to its Class. onCreate also stores failed loads as null, and a null hit
     * counts as a miss, so the class loader is tried again on the next launch.
     */
    static final HashMap<String, Class<?>> fragmentClassCache = new HashMap<>();

    /**
     * Returns null for a null loader, a null or empty name, or a name the loader cannot find, so
     * callers need only a null check.
     */
    public static Class<?> loadFragmentClass(ClassLoader classLoader, String name) {
        if (classLoader != null && !TextUtils.isEmpty(name)) {
            try {
                return classLoader.loadClass(name);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * currentFragment is whatever fragment was added or restored; presentFragment is the same
     * object only when it is a BaseContainerFragment, and null otherwise.
     */
    Fragment currentFragment = null;
    BaseContainerFragment presentFragment = null;
    FrameLayout rootLayout = null;

    public void destroyView(View rootView) {
    }

    /**
     * Every fragment is added under one fixed tag, which onCreate uses to find it again after the
     * activity is recreated.
     */
    void addFragment(int layoutRes, Fragment fragment) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.add(layoutRes, fragment, "me_frag_tag");
        ft.commit();
    }

    /**
     * With a BaseContainerFragment present, finishing is handed to its startDefaultAnim;
     * finishActivity is the path that actually closes the activity, since it bypasses this
     * override.
     */
    @Override
    public void finish() {
        if (this.presentFragment != null) {
            this.presentFragment.startDefaultAnim();
        } else {
            this.finishActivity();
        }

    }

    public BaseContainerFragment getFragment() {
        return this.presentFragment;
    }

    public void finishActivity() {
        super.finish();
    }

    public void backPressedSuper() {
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.presentFragment != null) {
            // keep only the low 16 bits of the request code for the fragment
            int requestCodeMod = requestCode & 0xffff;
            // For example, a request code of 0x10005 (65541) is passed on as 5; without a present
            // fragment the full code goes to the default handling.
            this.presentFragment.onActivityResult(requestCodeMod, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (this.presentFragment != null) {
                this.presentFragment.endContainerLoading();
            } else {
                this.backPressedSuper();
            }
        } catch (Exception ignored) {

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        if (intent == null) {
            // An activity that closes at once still has to pass through super.onCreate.
            super.onCreate(savedInstanceState);
            this.finish();
        } else {
            // A missing fragment_name extra yields null, which misses the cache and is rejected by
            // loadFragmentClass, so the activity finishes.
            String fragmentName = intent.getStringExtra("fragment_name");
            Class<?> fragmentClass = fragmentClassCache.get(fragmentName);
            if (fragmentClass == null) {
                fragmentClass = loadFragmentClass(this.getClassLoader(), fragmentName);
                fragmentClassCache.put(fragmentName, fragmentClass);
            }

            if (fragmentClass == null) {
                super.onCreate(savedInstanceState);
                this.finish();
            } else {
                Bundle fragArgs = null;
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("fragment_args")) {
                    fragArgs = extras.getParcelable("fragment_args");
                }

                // present_flags is a bit set: 1 means immersive full screen, 2 a transparent
                // status bar and 8 a transparent window background. The value is 2 when there are
                // no arguments or no key; 9, for example, gives immersive mode with a transparent
                // background and skips the status bar block.
                int flags = 2;
                if (fragArgs != null) {
                    flags = fragArgs.getInt("present_flags", 2);
                }

                boolean immersiveUi = (flags & 1) == 1;
                boolean transparentStatusBar = (flags & 2) == 2;
                boolean navigationBarColor = (flags & 4) == 4;
                boolean transparentBackground = (flags & 8) == 8;
                if (immersiveUi) {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    this.setImmersiveUi();
                }

                // Window.requestFeature has to come before setContentView, so this block must stay
                // above the layout call below.
                if (transparentStatusBar) {
                    this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    // On API 21 and later, content is laid out behind a status bar drawn in a
                    // transparent color; older versions get only the no-title feature.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = this.getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Color.TRANSPARENT);
                    }
                }

                if (transparentBackground) {
                    this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                super.onCreate(savedInstanceState);
                this.setContentView(R.layout.activity_meet_container);
                // Immersive mode also stops the root container from padding itself for the system
                // bars.
                if (immersiveUi) {
                    View rootView = this.findViewById(R.id.rootContainer);
                    rootView.setFitsSystemWindows(false);
                }

                this.rootLayout = this.findViewById(R.id.rootContainer);
                if (transparentBackground) {
                    this.rootLayout.setBackgroundColor(Color.TRANSPARENT);
                }

                Fragment fragment = null;
                // After recreation the fragment manager has already restored the fragment, so it
                // is reused instead of adding a second copy under the same tag.
                if (savedInstanceState != null) {
                    fragment = this.getSupportFragmentManager().findFragmentByTag("me_frag_tag");
                }

                if (fragment == null) {
                    Object obj = null;

                    // newInstance needs an accessible no-argument constructor. Any failure leaves
                    // obj null, and a non-Fragment class also ends the activity; presentFragment
                    // is still null here, so finish closes the activity directly.
                    try {
                        obj = fragmentClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!(obj instanceof Fragment)) {
                        this.finish();
                        return;
                    }

                    fragment = (Fragment) obj;
                    if (fragArgs != null) {
                        fragment.setArguments(fragArgs);
                    }

                    this.addFragment(R.id.rootContainer, fragment);
                }

                this.currentFragment = fragment;
                if (fragment instanceof BaseContainerFragment) {
                    this.presentFragment = (BaseContainerFragment) fragment;
                } else {
                    this.presentFragment = null;
                }

                // Hands the fragment a reference to this activity; all later forwarding in this
                // class depends on presentFragment being set here.
                if (this.presentFragment != null) {
                    this.presentFragment.attachContainer(this);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // The content view goes to destroyView, which is empty here, and any failure is ignored;
        // the fragment and layout references are then dropped.
        super.onDestroy();

        try {
            View rootView = this.findViewById(android.R.id.content);
            this.destroyView(rootView);
        } catch (Exception ignored) {
        }

        if (this.currentFragment != null) {
            this.currentFragment.onDestroy();
            this.currentFragment = null;
        }

        if (this.presentFragment != null) {
            this.presentFragment.onDestroy();
            this.presentFragment = null;
        }

        this.rootLayout = null;
    }

    /**
     * Each lifecycle callback below makes one fragment call after the default handling: onPause
     * calls onShow, onResume calls onHide, onStart calls onRefresh and onStop calls onRetry.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.presentFragment != null) {
            this.presentFragment.onShow();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment receives the same request code, unmasked, after the default handling.
        if (this.presentFragment != null) {
            this.presentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.presentFragment != null) {
            this.presentFragment.onHide();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.presentFragment != null) {
            this.presentFragment.onRefresh();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.presentFragment != null) {
            this.presentFragment.onRetry();
        }

    }

    /**
     * Plays a transition for codes 1 to 5. Any other code, such as the -1 from the three-argument
     * startFragment, plays none, and any throw is logged rather than reaching the caller.
     */
    private static void playPresentAnim(Activity act, int anim) {
        try {
            switch (anim) {
                case 1:
                    ActivityTransitions.slideInFromRight(act);
                    break;
                case 2:
                    ActivityTransitions.slideUp(act);
                    break;
                case 3:
                    ActivityTransitions.enterPageDown(act);
                    break;
                case 4:
                    ActivityTransitions.fadeInPage(act);
                    break;
                case 5:
                    ActivityTransitions.fadeOutPage(act);
            }
        } catch (Throwable e) {
            Logger.logException(TAG, "Present anim error.", e);
        }
    }

    /**
     * Returns null unless fragmentClass is a Fragment subclass. A null ctx is replaced by the
     * application context with FLAG_ACTIVITY_NEW_TASK, because starting an activity from a
     * non-activity context needs a new task. Caching the class lets onCreate skip the class
     * loader.
     */
    public static Intent createIntent(Context ctx, Class<?> fragmentClass, Bundle fragArgs, int anim) {
        Intent ret = null;
        if (fragmentClass != null && Fragment.class.isAssignableFrom(fragmentClass)) {
            boolean isAppContext = false;
            if (ctx == null) {
                isAppContext = true;
            }

            if (isAppContext) {
                ctx = MeetCherryApp.getAppContext();
            }

            ret = new Intent(ctx, MEContainerCherryActivity.class);
            if (isAppContext) {
                ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            ret.setPackage(ctx.getPackageName());
            ret.putExtra("fragment_name", fragmentClass.getName());
            if (fragArgs != null) {
                ret.putExtra("fragment_args", fragArgs);
            }

            fragmentClassCache.put(fragmentClass.getName(), fragmentClass);
        }
        return ret;
    }

    public static boolean startFragment(Activity act, Class<?> fragmentClass, Bundle fragArgs) {
        return startFragment(act, fragmentClass, fragArgs, -1);
    }

    /**
     * Starts from act, or from the application context when act is null, and createIntent applies
     * the same fallback. Any exception from the start is caught and gives false, while true means
     * startActivity returned.
     */
    public static boolean startFragment(Activity act, Class<?> fragmentClass, Bundle fragArgs, int anim) {
        boolean ret = false;
        Context ctx = null;
        if (act == null) {
            ctx = MeetCherryApp.getAppContext();
        } else {
            ctx = act;
        }

        Intent intent = createIntent(act, fragmentClass, fragArgs, anim);

        try {
            ctx.startActivity(intent);
            playPresentAnim(act, anim);
            ret = true;
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Stable full-screen layout with the status bar hidden; SYSTEM_UI_FLAG_IMMERSIVE keeps it
     * hidden until the user swipes from the screen edge.
     */
    private void setImmersiveUi() {
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
}
