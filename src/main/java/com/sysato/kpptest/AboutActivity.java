/*
 * Shows the About screen and handles its two link taps. One tap hands off to Util to compose a
 * support email. The other opens the privacy policy web page through an ACTION_VIEW intent.
 */
package com.sysato.kpptest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends KPPBaseActivity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    public void emailSupportLinkClicked(View view) {
        Util.sendSupportEmail(this);
    }

    public void privacyPolicyLinkClicked(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example/kpp_privacy_policy.html")));
    }

    @Override
    protected String getActionBarTitle() {
        return "About";
    }
}
