/*
 * Robolectric tests of ad loading and showing, counted through TestSupport's adEvents after setUp
 * clears the log and restarts ads. They cover the load at start and the reload after an ad is
 * shown, a reload on an orientation change, the revision screen showing an ad on its twenty-fifth
 * page change, and an ad on leaving a finished test's result when IEXTRA_SHOW_AD_ON_FINISH is set.
 */
package com.sysato.kpptest;

import static com.sysato.kpptest.TestSupport.adEvents;
import static com.sysato.kpptest.TestSupport.idleFor;
import static com.sysato.kpptest.TestSupport.restartAds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AdmobManagerTest {
    @Before
    public void setUp() {
        // Cleared first so event counts start at zero in each test.
        ShadowLog.clear();
        restartAds();
    }

    @Test
    public void startLoadsAnAdAndAClosedOneIsReplaced() {
        // restartAds loads one ad; showing it loads the next, so the second showAd also succeeds.
        assertEquals(1, adEvents("loaded"));
        assertTrue(AdmobManager.getInstance().showAd());
        assertEquals(1, adEvents("shown"));
        assertEquals(2, adEvents("loaded"));
        assertTrue(AdmobManager.getInstance().showAd());
    }

    @Test
    public void anOrientationChangeReloadsTheAd() {
        Application app = RuntimeEnvironment.getApplication();
        // Switching to landscape brings one extra load, for 2 in all; reporting the same
        // configuration again adds none.
        RuntimeEnvironment.setQualifiers("+land");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(2, adEvents("loaded"));
        app.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(2, adEvents("loaded"));
    }

    /** The app's own swipe, with the frames that let the pager settle and go idle. */
    private static void swipeToNextQuestion(RevisionActivity revision) {
        revision.fakeDragToNextQuestion();
        // 100 frames of 20 ms, two seconds of idle time in all, each calling computeScroll so the
        // drag settles.
        for (int frame = 0; frame < 100; frame++) {
            idleFor(20);
            revision.mTestViewPager.computeScroll();
        }
    }

    @Test
    public void revisionShowsAnAdAfterTwentyFivePageChanges() {
        KPPSharedPref.setCurrentSubjectPref(RuntimeEnvironment.getApplication(), "EN");
        RevisionActivity revision = RevisionActivityTest.open(Robolectric.buildActivity(RevisionActivity.class));
        // 23 page changes alternating between items 1 and 0 without animation; the pager ends on
        // item 1, since 23 % 2 is 1.
        for (int i = 1; i <= 23; i++) {
            revision.mTestViewPager.setCurrentItem(i % 2, false);
        }
        // The 24th change lands on item 2 and shows no ad yet.
        swipeToNextQuestion(revision);
        assertEquals(0, adEvents("shown"));

        // The 25th change lands on item 3 and shows the ad.
        swipeToNextQuestion(revision);
        assertEquals(3, revision.mTestViewPager.getCurrentItem());
        assertEquals(1, adEvents("shown"));
    }

    @Test
    public void leavingAFinishedTestsResultShowsAnAd() {
        TestSupport.clearStore();
        TestSupport.saveFinishedTest("EN", "finished", 6, 3, new Date());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestResultActivity.class)
                .putExtra(TestResultActivity.EXTRA_TEST_ID, "finished")
                .putExtra(TestResultActivity.IEXTRA_SHOW_AD_ON_FINISH, true)
                .putExtra(KPPBaseActivity.KPPFLAG_BACK_TO_ROOT_ACTIVITY, true);
        // onBackPressed leaves the result screen, and the show-ad-on-finish extra makes that show
        // one ad.
        TestResultActivityTest.open(intent).onBackPressed();
        assertEquals(1, adEvents("shown"));
    }
}
