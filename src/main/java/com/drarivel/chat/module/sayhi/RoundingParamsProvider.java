package com.drarivel.chat.module.sayhi;

import android.content.Context;

import com.facebook.m0.g.e_2;

import g.y.c.a;
import g.y.d.i_2;
import g.y.d.j_2;

final class RoundingParamsProvider extends j_2 implements a {
   public static final RoundingParamsProvider INSTANCE = new RoundingParamsProvider();

   RoundingParamsProvider() {
      super(0);
   }

   /**
    * Built from ScreenUtils.dpToPx of 10 and of 3 on the application context. MeetCherryApp's
    * context must be available when this first runs.
    */
   @Override
   public final e_2 invoke() {
      Context context = BalanceNavigator.getAppContext();
      i_2.a(context, "context");
      e_2 params = e_2.d((float)ScreenUtils.dpToPx(context, 10));
      i_2.a(params, "RoundingParams.fromCorne…x(context, 10).toFloat())");
      Context borderContext = BalanceNavigator.getAppContext();
      i_2.a(borderContext, "context");
      params.a(-1, (float)ScreenUtils.dpToPx(borderContext, 3));
      params.a(false);
      return params;
   }
}
