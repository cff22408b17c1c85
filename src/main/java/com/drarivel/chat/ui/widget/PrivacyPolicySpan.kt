/*
 * Opens the privacy policy page in WebFragment, hosted by MEContainerCherryActivity, when the
 * linked text is tapped. The bundle carries the address under "url" and a localized title under
 * "page_title". policyView.context must be an Activity, or the cast throws ClassCastException.
 */
package com.drarivel.chat.ui.widget

import android.app.Activity
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import com.drarivel.chat.ui.guide.MEContainerCherryActivity
import com.drarivel.chat.ui.my.WebFragment
import com.drarivel.video.R

class PrivacyPolicySpan(private val policyView: PolicyView): ClickableSpan() {
    override fun onClick(widget: View) {
        val url = "https://policies.example/app/privacy-policy.html"
        val bundle = Bundle().apply {
            putString("url", url)
            putString("page_title", policyView.context.getString(R.string.meet_privacy_policy))
        }
        MEContainerCherryActivity.startFragment(
            policyView.context as Activity,
            WebFragment::class.java,
            bundle
        )
    }
}
