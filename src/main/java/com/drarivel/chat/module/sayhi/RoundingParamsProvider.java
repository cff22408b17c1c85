/*
 * Builds a new Fresco RoundingParams on each invoke. Its corners get a 10 dp radius and it has a 3
 * dp white border. Both dp values are converted to pixels through the application context.
 */
package com.drarivel.chat.module.sayhi;

import android.content.Context;
import android.graphics.Color;

import com.facebook.drawee.generic.RoundingParams;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class RoundingParamsProvider extends Lambda implements Function0 {
   public static final RoundingParamsProvider INSTANCE = new RoundingParamsProvider();

   RoundingParamsProvider() {
      super(0);
   }

   @Override
   public final RoundingParams invoke() {
      Context context = SayHiUtils.getAppContext();
      Intrinsics.checkExpressionValueIsNotNull(context, "context");
      RoundingParams params = RoundingParams.fromCornersRadius(ScreenUtils.dpToPx(context, 10));
      Intrinsics.checkExpressionValueIsNotNull(params, "RoundingParams.fromCorne…x(context, 10).toFloat())");
      Context borderContext = SayHiUtils.getAppContext();
      Intrinsics.checkExpressionValueIsNotNull(borderContext, "context");
      params.setBorder(Color.WHITE, ScreenUtils.dpToPx(borderContext, 3));
      // Keeps per-corner rounding rather than a full circle, because a circle would take the place
      // of the 10 dp corner radius set above.
      params.setRoundAsCircle(false);
      return params;
   }
}
