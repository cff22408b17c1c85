/*
 * Wraps the activity_main layout the same way. inflate builds the tree and bind looks up 15
 * required views in order, throwing with the first absent one's name. On success the private
 * constructor keeps the four tab icons, the four tab labels and the message count text as public
 * final fields. flyoutContainer, ivBottom and the four tab LinearLayouts are only checked for
 * presence. The one-argument inflate is for callers with no parent view.
 */
package com.drarivel.chat.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.drarivel.chat.ui.widget.WindowInsetsFrameLayout;
import com.drarivel.video.R;

/**
 * View binding for the activity_main layout.
 */
public final class MainActivityBinding {
  /**
   * Assumed to be a ConstraintLayout; bind casts to it and throws ClassCastException otherwise.
   */
  private final ConstraintLayout rootView;

  public final ImageView imvTabBaby;

  public final ImageView imvTabFeed;

  public final ImageView imvTabMsg;

  public final ImageView imvTabMy;

  public final TextView messageTotalCountTxt;

  public final TextView tvTabBaby;

  public final TextView tvTabFeed;

  public final TextView tvTabMsg;

  public final TextView tvTabMy;

  /**
   * Takes all 15 found views, but stores only the nine assigned below; the rest cannot be reached
   * from the binding.
   */
  private MainActivityBinding(ConstraintLayout rootView,
      WindowInsetsFrameLayout flyoutContainer, ImageView imvTabBaby,
      ImageView imvTabFeed, ImageView imvTabMsg, ImageView imvTabMy,
      View ivBottom, LinearLayout llayoutTabBaby,
      LinearLayout llayoutTabFeed, LinearLayout llayoutTabMsg,
      LinearLayout llayoutTabMy, TextView messageTotalCountTxt,
      TextView tvTabBaby, TextView tvTabFeed, TextView tvTabMsg,
      TextView tvTabMy) {
    this.rootView = rootView;
    this.imvTabBaby = imvTabBaby;
    this.imvTabFeed = imvTabFeed;
    this.imvTabMsg = imvTabMsg;
    this.imvTabMy = imvTabMy;
    this.messageTotalCountTxt = messageTotalCountTxt;
    this.tvTabBaby = tvTabBaby;
    this.tvTabFeed = tvTabFeed;
    this.tvTabMsg = tvTabMsg;
    this.tvTabMy = tvTabMy;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent with attach false, so nothing is added and the returned root has no
   * parent; the caller must attach it.
   */
  public static MainActivityBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching and adds the root manually, so the returned binding's root is
   * always the layout root. A null parent together with attachToParent true makes addView throw
   * NullPointerException.
   */
  public static MainActivityBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup records its name in missingId before searching, and a null result breaks out of
   * the labeled block to the throw. Example: if iv_bottom is absent, the first five lookups
   * succeed, the sixth breaks with missingId "ivBottom", and the remaining lookups never run.
   */
  public static MainActivityBinding bind(View rootView) {
    String missingId;
    missingId: {
      missingId = "flyoutContainer";
      WindowInsetsFrameLayout flyoutContainer = rootView.findViewById(R.id.flyout_container);
      if (flyoutContainer == null) {
        break missingId;
      }

      missingId = "imvTabBaby";
      ImageView imvTabBaby = rootView.findViewById(R.id.imv_tab_baby);
      if (imvTabBaby == null) {
        break missingId;
      }

      missingId = "imvTabFeed";
      ImageView imvTabFeed = rootView.findViewById(R.id.imv_tab_feed);
      if (imvTabFeed == null) {
        break missingId;
      }

      missingId = "imvTabMsg";
      ImageView imvTabMsg = rootView.findViewById(R.id.imv_tab_msg);
      if (imvTabMsg == null) {
        break missingId;
      }

      missingId = "imvTabMy";
      ImageView imvTabMy = rootView.findViewById(R.id.imv_tab_my);
      if (imvTabMy == null) {
        break missingId;
      }

      missingId = "ivBottom";
      View ivBottom = rootView.findViewById(R.id.iv_bottom);
      if (ivBottom == null) {
        break missingId;
      }

      missingId = "llayoutTabBaby";
      LinearLayout llayoutTabBaby = rootView.findViewById(R.id.llayout_tab_baby);
      if (llayoutTabBaby == null) {
        break missingId;
      }

      missingId = "llayoutTabFeed";
      LinearLayout llayoutTabFeed = rootView.findViewById(R.id.llayout_tab_feed);
      if (llayoutTabFeed == null) {
        break missingId;
      }

      missingId = "llayoutTabMsg";
      LinearLayout llayoutTabMsg = rootView.findViewById(R.id.llayout_tab_msg);
      if (llayoutTabMsg == null) {
        break missingId;
      }

      missingId = "llayoutTabMy";
      LinearLayout llayoutTabMy = rootView.findViewById(R.id.llayout_tab_my);
      if (llayoutTabMy == null) {
        break missingId;
      }

      missingId = "messageTotalCountTxt";
      TextView messageTotalCountTxt = rootView.findViewById(R.id.message_total_count_txt);
      if (messageTotalCountTxt == null) {
        break missingId;
      }

      missingId = "tvTabBaby";
      TextView tvTabBaby = rootView.findViewById(R.id.tv_tab_baby);
      if (tvTabBaby == null) {
        break missingId;
      }

      missingId = "tvTabFeed";
      TextView tvTabFeed = rootView.findViewById(R.id.tv_tab_feed);
      if (tvTabFeed == null) {
        break missingId;
      }

      missingId = "tvTabMsg";
      TextView tvTabMsg = rootView.findViewById(R.id.tv_tab_msg);
      if (tvTabMsg == null) {
        break missingId;
      }

      missingId = "tvTabMy";
      TextView tvTabMy = rootView.findViewById(R.id.tv_tab_my);
      if (tvTabMy == null) {
        break missingId;
      }

      // Reached only when all 15 lookups succeeded; the root is cast to ConstraintLayout here.
      return new MainActivityBinding((ConstraintLayout) rootView, flyoutContainer, imvTabBaby,
          imvTabFeed, imvTabMsg, imvTabMy, ivBottom, llayoutTabBaby, llayoutTabFeed, llayoutTabMsg,
          llayoutTabMy, messageTotalCountTxt, tvTabBaby, tvTabFeed, tvTabMsg, tvTabMy);
    }
    // Only reached through a break, so missingId always names the first view that was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
