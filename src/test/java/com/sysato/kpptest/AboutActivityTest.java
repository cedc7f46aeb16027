/*
 * Robolectric tests of the About screen's two links. The support email starts an activity only
 * once the package manager can resolve a mailto SENDTO intent, and the privacy policy opens its
 * page through a VIEW intent.
 */
package com.sysato.kpptest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void supportEmailOpensOnlyWhereAnEmailAppExists() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.emailSupportTextView).performClick();
        // With no app able to handle the intent, the click must start nothing.
        assertNull(shadowOf(about).getNextStartedActivity());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers a fake activity for the mailto SENDTO intent, so the same click now resolves.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        about.findViewById(R.id.emailSupportTextView).performClick();

        Intent email = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // Checks the recipient array passed in EXTRA_EMAIL.
        assertArrayEquals(new String[]{"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void privacyPolicyOpensThePage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The page opens without a handler being registered first, unlike the email link.
        about.findViewById(R.id.privacyPolicyTextView).performClick();

        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.developer.example/kpp_privacy_policy.html", page.getDataString());
    }
}
