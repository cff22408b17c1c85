package com.drarivel.chat.module.sayhi;

import g.y.c.a;
import g.y.d.j_2;

/**
 * Returns the same value as getThirdScreenWidth, so images are square.
 */
final class ImageWidthProvider extends j_2 implements a {
   public static final ImageWidthProvider INSTANCE = new ImageWidthProvider();

   ImageWidthProvider() {
      super(0);
   }

   @Override
   public final Object invoke() {
      return BalanceNavigator.getThirdScreenWidth();
   }
}
