/*
 * Returns thirty percent of the screen width in pixels as a boxed int, with the fraction dropped
 * by the cast.
 */
package com.drarivel.chat.module.sayhi;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ThirdScreenWidthProvider extends Lambda implements Function0 {
   public static final ThirdScreenWidthProvider INSTANCE = new ThirdScreenWidthProvider();

   ThirdScreenWidthProvider() {
      super(0);
   }

   @Override
   public final Object invoke() {
      Context context = SayHiUtils.getAppContext();
      Intrinsics.checkExpressionValueIsNotNull(context, "context");
      // Example: a screen 1080 px wide gives 1080 * 0.3 = 324.0, so the result is 324.
      return (int)(ScreenUtils.getScreenWidth(context) * 0.3D);
   }
}
