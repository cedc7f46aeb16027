/*
 * Checks when the user-experience survey is due and what answering it does. finishTests fills the
 * store with finished tests at set ages and puts the last review request eight days back. The
 * first two tests vary one input at a time against Util.shouldPromptForUserExperienceSurvey: test
 * count, newest score, newest age, days since the last request, network state and whether the app
 * was reviewed. The last two answer the dialog that MainActivity shows and read the analytics
 * events back from ShadowLog, which setUp clears so their indexes start at zero.
 */
package com.sysato.kpptest;

import static com.sysato.kpptest.TestSupport.adEvents;
import static com.sysato.kpptest.TestSupport.clearStore;
import static com.sysato.kpptest.TestSupport.idleFor;
import static com.sysato.kpptest.TestSupport.saveFinishedTest;
import static com.sysato.kpptest.TestSupport.subject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    /**
     * One minute and one day in milliseconds, used to backdate stored tests and request dates.
     */
    private static final long MINUTE = 60000;
    private static final long DAY = 86400000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        subject("EN");
        ShadowLog.clear();
    }

    /** Six finished tests this week, the newest scoring `newestCorrect` of 6, `newestAge` ago. */
    private void finishTests(int count, int newestCorrect, long newestAge) {
        clearStore();
        // Eight days back is past the seven-day wait, so only the stored tests decide the outcome.
        KPPSharedPref.saveLastRequestReviewDate(app, new Date(System.currentTimeMillis() - 8 * DAY));
        for (int i = 1; i < count; i++) {
            // The count - 1 older tests all score 6/6 and are one day apart, at 1 through count -
            // 1 days ago. For count 6 that is days 1 to 5.
            saveFinishedTest("EN", "older" + i, 6, 6, new Date(System.currentTimeMillis() - i * DAY));
        }
        saveFinishedTest("EN", "newest", 6, newestCorrect, new Date(System.currentTimeMillis() - newestAge));
    }

    @Test
    public void promptNeedsSixTestsThisWeekTheNewestPassedMinutesAgo() {
        // Six tests with the newest at 5/6 a minute ago is due; each call below changes one thing
        // from this.
        finishTests(6, 5, MINUTE);
        assertTrue(Util.shouldPromptForUserExperienceSurvey(app));
        finishTests(5, 5, MINUTE);
        assertFalse(Util.shouldPromptForUserExperienceSurvey(app));
        finishTests(6, 4, MINUTE);
        assertFalse(Util.shouldPromptForUserExperienceSurvey(app));
        // The newest test finished four minutes ago is already too old for the prompt.
        finishTests(6, 5, 4 * MINUTE);
        assertFalse(Util.shouldPromptForUserExperienceSurvey(app));
        // With eight tests, the older ones sit at 1 to 7 days back and the newest is eight days
        // old, which is not due.
        finishTests(8, 5, 8 * DAY);
        assertFalse(Util.shouldPromptForUserExperienceSurvey(app));
    }

    @Test
    public void promptWaitsSevenDaysNeedsTheNetworkAndEndsOnceReviewed() {
        finishTests(6, 6, MINUTE);
        // Clearing every preference removes the stored request date, and with none stored the
        // prompt is not due.
        app.getSharedPreferences(KPPSharedPref.NAME, Context.MODE_PRIVATE).edit().clear().commit();
        assertFalse(Util.shouldPromptForUserExperienceSurvey(app));
        KPPSharedPref.saveLastRequestReviewDate(app, new Date(System.currentTimeMillis() - 6 * DAY));
        assertFalse(Util.shouldPromptForUserExperienceSurvey(app));
        KPPSharedPref.saveLastRequestReviewDate(app, new Date(System.currentTimeMillis() - 7 * DAY));
        // Six days is too soon, seven days is enough.
        assertTrue(Util.shouldPromptForUserExperienceSurvey(app));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Util.shouldPromptForUserExperienceSurvey(app));
        shadowOf(connectivity).setActiveNetworkInfo(online);

        KPPSharedPref.saveUserReviewedApp(app, true);
        // Once the user has reviewed the app, the prompt never comes due again, whatever else
        // holds.
        assertFalse(Util.shouldPromptForUserExperienceSurvey(app));
    }

    private static void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks a button of the most recent dialog, then idles so the click's follow-up runs.
        dialog.getButton(which).performClick();
        idleFor(100);
    }

    @Test
    public void afterAPassedTestTheMainScreenAsksThenRequestsAReview() {
        finishTests(6, 6, MINUTE);
        TestSupport.restartAds();
        Intent resultIntent = new Intent(app, TestResultActivity.class)
                .putExtra(TestResultActivity.EXTRA_TEST_ID, "newest")
                .putExtra(TestResultActivity.IEXTRA_SHOW_AD_ON_FINISH, true)
                .putExtra(TestResultActivity.IEXTRA_SHOW_HOUSEAD_LAST_ROW, true)
                .putExtra(KPPBaseActivity.KPPFLAG_BACK_TO_ROOT_ACTIVITY, true);
        // Backing out of the result of a passed test, with ad-on-finish set, must show no ad,
        // since the survey is due instead.
        TestResultActivityTest.open(resultIntent).onBackPressed();
        assertEquals(0, adEvents("shown"));

        // With activity checks on, starting an intent nothing resolves would fail, so a browser is
        // registered for the store's web page.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        Intent webPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sysato.kpptest"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(webPage, browser);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The first positive answer is about the experience; the second agrees to the review
        // request.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(KPPSharedPref.getUserReviewedApp(app));
        // The review request opens the store web page for this app.
        assertEquals(webPage.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertEquals("user_experience {experience=positive}", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        // Events are logged in answer order: first the experience, then the review agreement.
        assertEquals("request_review {agreed=yes}", ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg);
    }

    @Test
    public void aNegativeAnswerIsLoggedAndTheNextPromptWaitsSevenDays() {
        finishTests(6, 6, MINUTE);
        Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(100);
        answer(DialogInterface.BUTTON_NEGATIVE);

        // A negative answer logs only the experience event; no review request follows.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        assertEquals("user_experience {experience=negative}", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        assertFalse(KPPSharedPref.getUserReviewedApp(app));
        // The prompt is not due again right after a negative answer.
        assertFalse(Util.shouldPromptForUserExperienceSurvey(app));
        // The dialog is gone after the negative answer.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
