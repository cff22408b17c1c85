/*
 * Static helpers that change a view's visibility, fade or card styling, nested under
 * ViewAnimUtils. Like all view changes, they must run on the main thread.
 */
package com.drarivel.chat.utils;

import android.view.View;

import androidx.cardview.widget.CardView;

public class ViewUtils {

    public static final class ViewAnimUtils {

        public static void show(View view) {
            view.setVisibility(View.VISIBLE);
        }

        /**
         * INVISIBLE, so the view keeps its space.
         */
        public static void hide(View view) {
            view.setVisibility(View.INVISIBLE);
        }

        /**
         * Shows the view with a short fade-in.
         */
        public static void animate(View view) {
            // Alpha is reset to 0 before showing, so a view that is already visible still replays
            // the fade from transparent.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(300).start();
        }

        /**
         * Rounded corners clipping the content, no shadow.
         */
        public static void setupCardView(CardView cardView) {
            // The radius goes through DisplayUtils.dpToPx, so it scales with screen density
            // instead of being a fixed pixel count.
            cardView.setRadius(DisplayUtils.dpToPx(12));
            cardView.setCardElevation(0f);
            // With no corner-overlap padding, the content reaches the card's edge and the rounded
            // outline clips it.
            cardView.setPreventCornerOverlap(false);
        }
    }
}
