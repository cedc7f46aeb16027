/*
 * Runs a timed mock test. The test is loaded in the background by its id once SubjectManager is
 * ready, unless one is already present, and setting it starts the clock. Time counts only while
 * the screen is shown: startCounting records a start instant, stopCounting folds the elapsed time
 * into the test's stored seconds, and a main-thread handler ticks each second to redraw the time
 * left. onStop saves the test unfinished unless it has been finished; finishTest, from the menu or
 * when time runs out, saves it finished with a date and opens the result screen.
 */
package com.sysato.kpptest;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * A timed test loaded from Realm by EXTRA_TEST_ID. A tapped answer is selected and the pager moves
 * on. Leaving the screen saves the test unfinished; Finish, or the time running out, saves it
 * finished and opens its result.
 */
public class MockTestActivity extends KPPTestActivity {
    private static final String TAG = "MockTestActivity";

    public static final String EXTRA_TEST_ID = "EXTRA_TEST_ID";

    /**
     * One tick per second refreshes the display; the time left itself is computed from the clock,
     * not from the number of ticks.
     */
    private static final long TIMER_INTERVAL_MILLIS = 1000;

    /**
     * Main-looper handler so updateTimeLeft can touch views; its callbacks are removed in
     * stopCounting.
     */
    private final Handler mTimerHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            updateTimeLeft();
        }
    };
    /**
     * SystemClock.elapsedRealtimeNanos() when the screen was last shown, or 0 while it is not
     * counting. The time counted so far is kept in the test itself.
     */
    private long mShownSinceNanos = 0;
    /**
     * Set once the test is saved finished; it blocks further counting, the unfinished save in
     * onStop and a second finish from the menu.
     */
    private boolean mFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mock_test);

        // Skips the load when getTest already returns a test.
        if (getTest() == null) {
            new LoadMockTestTask(this, getIntent().getStringExtra(EXTRA_TEST_ID)).execute();
        }
    }

    @Override
    protected void setTest(@NonNull KPPTest test) {
        super.setTest(test);
        // Covers a test that arrives after onResume, when startCounting returned early for lack of
        // a test.
        startCounting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling startCounting from both setTest and onResume does no harm, because a non-zero
        // start instant makes the second call return early.
        startCounting();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCounting();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onPause has already folded the elapsed time into the test, so this save keeps both the
        // time used and the selections so far.
        if (getTest() != null && !mFinished) {
            try (Realm realm = Realm.getDefaultInstance()) {
                RealmUtil.saveTestToRealm(realm, getTest(), false, null);
            }
        }
    }

    //region Timer

    private void startCounting() {
        // Returns when there is no test yet, the test is finished, or counting is already under
        // way, so the start instant is never reset and no time is lost.
        if (getTest() == null || mFinished || mShownSinceNanos != 0) {
            return;
        }
        // elapsedRealtime keeps running through deep sleep and is unaffected by changes to the
        // wall clock.
        mShownSinceNanos = SystemClock.elapsedRealtimeNanos();
        // Draws the time left at once and schedules the first tick.
        updateTimeLeft();
    }

    /**
     * Adds the time shown since startCounting to the test's time used.
     */
    private void stopCounting() {
        // Removing the tick first keeps updateTimeLeft from running while paused.
        mTimerHandler.removeCallbacks(mTimerTask);
        if (getTest() == null || mShownSinceNanos == 0) {
            return;
        }
        // Rounded to whole seconds; for example, 120 stored plus 45.6 shown gives 166. Each pause
        // rounds again, so up to half a second can be gained or lost per pause.
        getTest().setTimeUsedInSeconds(Math.round(getTimeUsedInSeconds()));
        // Zero marks that nothing is being counted, so getTimeUsedInSeconds adds no live span.
        mShownSinceNanos = 0;
    }

    private double getTimeUsedInSeconds() {
        // Stored seconds plus, while counting, the live span since the start instant; 100 stored
        // and 30.5 seconds shown gives 130.5.
        double timeUsed = getTest().getTimeUsedInSeconds();
        if (mShownSinceNanos != 0) {
            timeUsed += Util.nanoSecondsToSeconds(SystemClock.elapsedRealtimeNanos() - mShownSinceNanos);
        }
        return timeUsed;
    }

    private void updateTimeLeft() {
        // The duration is read from the subject on every tick, so the test's subject id must still
        // resolve.
        Subject subject = SubjectManager.getInstance().getSubjectWithID(getTest().getSubjectID());
        double timeLeft = subject.getTestDuration() - getTimeUsedInSeconds();
        // Example: a duration of 3600 with 3600.2 used leaves a negative time left and finishes
        // the test without scheduling another tick.
        if (timeLeft <= 0) {
            finishTest();
            return;
        }
        TextView timeLeftTextView = findViewById(R.id.timeLeftTextView);
        timeLeftTextView.setText(Util.secondsToFormattedTimeString(timeLeft));
        // Rescheduled only on the path that did not finish, so the loop ends with the test.
        mTimerHandler.postDelayed(mTimerTask, TIMER_INTERVAL_MILLIS);
    }

    //endregion

    private void finishTest() {
        // Folds the last elapsed time into the test before the finished save.
        stopCounting();
        // Set before leaving, so onStop, which runs after finish(), does not save the test again
        // as unfinished.
        mFinished = true;
        try (Realm realm = Realm.getDefaultInstance()) {
            // Saved finished and stamped with the current time.
            RealmUtil.saveTestToRealm(realm, getTest(), true, new Date());
        }

        Intent intent = new Intent();
        intent.setClass(this, TestResultActivity.class);
        intent.putExtra(TestResultActivity.EXTRA_TEST_ID, getTest().getId());
        intent.putExtra(TestResultActivity.IEXTRA_SHOW_DONE_BUTTON, true);
        intent.putExtra(TestResultActivity.IEXTRA_SHOW_AD_ON_FINISH, true);
        intent.putExtra(TestResultActivity.IEXTRA_SHOW_HOUSEAD_LAST_ROW, true);
        intent.putExtra(KPPBaseActivity.KPPFLAG_BACK_TO_ROOT_ACTIVITY, true);
        intent.putExtra(KPPBaseActivity.KPPFLAG_HIDE_BACK_ARROW, true);
        startActivity(intent);
        // Finishing this screen means navigating back cannot return to the completed test.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mock_test_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_finish_test) {
            // Ignores the item before the test loads or once it is finished; the item is consumed
            // either way.
            if (getTest() != null && !mFinished) {
                finishTest();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareChooseQuestionActivityIntent(@NonNull Intent intent) {
        super.onPrepareChooseQuestionActivityIntent(intent);
        // Test screens add the SHOW_ANSWER_SELECTED style on top of the extras the base class puts
        // in.
        intent.putExtra(ChooseQuestionActivity.STYLE_KEY,
                ChooseQuestionActivity.ChooseQuestionActivityStyle.SHOW_ANSWER_SELECTED);
    }

    @Override
    public QuestionFragment.QuestionFragmentStyle styleForFragment(QuestionFragment fragment) {
        return QuestionFragment.QuestionFragmentStyle.Test;
    }

    @Override
    public void questionFragmentAnswerButtonClicked(QuestionFragment fragment, String answerID) {
        super.questionFragmentAnswerButtonClicked(fragment, answerID);
        // After the base class handles the tapped answer, the pager moves on to the next question.
        fakeDragToNextQuestion();
    }

    @Override
    protected String getActionBarTitle() {
        return "Mock Test";
    }

    /**
     * Loads the stored test once SubjectManager has its data; the activity finishes when there is
     * none.
     */
    private static class LoadMockTestTask extends AsyncTask<Void, Void, KPPTest> {
        private WeakReference<MockTestActivity> activityWeakRef;
        private String testID;

        public LoadMockTestTask(MockTestActivity activity, String testID) {
            this.activityWeakRef = new WeakReference<>(activity);
            this.testID = testID;
        }

        @Override
        protected KPPTest doInBackground(Void... voids) {
            try {
                // Waits for the subjects to load, because updateTimeLeft needs the test's subject
                // for the duration.
                SubjectManager.getInstance().getDataLoadingLatch().await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted wait returns null, and onPostExecute then finishes the activity.
                return null;
            }
            try (Realm realm = Realm.getDefaultInstance()) {
                // Null when no stored test has this id, which also ends the activity.
                return RealmUtil.getKPPTestWithID(realm, testID);
            }
        }

        @Override
        protected void onPostExecute(KPPTest test) {
            super.onPostExecute(test);
            // If the activity was destroyed during loading, the result is dropped.
            if (activityWeakRef.get() == null) return;

            if (test != null) {
                activityWeakRef.get().setTest(test);
            } else {
                activityWeakRef.get().finish();
            }
        }
    }
}
