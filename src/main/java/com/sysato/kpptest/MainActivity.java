/*
 * Root screen that resolves the current subject and routes to every other screen. On create, a
 * background task waits for SubjectManager's loading latch and then shows the stored subject's
 * title, or opens the subject chooser when none resolves; a successful chooser result shows the
 * subject again. The mock test button builds a test from the subject's per-section distribution,
 * deletes unfinished tests from Realm, saves the new one and opens MockTestActivity by its id. The
 * revision and mock test actions fall back to the chooser when there is no subject.
 */
package com.sysato.kpptest;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The launcher and root screen: shows the current subject and leads to every other screen.
 */
public class MainActivity extends KPPBaseActivity {
    private static final String TAG = "MainActivity";

    /**
     * Matched in onActivityResult so only the chooser's result refreshes the title.
     */
    private static final int CHOOSE_SUBJECT_REQUEST_CODE = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The task holds only a weak reference, so a destroyed activity is not kept alive while
        // SubjectManager loads.
        new WaitForSubjectFinishedLoadingTask(this).execute();
    }

    @Override
    protected void didSetContentView() {
        super.didSetContentView();
        // The root screen has nowhere to go back to.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only on create, so returning from any screen can bring up
        // the survey prompt.
        if (Util.shouldPromptForUserExperienceSurvey(this)) {
            Util.promptForUserExperienceSurvey(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the screen as it was; the title is refreshed only on
        // RESULT_OK.
        if (requestCode == CHOOSE_SUBJECT_REQUEST_CODE && resultCode == RESULT_OK) {
            showCurrentSubject();
        }
    }

    /**
     * Null until SubjectManager has loaded, and while no subject is stored.
     */
    @Nullable
    private Subject getCurrentSubject() {
        // Avoids asking SubjectManager for a subject before it is ready; callers treat null the
        // same as no stored subject.
        if (!SubjectManager.getInstance().isReady()) {
            return null;
        }
        return SubjectManager.getInstance().getSubjectWithID(KPPSharedPref.getCurrentSubjectPref(this));
    }

    private void showCurrentSubject() {
        Subject subject = getCurrentSubject();
        // With no subject the chooser opens instead, and its OK result leads back here.
        if (subject == null) {
            chooseSubject();
            return;
        }
        TextView subjectTitleTextView = findViewById(R.id.subjectTitleTextView);
        subjectTitleTextView.setText(subject.getTitle());
    }

    private void chooseSubject() {
        Intent intent = new Intent();
        intent.setClass(this, ChooseSubjectActivity.class);
        startActivityForResult(intent, CHOOSE_SUBJECT_REQUEST_CODE);
    }

    //region Click handlers (bound in activity_main)

    public void subjectTitleClicked(View view) {
        chooseSubject();
    }

    public void revisionButtonClicked(View view) {
        if (getCurrentSubject() == null) {
            chooseSubject();
            return;
        }
        startActivity(new Intent(this, RevisionActivity.class));
    }

    /**
     * Builds a new test from the subject's distribution: for each section index i, that many
     * different active questions of section i, picked at random.
     */
    public void mockTestButtonClicked(View view) {
        Subject subject = getCurrentSubject();
        if (subject == null) {
            chooseSubject();
            return;
        }

        // Example: distribution [3, 2] picks 3 questions from section 0, then 2 from section 1,
        // giving 5 questions in section order.
        ArrayList<Question> questions = new ArrayList<>();
        ArrayList<Integer> distribution = subject.getTestQuestionsDistribution();
        for (int sectionIndex = 0; sectionIndex < distribution.size(); sectionIndex++) {
            // A fresh list per section; each pick is removed from it, so no question repeats
            // within a section.
            ArrayList<ReadOnlyQuestion> sectionQuestions = subject.getQuestionsInSection(sectionIndex, true);
            // Stops early when a section has fewer active questions than the distribution asks
            // for, so the test can be shorter than the distribution's sum.
            for (int i = 0; i < distribution.get(sectionIndex) && !sectionQuestions.isEmpty(); i++) {
                // Inclusive bounds 0 to size-1; a list of 4 yields an index from 0 to 3 for
                // remove.
                int pick = Util.generatePositiveRandomNumberInPositiveRange(0, sectionQuestions.size() - 1);
                // Each pick is wrapped in a new Question, which carries the selection state for
                // the stored test.
                questions.add(new Question(sectionQuestions.remove(pick)));
            }
        }

        // Fresh random id and zero seconds used.
        KPPTest newTest = new KPPTest(UUID.randomUUID().toString(), subject.getId(), questions, 0);
        try (Realm realm = Realm.getDefaultInstance()) {
            // Unfinished tests are deleted before the new one is saved unfinished, so this call
            // does not delete the test it is about to open.
            RealmUtil.deleteUnfinishedTests(realm);
            RealmUtil.saveTestToRealm(realm, newTest, false, null);
        }

        Intent intent = new Intent();
        intent.setClass(this, MockTestActivity.class);
        // MockTestActivity reloads the test from Realm by this id instead of receiving the
        // questions in the intent.
        intent.putExtra(MockTestActivity.EXTRA_TEST_ID, newTest.getId());
        startActivity(intent);
    }

    public void historyButtonClicked(View view) {
        startActivity(new Intent(this, HistoryActivity.class));
    }

    public void aboutButtonClicked(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    //endregion

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.app_name);
    }

    /**
     * Waits on the SubjectManager latch off the main thread, then shows the current subject.
     */
    private static class WaitForSubjectFinishedLoadingTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MainActivity> activityWeakReference;

        public WaitForSubjectFinishedLoadingTask(MainActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Blocks this background thread until the subject data has loaded; the main thread
                // never waits on the latch.
                SubjectManager.getInstance().getDataLoadingLatch().await();
            } catch (InterruptedException e) {
                // An interrupted wait still reaches onPostExecute; if SubjectManager is not ready
                // then, getCurrentSubject returns null and the chooser opens.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The activity may have been destroyed during the wait; then nothing is shown.
            if (activityWeakReference.get() != null) {
                activityWeakReference.get().showCurrentSubject();
            }
        }
    }
}
