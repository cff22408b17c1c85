/*
 * Static helpers for the say-hi screens: sizing, card and dialog-window styling, grid spacing,
 * JSON parsing, event reports, and access to the app context and the shared network client. The
 * square image size and the image rounding are built once, on first use, by lazy delegates fed
 * from provider singletons, and then reused by every caller. Each method checks its object
 * parameters up front through Kotlin Intrinsics and throws on a null before touching any view. No
 * other state is held between calls.
 */
package com.drarivel.chat.module.sayhi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.utils.ViewUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.google.gson.Gson;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;

import java.util.HashMap;

public final class SayHiUtils {

   /**
    * Each delegate takes its value from the matching provider object. ImageWidthProvider returns
    * thirdScreenWidth, so both sizes are always equal.
    */
   private static final Lazy thirdScreenWidth = LazyKt.lazy(ThirdScreenWidthProvider.INSTANCE);
   private static final Lazy imageWidth = LazyKt.lazy(ImageWidthProvider.INSTANCE);
   /**
    * Built once and then shared: every view passed to applyRoundingParams gets this same
    * RoundingParams object.
    */
   private static final Lazy roundingParams = LazyKt.lazy(RoundingParamsProvider.INSTANCE);


   public static final View pickCloseView(Function0<? extends View> topCloseBtn, Function0<? extends View> bottomCloseBtn) {
      Intrinsics.checkParameterIsNotNull(topCloseBtn, "topCloseBtn");
      Intrinsics.checkParameterIsNotNull(bottomCloseBtn, "bottomCloseBtn");
      return bottomCloseBtn.invoke();
   }

   /**
    * Builds a new Gson on every call; JSON that does not fit clazz makes Gson throw.
    */
   public static final <R> R fromJson(String jsonString, Class<R> clazz) {
      Intrinsics.checkParameterIsNotNull(jsonString, "jsonString");
      Intrinsics.checkParameterIsNotNull(clazz, "clazz");
      return new Gson().fromJson(jsonString, clazz);
   }

   /**
    * The path is joined straight onto BASE_URL with no separator, so BASE_URL has to end in a
    * slash.
    */
   public static final String getRecommendListUrl() {
      return RetrofitClient.BASE_URL + "ch/user/recList";
   }

   /**
    * Fills cardBg with a pink frame that has an image across its top. The frame is built with
    * fullscreenBg's context, not the context argument.
    */
   public static final void addTopBackground(Context context, View fullscreenBg, CardView cardBg) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(fullscreenBg, "fullscreenBg");
      Intrinsics.checkParameterIsNotNull(cardBg, "cardBg");
      Context ctx = fullscreenBg.getContext();
      Intrinsics.checkExpressionValueIsNotNull(ctx, "fullscreenBg.context");
      // The frame matches its parent on both axes, so it covers the whole card.
      FrameLayout layout = new FrameLayout(ctx);
      ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
      layout.setLayoutParams(param);
      layout.setBackgroundColor(Color.parseColor("#DE6E94"));
      ImageView topImg = new ImageView(ctx);
      // Full width with wrap-content height, pinned to the top of the frame.
      FrameLayout.LayoutParams imgParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      imgParam.gravity = Gravity.TOP;
      topImg.setLayoutParams(imgParam);
      // The drawable is set as the background, so it stretches to the full width, and the
      // wrap-content height follows the drawable's own height.
      topImg.setBackgroundResource(com.drarivel.video.R.drawable.bg_mine_top);
      layout.addView(topImg);
      // The frame is added to whatever the card already holds, so calling this twice stacks two
      // frames.
      cardBg.addView(layout);
      ViewUtils.ViewAnimUtils.setupCardView(cardBg);
   }

   /**
    * Makes the window fill the screen, with a transparent background and 0.7 dim behind it. The
    * size comes from the context's display metrics, not from the window.
    */
   public static final void setupDialogWindow(Context context, Window window) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(window, "window");
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      Resources resources = context.getResources();
      Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
      DisplayMetrics metrics = resources.getDisplayMetrics();
      Intrinsics.checkExpressionValueIsNotNull(metrics, "context.resources.displayMetrics");
      // dimAmount runs from 0 (no dimming) to 1 (fully dark) for what lies behind the window.
      layoutParams.dimAmount = 0.7F;
      // Full display pixels on both axes; for example, a 1080 x 2340 screen gives a 1080 x 2340
      // window.
      layoutParams.width = metrics.widthPixels;
      layoutParams.height = metrics.heightPixels;
      // Changes to the attributes object take effect only when they are passed back through
      // setAttributes.
      window.setAttributes(layoutParams);
   }

   /**
    * Sets item offsets for the two-column grid (see getSpanCount). Positions 0 and 1 form the
    * first row and get half the spacing below. Every later item gets half above. Even positions
    * are the left column and get half on the right; odd positions get half on the left. With
    * spacing 10, position 0 gets bottom 5 and right 5. Odd spacing truncates, so 9 gives 4. Edges
    * not set here keep whatever outRect already held.
    */
   public static final void setGridItemOffsets(Rect outRect, int pos, int spacing) {
      Intrinsics.checkParameterIsNotNull(outRect, "outRect");
      if (pos != 0 && pos != 1) {
         outRect.top = spacing / 2;
      } else {
         outRect.bottom = spacing / 2;
      }

      // For example, with spacing 10, position 3 (second row, right column) gets top 5 from the
      // first branch and left 5 from this one.
      if (pos % 2 == 0) {
         outRect.right = spacing / 2;
      } else {
         outRect.left = spacing / 2;
      }

   }

   /**
    * Makes the size square, with both sides at 30% of screen width. For example, a 1080 px screen
    * gives 324 x 324.
    */
   public static final void applyImageSize(ViewGroup.LayoutParams layoutParams) {
      Intrinsics.checkParameterIsNotNull(layoutParams, "layoutParams");
      // Width and height come from two separate delegates; the square depends on both giving the
      // same value.
      layoutParams.width = getThirdScreenWidth();
      layoutParams.height = getImageWidth();
   }

   public static final void applyCardStyle(CardView view, TextView content) {
      Intrinsics.checkParameterIsNotNull(view, "view");
      Intrinsics.checkParameterIsNotNull(content, "content");
      // White card with text in the same pink that addTopBackground uses for its frame.
      view.setCardBackgroundColor(Color.WHITE);
      content.setTextColor(Color.parseColor("#DE6E94"));
   }

   public static final void applyRoundingParams(SimpleDraweeView imageView) {
      Intrinsics.checkParameterIsNotNull(imageView, "imageView");
      GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
      Intrinsics.checkExpressionValueIsNotNull(hierarchy, "imageView.hierarchy");
      // Sets the shared rounding on the view's drawee hierarchy instead of building new params for
      // each view.
      hierarchy.setRoundingParams(getRoundingParams());
   }

   public static final Context getAppContext() {
      return MeetCherryApp.getContext();
   }

   public static final int getSpanCount() {
      // Two columns. setGridItemOffsets depends on this count when it treats even positions as the
      // left column.
      return 2;
   }

   public static final int getPlaceholderRes() {
      return com.drarivel.video.R.drawable.meet_baby_placeholder;
   }

   public static final int getImageWidth() {
      // The delegate holds an untyped value, so it is cast to Number and unboxed with intValue.
      return ((Number)imageWidth.getValue()).intValue();
   }

   public static final int getThirdScreenWidth() {
      return ((Number)thirdScreenWidth.getValue()).intValue();
   }

   public static final RoundingParams getRoundingParams() {
      return (RoundingParams)roundingParams.getValue();
   }

   public static final void reportSayHiCancel() {
      // The three report methods differ only in the event name. Each sends a new empty map, so no
      // parameters go with the event.
      EventTracker.reportEvent("cr_sayhi_cancel", new HashMap<>());
   }

   public static final void reportSayHiClick() {
      EventTracker.reportEvent("cr_sayhi_click", new HashMap<>());
   }

   public static final void reportSayHiShow() {
      EventTracker.reportEvent("cr_sayhi_show", new HashMap<>());
   }

   public static final OkHttpClient getHttpClient() {
      // Hands out the OkHttpClient held by RetrofitClient's default instance, so callers use that
      // client instead of building their own.
      return RetrofitClient.getDefault().okHttpClient;
   }

}
