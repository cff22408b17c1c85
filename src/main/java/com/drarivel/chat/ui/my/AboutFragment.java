/*
 * Shows the about screen: a version line, two underlined links and a back button. Tapping either
 * link builds arguments for WebFragment and opens it through the container activity, which reads
 * the "url" and "page_title" keys in its onCreate. The back button runs the base class's default
 * exit animation instead of opening anything.
 */
package com.drarivel.chat.ui.my;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivel.chat.ui.BaseContainerFragment;
import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.video.R;

import common.util.statusbar.StatusBarTinter;

public class AboutFragment extends BaseContainerFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meet_my_about_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarTinter.setStatusBarColor(container, Color.LTGRAY);

        TextView tvCurrentVersion = view.findViewById(R.id.tv_version);
        // The version text is a fixed literal passed into a format resource, not a value read from
        // the installed package.
        tvCurrentVersion.setText(getString(R.string.meet_version_format, "1.0.2"));

        TextView tvPolicy = view.findViewById(R.id.tv_policy);
        // setFlags replaces every paint flag, so anti-aliasing is listed again beside the
        // underline to keep the text smoothed.
        tvPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tvPolicy.setOnClickListener(this);

        TextView tvTermsService = view.findViewById(R.id.tv_terms_service);
        tvTermsService.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tvTermsService.setOnClickListener(this);

        view.findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            startDefaultAnim();
            return;
        }
        // Only the two link ids reach the launch below; any other id returns before an activity is
        // started.
        Bundle args = new Bundle();
        if (v.getId() == R.id.tv_policy) {
            args.putString("url", "https://legal.example/app/privacy-policy.html");
            args.putString("page_title", getString(R.string.meet_privacy_policy));
        } else if (v.getId() == R.id.tv_terms_service) {
            args.putString("url", "https://legal.example/app/user-agreement.html");
            args.putString("page_title", getString(R.string.meet_terms_of_service));
        } else {
            return;
        }

        MEContainerCherryActivity.startFragment(getActivity(), WebFragment.class, args);

    }
}
