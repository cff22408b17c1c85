/*
 * Supplies, on each invoke, whatever SayHiUtils.getThirdScreenWidth returns, as a no-argument
 * function shared through one static instance.
 */
package com.drarivel.chat.module.sayhi;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ImageWidthProvider extends Lambda implements Function0 {
   public static final ImageWidthProvider INSTANCE = new ImageWidthProvider();

   ImageWidthProvider() {
      super(0);
   }

   @Override
   public final Object invoke() {
      return SayHiUtils.getThirdScreenWidth();
   }
}
