/*
 * Builds a fixed consent sentence as one styled text and shows it centered, with two policy
 * phrases made tappable. Every constructor calls init, which appends four pieces in order to one
 * SpannableStringBuilder: a dimmed lead-in, the first clickable phrase, a dimmed joiner and the
 * second clickable phrase. Each clickable piece carries its own click span plus a white color
 * span.
 */
package com.drarivel.chat.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public final class PolicyView extends AppCompatTextView {

    public PolicyView(Context context) {
        super(context);
        init();
    }

    public PolicyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PolicyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        String text = "By clicking any \"Log in\", you agree with our\n ";
        SpannableString sp = new SpannableString(text);
        // The span runs from 0 to the piece's length, so the color covers this piece only, and
        // EXCLUSIVE_EXCLUSIVE keeps it from spreading to text appended after it.
        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#90FFFFFF")), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(sp);

        String term = "UsersTerms";
        sp = new SpannableString(term);
        // The click span is built with this view as its argument.
        sp.setSpan(new TermsOfServiceSpan(this), 0, term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.WHITE), 0, term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(sp);

        text = " and ";
        sp = new SpannableString(text);
        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#90FFFFFF")), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(sp);

        term = "Privacy Policy";
        sp = new SpannableString(term);
        sp.setSpan(new PrivacyPolicySpan(this), 0, term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.WHITE), 0, term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(sp);

        setGravity(Gravity.CENTER);
        setClickable(true);
        // Without LinkMovementMethod, touches on the text are not passed to the click spans, so
        // neither phrase would respond to a tap.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(builder);
    }
}
