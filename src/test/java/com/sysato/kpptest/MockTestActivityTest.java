/*
 * End-to-end checks of a timed mock test. Each test starts from an empty store with "EN" stored as
 * the subject. startFromMainScreen reaches MockTestActivity through the main screen's button, then
 * waits for the test to be generated and laid out. The tests cover answering, the countdown, the
 * question chooser, saving on stop, finishing by menu or by timeout, the result screen it leads
 * to, and retaking a stored test under a new ID. Time moves only through idleFor, so every
 * expected time value is exact.
 */
package com.sysato.kpptest;

import static com.sysato.kpptest.RevisionActivityTest.tapAnswer;
import static com.sysato.kpptest.TestResultActivityTest.text;
import static com.sysato.kpptest.TestSupport.clearStore;
import static com.sysato.kpptest.TestSupport.idleFor;
import static com.sysato.kpptest.TestSupport.layout;
import static com.sysato.kpptest.TestSupport.subject;
import static com.sysato.kpptest.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MockTestActivityTest {
    @Before
    public void setUp() {
        // The store is cleared so each test starts from a known set of stored tests; the later
        // lookups with findFirst rely on there being only one.
        clearStore();
        KPPSharedPref.setCurrentSubjectPref(RuntimeEnvironment.getApplication(), "EN");
    }

    /** The main screen's Mock Test button, and the test screen it opens. */
    private static ActivityController<MockTestActivity> startFromMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button is clicked only once subjects are loaded, since the mock test is built from
        // the current subject's questions.
        waitUntil(() -> SubjectManager.getInstance().isReady());
        main.findViewById(R.id.mockTestButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MockTestActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MockTestActivity> controller = Robolectric.buildActivity(MockTestActivity.class, intent).setup();
        // The test is generated asynchronously, so getTest() stays null for a while after setup().
        waitUntil(() -> controller.get().getTest() != null);
        // Layout creates the pager's fragments and WebViews, which tapAnswer and pageHtml look up
        // by position.
        layout(controller.get());
        return controller;
    }

    /**
     * Turns "mm:ss" into seconds: for example, "09:59" splits into 9 and 59, giving 9 * 60 + 59 =
     * 599. Any text without a colon and two numbers throws.
     */
    private static int seconds(String minutesAndSeconds) {
        String[] parts = minutesAndSeconds.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    @Test
    public void newTestFollowsTheDistributionAndFinishingOpensItsResult() throws Exception {
        ActivityController<MockTestActivity> controller = startFromMainScreen();
        MockTestActivity mock = controller.get();
        KPPTest test = mock.getTest();
        Subject english = subject("EN");
        // The six questions must come two from each section: question i is checked against section
        // i / 2, which gives sections 0, 0, 1, 1, 2, 2.
        assertEquals(6, test.getQuestions().size());
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            String id = test.getQuestions().get(i).getId();
            ids.add(id);
            assertTrue(english.getQuestionsInSection(i / 2, true).contains(english.getQuestionsMap(true).get(id)));
            assertEquals("Question " + (i + 1), test.getQuestions().get(i).getTitle());
        }
        // Six distinct IDs means no question was drawn twice.
        assertEquals(6, ids.size());
        TextView timeLeft = mock.findViewById(R.id.timeLeftTextView);
        int secondsLeft = seconds(timeLeft.getText().toString());

        Question first = test.getQuestions().get(0);
        // Tapping the correct answer should mark it "selected highlight" in the page's script.
        String javascript = tapAnswer(mock, 0, first.getCorrectAnswer().getId());
        assertTrue(javascript.contains("getElementById(\"" + first.getCorrectAnswer().getId() + "\").className = \"selected highlight\";"));
        // One simulated second is enough for the pager to move to the next page and for the
        // countdown to tick down by exactly one.
        idleFor(1000);
        assertEquals(1, mock.mTestViewPager.getCurrentItem());
        assertEquals(secondsLeft - 1, seconds(timeLeft.getText().toString()));

        shadowOf(mock).clickMenuItem(R.id.action_goto);
        ChooseQuestionActivity chooser = Robolectric.buildActivity(ChooseQuestionActivity.class,
                shadowOf(mock).getNextStartedActivityForResult().intent).setup().get();
        layout(chooser);
        RecyclerView rows = chooser.findViewById(R.id.chooseQuestionRecyclerView);
        // Row 0 is the answered question and row 1 is still open; the right-hand image tells them
        // apart by whether it is the blue tick.
        ImageView answered = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chooseQuestionViewHolderRightImage);
        ImageView open = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chooseQuestionViewHolderRightImage);
        assertEquals(R.drawable.ic_blue_tick, shadowOf(answered.getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.ic_blue_tick, shadowOf(open.getDrawable()).getCreatedFromResId());

        // Pausing and stopping is what writes the running test to Realm; the values are read back
        // before resuming.
        controller.pause().stop();
        try (Realm realm = Realm.getDefaultInstance()) {
            KPPTest saved = RealmUtil.getKPPTestWithID(realm, test.getId());
            assertEquals(first.getCorrectAnswer(), saved.getQuestions().get(0).getSelectedAnswer());
            // The time used is the 10-minute limit minus what the clock showed, plus the one
            // second idled. If the clock had read 600, the stored value would be 1.
            assertEquals(600 - secondsLeft + 1, saved.getTimeUsedInSeconds());
            // A test saved while still running must not be marked finished.
            assertFalse(realm.where(RealmTest.class).findFirst().isFinished());
        }
        controller.start().resume();
        // Thirty more seconds pass here, which is why the result screen expects 600 - secondsLeft
        // + 31.
        idleFor(30000);

        shadowOf(mock).clickMenuItem(R.id.action_finish_test);
        assertTrue(mock.isFinishing());
        Intent resultIntent = shadowOf(mock).getNextStartedActivity();
        TestResultActivity result = TestResultActivityTest.open(resultIntent);
        // Only the first question was answered, and answered correctly, so the score is 1 of 6,
        // zero-padded.
        assertEquals("01/06", text(result.getWindow().getDecorView(), R.id.scoreTextView));
        assertEquals(Util.secondsToFormattedTimeString(600 - secondsLeft + 31), text(result.getWindow().getDecorView(), R.id.timeUsedTextView));
        assertEquals(0, result.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        RecyclerView list = result.findViewById(R.id.questionsRecyclerView);
        assertEquals(6, list.getAdapter().getItemCount());
        // The sixth row of the result list carries the house-ad title, not a question.
        assertEquals("Like KPP Test?", text(list.findViewHolderForAdapterPosition(5).itemView, R.id.recyclerItemTitle));

        ShadowLog.clear();
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        // The log is cleared first, so the click's analytics event is the first entry under the
        // FirebaseAnalytics tag.
        assertEquals("clicked_house_ad {}", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        assertEquals("com.android.vending", shadowOf(result).getNextStartedActivity().getPackage());

        shadowOf(result).clickMenuItem(R.id.action_result_activity_done);
        Intent root = shadowOf(result).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), root.getComponent().getClassName());
        // Done must return to MainActivity with CLEAR_TOP, so the screens between are dropped from
        // the stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertTrue(realm.where(RealmTest.class).equalTo("testID", test.getId()).findFirst().isFinished());
        }
    }

    @Test
    public void runningOutOfTimeFinishesTheTest() {
        MockTestActivity mock = startFromMainScreen().get();
        // Running the whole 600-second limit must end the test with no user action.
        idleFor(600 * 1000);

        assertTrue(mock.isFinishing());
        Intent resultIntent = shadowOf(mock).getNextStartedActivity();
        assertEquals(TestResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        // The result screen is told to go back to the root activity, not to the finished test
        // screen.
        assertTrue(resultIntent.getBooleanExtra(KPPBaseActivity.KPPFLAG_BACK_TO_ROOT_ACTIVITY, false));
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmTest stored = realm.where(RealmTest.class).findFirst();
            assertTrue(stored.isFinished());
            // The stored time is capped at the full limit of 600 seconds.
            assertEquals(600, stored.getTimeUsedInSeconds());
        }
    }

    @Test
    public void retakeStartsTheSameQuestionsClearedUnderANewID() {
        // The finished test "done" has six questions, four of them answered correctly.
        KPPTest done = TestSupport.saveFinishedTest("EN", "done", 6, 4, new Date());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestResultActivity.class)
                .putExtra(TestResultActivity.EXTRA_TEST_ID, "done")
                .putExtra(TestResultActivity.IEXTRA_SHOW_RETAKE_BUTTON, true);
        TestResultActivity result = TestResultActivityTest.open(intent);
        ShadowLog.clear();
        // Ads are restarted after the result screen opens, so the count below sees only the event
        // caused by the retake click.
        TestSupport.restartAds();

        shadowOf(result).clickMenuItem(R.id.action_result_retake_test);
        // Retaking shows exactly one ad before the new test opens.
        assertEquals(1, TestSupport.adEvents("shown"));
        Intent retake = shadowOf(result).getNextStartedActivity();
        assertEquals(MockTestActivity.class.getName(), retake.getComponent().getClassName());
        String newID = retake.getStringExtra(MockTestActivity.EXTRA_TEST_ID);
        // The retake must get its own ID so the finished test stays as it was.
        assertNotEquals("done", newID);
        try (Realm realm = Realm.getDefaultInstance()) {
            KPPTest again = RealmUtil.getKPPTestWithID(realm, newID);
            assertFalse(realm.where(RealmTest.class).equalTo("testID", newID).findFirst().isFinished());
            for (int i = 0; i < 6; i++) {
                // The retake keeps the same questions in the same order, but with every selection
                // cleared.
                assertEquals(done.getQuestions().get(i).getId(), again.getQuestions().get(i).getId());
                assertNull(again.getQuestions().get(i).getSelectedAnswer());
            }
        }
    }
}
