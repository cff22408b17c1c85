/*
 * Wraps the call_wait_fragment layout so callers get its views as fields instead of looking them
 * up by ID. inflate builds the view tree and hands it to bind. bind finds every required child in
 * a fixed order and throws as soon as one is absent. Only on full success does it call the private
 * constructor, which keeps a subset of the found views as public final fields that never change
 * afterwards. getRoot returns the layout's top view, which the caller attaches or shows.
 */
package com.drarivel.chat.binding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import com.drarivel.chat.ui.videochat.CallWaveView;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * View binding for the call_wait_fragment layout.
 */
public final class CallWaitFragmentBinding {
  /**
   * The inflated top-level view, cast in bind; if the layout's root is not a ConstraintLayout,
   * bind throws ClassCastException instead of returning.
   */
  private final ConstraintLayout rootView;

  public final ImageView callAcceptImage;

  public final ImageView callRejectImage;

  public final LinearLayout countryLayout;

  public final Guideline centerHorizontalGuideline;

  /**
   * Holds the view with ID sdv_bg_calling; the field name differs from the ID.
   */
  public final SimpleDraweeView backgroundImage;

  public final SimpleDraweeView peerIcon;

  public final SimpleDraweeView countryIcon;

  public final TextView callAcceptText;

  public final TextView callRejectText;

  public final TextView callTipText;

  public final TextView countryText;

  public final TextView freeCallTipText;

  public final TextView nameText;

  /**
   * Holds the view with ID video_bg_calling.
   */
  public final TextureView textureView;

  /**
   * Holds the view with ID video_overlay.
   */
  public final View overlayView;

  public final CallWaveView waveView;

  /**
   * Receives every view bind found, but keeps only the ones assigned below. glineTop,
   * groupBalance, tvAge, tvBalance, tvBalanceTip, tvExchcallTip, tvTotal and tvTotalTip are
   * checked for presence in bind and are then not reachable through this binding.
   */
  private CallWaitFragmentBinding(ConstraintLayout rootView, Guideline glineTop,
      Group groupBalance, ImageView imvCallAccept, ImageView imvCallReject,
      LinearLayout layoutCountry, Guideline lineCenterHorizontal,
      SimpleDraweeView sdvBgCalling, SimpleDraweeView sdvPeerIcon,
      SimpleDraweeView sdviewCountry, TextView tvAge, TextView tvBalance,
      TextView tvBalanceTip, TextView tvCallAccept, TextView tvCallReject,
      TextView tvCallTip, TextView tvCountry, TextView tvExchcallTip, TextView tvFreecallTip,
      TextView tvName, TextView tvTotal, TextView tvTotalTip, TextureView videoBgCalling,
      View videoOverlay, CallWaveView waveView) {
    this.rootView = rootView;
    this.callAcceptImage = imvCallAccept;
    this.callRejectImage = imvCallReject;
    this.countryLayout = layoutCountry;
    this.centerHorizontalGuideline = lineCenterHorizontal;
    this.backgroundImage = sdvBgCalling;
    this.peerIcon = sdvPeerIcon;
    this.countryIcon = sdviewCountry;
    this.callAcceptText = tvCallAccept;
    this.callRejectText = tvCallReject;
    this.callTipText = tvCallTip;
    this.countryText = tvCountry;
    this.freeCallTipText = tvFreecallTip;
    this.nameText = tvName;
    this.textureView = videoBgCalling;
    this.overlayView = videoOverlay;
    this.waveView = waveView;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Always inflates with attach set to false and adds the root itself afterwards. That way the
   * result is the layout's own root rather than parent, which inflate returns when it attaches.
   * Passing parent still lets the root get layout params suited to it. parent must be non-null
   * when attachToParent is true, or addView throws NullPointerException.
   */
  public static CallWaitFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.call_wait_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The labeled block lets any failed lookup jump straight to the throw with that view's name
   * still in missingId. A normal run ends in the return inside the block, so the throw is reached
   * only through a break. Lookups run in the order written, so when several views are absent the
   * message names the first. Example: if tv_age is absent, missingId is "tvAge" at the break and
   * the message reads "Missing required view with ID: tvAge".
   */
  public static CallWaitFragmentBinding bind(View rootView) {
    String missingId;
    missingId: {
      // Set before each lookup so that a break right after it reports exactly this view.
      missingId = "glineTop";
      Guideline glineTop = rootView.findViewById(R.id.gline_top);
      if (glineTop == null) {
        break missingId;
      }

      missingId = "groupBalance";
      Group groupBalance = rootView.findViewById(R.id.group_balance);
      if (groupBalance == null) {
        break missingId;
      }

      missingId = "imvCallAccept";
      ImageView imvCallAccept = rootView.findViewById(R.id.imv_call_accept);
      if (imvCallAccept == null) {
        break missingId;
      }

      missingId = "imvCallReject";
      ImageView imvCallReject = rootView.findViewById(R.id.imv_call_reject);
      if (imvCallReject == null) {
        break missingId;
      }

      missingId = "layoutCountry";
      LinearLayout layoutCountry = rootView.findViewById(R.id.layout_country);
      if (layoutCountry == null) {
        break missingId;
      }

      missingId = "lineCenterHorizontal";
      Guideline lineCenterHorizontal = rootView.findViewById(R.id.line_center_horizontal);
      if (lineCenterHorizontal == null) {
        break missingId;
      }

      missingId = "sdvBgCalling";
      SimpleDraweeView sdvBgCalling = rootView.findViewById(R.id.sdv_bg_calling);
      if (sdvBgCalling == null) {
        break missingId;
      }

      missingId = "sdvPeerIcon";
      SimpleDraweeView sdvPeerIcon = rootView.findViewById(R.id.sdv_peer_icon);
      if (sdvPeerIcon == null) {
        break missingId;
      }

      missingId = "sdviewCountry";
      SimpleDraweeView sdviewCountry = rootView.findViewById(R.id.sdview_country);
      if (sdviewCountry == null) {
        break missingId;
      }

      missingId = "tvAge";
      TextView tvAge = rootView.findViewById(R.id.tv_age);
      if (tvAge == null) {
        break missingId;
      }

      missingId = "tvBalance";
      TextView tvBalance = rootView.findViewById(R.id.tv_balance);
      if (tvBalance == null) {
        break missingId;
      }

      missingId = "tvBalanceTip";
      TextView tvBalanceTip = rootView.findViewById(R.id.tv_balance_tip);
      if (tvBalanceTip == null) {
        break missingId;
      }

      missingId = "tvCallAccept";
      TextView tvCallAccept = rootView.findViewById(R.id.tv_call_accept);
      if (tvCallAccept == null) {
        break missingId;
      }

      missingId = "tvCallReject";
      TextView tvCallReject = rootView.findViewById(R.id.tv_call_reject);
      if (tvCallReject == null) {
        break missingId;
      }

      missingId = "tvCallTip";
      TextView tvCallTip = rootView.findViewById(R.id.tv_call_tip);
      if (tvCallTip == null) {
        break missingId;
      }

      missingId = "tvCountry";
      TextView tvCountry = rootView.findViewById(R.id.tv_country);
      if (tvCountry == null) {
        break missingId;
      }

      missingId = "tvExchcallTip";
      TextView tvExchcallTip = rootView.findViewById(R.id.tv_exchcall_tip);
      if (tvExchcallTip == null) {
        break missingId;
      }

      missingId = "tvFreecallTip";
      TextView tvFreecallTip = rootView.findViewById(R.id.tv_freecall_tip);
      if (tvFreecallTip == null) {
        break missingId;
      }

      missingId = "tvName";
      TextView tvName = rootView.findViewById(R.id.tv_name);
      if (tvName == null) {
        break missingId;
      }

      missingId = "tvTotal";
      TextView tvTotal = rootView.findViewById(R.id.tv_total);
      if (tvTotal == null) {
        break missingId;
      }

      missingId = "tvTotalTip";
      TextView tvTotalTip = rootView.findViewById(R.id.tv_total_tip);
      if (tvTotalTip == null) {
        break missingId;
      }

      missingId = "videoBgCalling";
      TextureView videoBgCalling = rootView.findViewById(R.id.video_bg_calling);
      if (videoBgCalling == null) {
        break missingId;
      }

      missingId = "videoOverlay";
      View videoOverlay = rootView.findViewById(R.id.video_overlay);
      if (videoOverlay == null) {
        break missingId;
      }

      missingId = "waveView";
      CallWaveView waveView = rootView.findViewById(R.id.wave_view);
      if (waveView == null) {
        break missingId;
      }

      // Reached only when all 24 lookups returned non-null. The root cast happens here, after the
      // child checks.
      return new CallWaitFragmentBinding((ConstraintLayout) rootView, glineTop, groupBalance,
          imvCallAccept, imvCallReject, layoutCountry, lineCenterHorizontal, sdvBgCalling,
          sdvPeerIcon, sdviewCountry, tvAge, tvBalance, tvBalanceTip, tvCallAccept, tvCallReject,
          tvCallTip, tvCountry, tvExchcallTip, tvFreecallTip, tvName, tvTotal, tvTotalTip,
          videoBgCalling, videoOverlay, waveView);
    }
    // The message uses the field-style name stored in missingId, such as "waveView", not the
    // resource name wave_view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
