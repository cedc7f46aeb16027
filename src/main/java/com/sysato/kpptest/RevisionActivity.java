/*
 * Shows a subject's questions as a revision test in the pager inherited from KPPTestActivity, with
 * a menu toggle that shows or hides the answers. A fresh activity with no test yet starts
 * LoadRevisionTestTask, which waits for SubjectManager's loading latch, turns the subject's active
 * questions into numbered Question objects and passes the test to setTest. setTest then moves the
 * pager to the question last saved for that subject, and onStop saves the current question's ID
 * and the show-answer flag. A count of page selections triggers AdmobManager once 25 have passed
 * and paging has settled.
 */
package com.sysato.kpptest;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RevisionActivity extends KPPTestActivity {

    private static final String TAG = RevisionActivity.class.getSimpleName();

    /**
     * Bundle key for mShowAnswer, the flag that picks the fragment style and the menu item's title
     * and icon.
     */
    private static final String SHOW_ANSWER_KEY = "SHOW_ANSWER_KEY";
    private boolean mShowAnswer;

    private static final String PAGE_SELECTED_COUNTER_KEY = "PAGE_SELECTED_COUNTER_KEY";
    /**
     * Number of page selections after which an ad is requested; mPageSelectedCounter counts
     * selections since the last ad that showAd reported as shown.
     */
    private static final int AD_INTERVAL = 25;
    private int mPageSelectedCounter;

    private static final String STATE_DID_LOAD_PROGRESS = "STATE_DID_LOAD_PROGRESS";
    /**
     * True once setTest has tried to restore the saved page; kept in the Bundle so a recreated
     * activity does not jump back to the saved question a second time.
     */
    private boolean mDidLoadProgress;


    //<editor-fold desc="Activity lifecycle">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Defaults below apply when nothing was saved: answers shown, no selections counted,
        // progress not yet restored.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revision);

        mShowAnswer = true;
        mPageSelectedCounter = 0;
        mDidLoadProgress = false;

        // A saved Bundle takes precedence over the stored preference, so recreation keeps the
        // toggle as it was; only a fresh start reads the preference.
        if (savedInstanceState != null) {
            // had saved (e.g. on rotation)
            mShowAnswer = savedInstanceState.getBoolean(SHOW_ANSWER_KEY);
            mPageSelectedCounter = savedInstanceState.getInt(PAGE_SELECTED_COUNTER_KEY);
            mDidLoadProgress = savedInstanceState.getBoolean(STATE_DID_LOAD_PROGRESS);
        } else {
            // check if have preference
            mShowAnswer = getShowAnswerPref();
        }

        // Loads only when no test is held yet; the task later calls setTest, or finishes the
        // activity if loading failed.
        if (getTest() == null) {
            new LoadRevisionTestTask(this).execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SHOW_ANSWER_KEY, mShowAnswer);
        outState.putInt(PAGE_SELECTED_COUNTER_KEY, mPageSelectedCounter);
        outState.putBoolean(STATE_DID_LOAD_PROGRESS, mDidLoadProgress);
        super.onSaveInstanceState(outState);
    }

    /**
     * Progress is stored as the current question's ID, not the pager index, and setTest searches
     * for it by ID; the show-answer flag is saved even if no test ever loaded.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (getTest() != null) {
            int currentQuestionIdx = mTestViewPager.getCurrentItem();
            String currentQuestionID = getTest().getQuestions().get(currentQuestionIdx).getId();
            KPPSharedPref.saveRevisionProgress(this, getTest().getSubjectID(), currentQuestionID);
        }
        saveShowAnswerPref();
    }
    //</editor-fold>

    //<editor-fold desc="Preference handling">
    private void saveShowAnswerPref() {
        SharedPreferences prefs = getSharedPreferences(KPPSharedPref.NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KPPSharedPref.REVISION_SHOW_ANSWER_PREF_NAME, mShowAnswer);
        editor.apply();
    }

    /**
     * Yields true when nothing has been stored yet, and also when getSharedPreferences returns
     * null.
     */
    private boolean getShowAnswerPref() {
        boolean showAnswerPref = true; // default is to show answer
        SharedPreferences prefs = getSharedPreferences(KPPSharedPref.NAME, MODE_PRIVATE);
        if (prefs != null) {
            showAnswerPref = prefs.getBoolean(KPPSharedPref.REVISION_SHOW_ANSWER_PREF_NAME, true);
        }

        return showAnswerPref;
    }
    //</editor-fold>

    //<editor-fold desc="Override methods">
    @Override
    protected void setTest(KPPTest test) {
        // Restores at most once: looks up the saved question ID for this subject and scans for it,
        // e.g. a match at index 7 moves the pager to page 7 without animation. A null or unmatched
        // ID leaves idx at -1 and the page unchanged, and the flag is set in both cases.
        super.setTest(test);
        if (!mDidLoadProgress) {

            String currentSavedQuestionId = KPPSharedPref.getRevisionProgress(this, test.getSubjectID());

            // find index
            int idx = -1;
            if (currentSavedQuestionId != null) {
                for (int i = 0; i < test.getQuestions().size(); i++) {
                    if (test.getQuestions().get(i).getId().equals(currentSavedQuestionId)) {
                        idx = i;
                        break;
                    }
                }
            }

            if (idx != -1) {
                mTestViewPager.setCurrentItem(idx, false);
            }

            mDidLoadProgress = true;
        }
    }

    @Override
    public QuestionFragment.QuestionFragmentStyle styleForFragment(QuestionFragment fragment) {
        return mShowAnswer ?
                QuestionFragment.QuestionFragmentStyle.RevisionShowAnswer :
                QuestionFragment.QuestionFragmentStyle.RevisionHideAnswer;

    }

    /**
     * Counts every selected page toward AD_INTERVAL.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        mPageSelectedCounter++;
    }

    /**
     * Asks for an ad only when scrolling is idle, never mid-swipe; the counter resets only if
     * showAd returns true, so after 25 selections each later idle state tries again until an ad
     * shows.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        if (state == ViewPager.SCROLL_STATE_IDLE
                && mPageSelectedCounter >= AD_INTERVAL
                && AdmobManager.getInstance().showAd()) {
            mPageSelectedCounter = 0;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Question answer visibility">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.revision_activity_menu, menu);
        // Sets the toggle's title and icon to match mShowAnswer as soon as the menu is built.
        updateAnswerVisibilityMenuItemTitle(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateAnswerVisibilityMenuItemTitle(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clears selections in questions whose fragments are attached before refreshing them, so
        // the redrawn pages start with nothing selected; invalidateOptionsMenu leads to
        // onPrepareOptionsMenu, which updates the toggle item.
        if (id == R.id.action_toggleAnswerVisibility) {
            mShowAnswer = !mShowAnswer;

            clearAnswerSelectionInAttachedQuestionFragments();
            refreshAttachedQuestionFragments();
            invalidateOptionsMenu();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Title and icon name the action the toggle will take: with answers shown it offers "Hide
     * Answer".
     */
    public void updateAnswerVisibilityMenuItemTitle(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_toggleAnswerVisibility);
        item.setTitle(mShowAnswer ?
                "Hide Answer" :
                "Show Answer");

        item.setIcon(mShowAnswer ?
                R.drawable.ic_hide_answer:
                R.drawable.ic_show_answer);
    }

    /**
     * Keys of mAttachedQuestionFragments are used as indexes into the test's question list.
     */
    public void clearAnswerSelectionInAttachedQuestionFragments() {
        for (Integer idx : mAttachedQuestionFragments.keySet()) {
            getTest().getQuestions().get(idx).selectAnswer(null);
        }
    }

    /**
     * A fragment leaving while its page is not current loses its question's selection, so
     * scrolling back shows it unanswered; the current page keeps its selection.
     */
    @Override
    public void notifyQuestionFragmentDetached(QuestionFragment fragment) {
        if (getTest() != null && mTestViewPager.getCurrentItem() != fragment.getPosition()) {
            getTest().getQuestions().get(fragment.getPosition()).selectAnswer(null);
        }
        super.notifyQuestionFragmentDetached(fragment);
    }

    /**
     * Answer clicks reach the superclass only while answers are hidden; with answers shown they
     * are ignored.
     */
    @Override
    public void questionFragmentAnswerButtonClicked(QuestionFragment fragment, String answerID) {
        if (!mShowAnswer) {
            super.questionFragmentAnswerButtonClicked(fragment, answerID);
        }
    }
    //</editor-fold>

    @Override
    protected String getActionBarTitle() {
        return "Revision";
    }

    /**
     * Holds the activity through a WeakReference so the background task does not keep it
     * reachable; the subject ID is read in the constructor, on the thread that creates the task.
     */
    private static class LoadRevisionTestTask extends AsyncTask<Void, Void, KPPTest> {

        private WeakReference<RevisionActivity> revisionActivityWeakReference;
        private String currentSubjectID;

        public LoadRevisionTestTask(RevisionActivity revisionActivity) {
            revisionActivityWeakReference = new WeakReference<>(revisionActivity);
            currentSubjectID = KPPSharedPref.getCurrentSubjectPref(revisionActivity);
        }

        @Override
        protected KPPTest doInBackground(Void... params) {
            try {
                // Blocks until subject data has loaded; an interruption returns null, which makes
                // onPostExecute finish the activity.
                SubjectManager.getInstance().getDataLoadingLatch().await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }

            Subject subject = SubjectManager.getInstance().getSubjectWithID(currentSubjectID);
            ArrayList<Question> questionList = new ArrayList<>();
            // Only active questions, in the map's insertion order; titles count from 1, e.g.
            // prefix "Question" gives "Question 1", "Question 2" and so on.
            LinkedHashMap<String, ReadOnlyQuestion> questionsMap = subject.getQuestionsMap(true);
            String titlePrefix = subject.getQuestionTitlePrefix();

            int i = 1;
            for (Map.Entry<String, ReadOnlyQuestion> entry : questionsMap.entrySet()) {
                String title = titlePrefix + " " + i++;
                questionList.add(new Question(entry.getValue(), title));
            }

            // Test ID is the literal "REVISION", tied to the subject's ID so progress is saved per
            // subject.
            return new KPPTest("REVISION", subject.getId(), questionList, 0L);
        }

        @Override
        protected void onPostExecute(KPPTest kppTest) {
            super.onPostExecute(kppTest);
            // The result is delivered only while the activity is still reachable; a null test
            // closes the activity instead.
            if (revisionActivityWeakReference != null &&
                    revisionActivityWeakReference.get() != null) {
                if (kppTest != null) {
                    revisionActivityWeakReference.get().setTest(kppTest);
                } else {
                    // cannot load test
                    revisionActivityWeakReference.get().finish();
                }
            }
        }
    }
}
