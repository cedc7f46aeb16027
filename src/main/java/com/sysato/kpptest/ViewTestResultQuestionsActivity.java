/*
 * Displays the questions of a finished test in result style, either all of them or only the ones
 * not answered correctly. onCreate starts LoadTestResultsTask when no test is set yet; the task
 * waits for subject data, reads the test from Realm by the ID passed in the intent, builds a new
 * KPPTest from new Question objects, and hands it back with setTest or closes the activity. The
 * fragment callbacks then add outdated and unanswered warnings to each question's header and
 * ignore answer clicks.
 */
package com.sysato.kpptest;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ViewTestResultQuestionsActivity extends KPPTestActivity {
    /**
     * ID given to the rebuilt test that is shown, separate from the ID of the stored test it came
     * from.
     */
    public static final String DEFAULT_TEST_ID = "TEST_RESULT";
    public static final String EXTRA_TEST_ID = "EXTRA_TEST_ID";
    public static final String EXTRA_SHOW_MISTAKES_ONLY = "EXTRA_SHOW_MISTAKES_ONLY";

    @Override
    public void questionFragmentAnswerButtonClicked(QuestionFragment fragment, String answerID) {
        // DO NOTHING
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_test_result_questions);
        // Loading is skipped when a test is already set, so the Realm read does not run again.
        if (getTest() == null) {
            new LoadTestResultsTask(this,
                    getIntent().getStringExtra(EXTRA_TEST_ID),
                    getIntent().getBooleanExtra(EXTRA_SHOW_MISTAKES_ONLY, false)).execute();
        }
    }

    @Override
    public QuestionFragment.QuestionFragmentStyle styleForFragment(QuestionFragment fragment) {
        return QuestionFragment.QuestionFragmentStyle.TestResult;
    }

    @Override
    public String headerForFragment(QuestionFragment fragment) {
        StringBuilder out = new StringBuilder();
        // A null subject suppresses the outdated warning, because there is no question map to
        // check against.
        @Nullable Subject subject = SubjectManager.getInstance().getSubjectWithID(getTest().getSubjectID());
        Question question = questionForFragment(fragment);

        // Check if the question ID can still be found
        if (subject != null && !subject.getQuestionsMap(true).containsKey(question.getId())) {
            out.append("<div style=\"color:#d80f0f;\"><strong>⚠ This question is outdated.</strong></div>\n");
        }

        if (question.getSelectedAnswer() == null) {
            out.append("<div style=\"color:#d80f0f;\"><strong>⚠ This question is not answered.</strong></div>\n");
        }
        out.append(super.headerForFragment(fragment));
        return out.toString();
    }

    @Override
    protected void onPrepareChooseQuestionActivityIntent(Intent intent) {
        super.onPrepareChooseQuestionActivityIntent(intent);
        intent.putExtra(ChooseQuestionActivity.STYLE_KEY,
                ChooseQuestionActivity.ChooseQuestionActivityStyle.SHOW_CORRECTNESS);
    }

    @Override
    protected String getActionBarTitle() {
        // Reads the same extra the loading task filters on, so the title matches the list shown.
        boolean showMistakesOnly = getIntent().getBooleanExtra(EXTRA_SHOW_MISTAKES_ONLY, false);
        return showMistakesOnly ? "Mistakes" : "All Questions";
    }

    /**
     * Static, holding the activity only through a WeakReference, so a running task does not keep a
     * closed activity alive.
     */
    private static class LoadTestResultsTask extends AsyncTask<Void, Void, KPPTest> {
        private String testID;
        private boolean showMistakesOnly;
        private WeakReference<ViewTestResultQuestionsActivity> activityWeakRef;

        public LoadTestResultsTask(ViewTestResultQuestionsActivity activity, String testID, boolean showMistakesOnly) {
            activityWeakRef = new WeakReference<ViewTestResultQuestionsActivity>(activity);
            this.testID = testID;
            this.showMistakesOnly = showMistakesOnly;
        }

        @Override
        protected KPPTest doInBackground(Void... voids) {
            try {
                // Blocks this background thread until subject data has loaded, since the
                // activity's headers look up the subject afterwards.
                SubjectManager.getInstance().getDataLoadingLatch().await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            try (Realm realm = Realm.getDefaultInstance()) {
                KPPTest test = null;
                @Nullable KPPTest kppTest = RealmUtil.getKPPTestWithID(realm, testID);
                if (kppTest != null) {
                    ArrayList<Question> questionList;
                    // In mistakes-only mode, each question whose isAnsweredCorrectly is false gets
                    // a new Question; otherwise the whole list is copied.
                    if (showMistakesOnly) {
                        questionList = new ArrayList<>();
                        for (Question question : kppTest.getQuestions()) {
                            if (!question.isAnsweredCorrectly()) {
                                questionList.add(new Question(question));
                            }
                        }
                    } else {
                        questionList = Util.copyQuestionsArrayList(kppTest.getQuestions());
                    }
                    // The new test keeps the stored test's subject ID but takes the shared display
                    // ID and 0 as its last argument.
                    test = new KPPTest(DEFAULT_TEST_ID, kppTest.getSubjectID(), questionList, 0);
                }
                return test;
            }
        }

        @Override
        protected void onPostExecute(KPPTest test) {
            super.onPostExecute(test);
            // The activity may have been collected or replaced while loading, in which case the
            // result is dropped.
            if (activityWeakRef.get() != null) {
                if (test != null) {
                    activityWeakRef.get().setTest(test);
                } else {
                    // An error has occurred
                    activityWeakRef.get().finish();
                }
            }
        }
    }
}
