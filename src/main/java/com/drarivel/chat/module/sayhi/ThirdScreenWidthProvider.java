package com.drarivel.chat.module.sayhi;

import android.content.Context;

import g.y.c.a;
import g.y.d.i_2;
import g.y.d.j_2;

final class ThirdScreenWidthProvider extends j_2 implements a {
   public static final ThirdScreenWidthProvider INSTANCE = new ThirdScreenWidthProvider();

   ThirdScreenWidthProvider() {
      super(0);
   }

   @Override
   public final Object invoke() {
      Context context = BalanceNavigator.getAppContext();
      i_2.a(context, "context");
      // This is 30% of screen width, truncated toward zero. 1080 px gives 324 and 720 px gives
      // 216.
      int width = (int)((double)ScreenUtils.getScreenWidth(context) * 0.3D);
      return width;
   }
}
