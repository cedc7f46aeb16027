/*
 * Shows the outcome of a saved test chosen by its ID extra: a pass or fail line, the score, the
 * time used and a list of its questions. LoadHistoryTestTask waits for SubjectManager's latch,
 * reads the test from Realm and hands it to testDidLoad. testDidLoad stores the test and its wrong
 * answers in the ViewModel, so a recreated activity reuses them instead of loading again. The
 * recycler delegate methods all choose the same list, mistakes or every question, from
 * mShowMistakesOnly, and may add one house ad row after it. Intent flags decide which menu items
 * show and whether an ad follows leaving by back; retake saves a fresh test and opens it.
 */
package com.sysato.kpptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class TestResultActivity extends QuestionsRecyclerViewActivity implements View.OnClickListener {
    private static final String TAG = "TestResultActivity";

    /**
     * Keys for extras on the starting Intent; the IEXTRA ones are read from the Intent on each use
     * rather than copied into fields, and each defaults to false when absent.
     */
    public static final String EXTRA_TEST_ID = "EXTRA_TEST_ID";
    public static final String EXTRA_START_SHOW_MISTAKES_ONLY = "EXTRA_START_SHOW_MISTAKES_ONLY";
    public static final String IEXTRA_SHOW_DONE_BUTTON = "IEXTRA_SHOW_DONE_BUTTON";
    public static final String IEXTRA_SHOW_RETAKE_BUTTON = "IEXTRA_SHOW_RETAKE_BUTTON";
    public static final String IEXTRA_SHOW_AD_ON_FINISH = "IEXTRA_SHOW_AD_ON_FINISH";
    public static final String IEXTRA_SHOW_HOUSEAD_LAST_ROW = "IEXTRA_SHOW_HOUSEAD_LAST_ROW";

    /**
     * Firebase Remote Config keys for the house ad row's title, subtitle and link, with defaults
     * loaded from R.xml.remote_config_defaults.
     */
    private static final String RECYCLER_HOUSEAD_TITLE_KEY = "test_result_ad_title";
    private static final String RECYCLER_HOUSEAD_SUBTITLE_KEY = "test_result_ad_subtitle";
    private static final String RECYCLER_HOUSEAD_URL_KEY = "test_result_ad_url";
    private static final String SHOW_MISTAKES_ONLY_STATE_KEY = "SHOW_MISTAKES_ONLY_STATE_KEY";

    private TestResultViewModel resultViewModel;

    /**
     * Chooses which list the recycler shows; restored from saved state or the start extra, and
     * changed by the switch.
     */
    private boolean mShowMistakesOnly = true;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);

        // Saved state wins over the extra, so the switch keeps the user's choice across recreation
        // instead of going back to the starting value.
        if (savedInstanceState != null) {
            mShowMistakesOnly = savedInstanceState.getBoolean(SHOW_MISTAKES_ONLY_STATE_KEY);
        }
        else {
            mShowMistakesOnly = getIntent().getBooleanExtra(EXTRA_START_SHOW_MISTAKES_ONLY, true);
        }
        Switch showMistakesOnlySwitch = findViewById(R.id.showMistakesOnlySwitch);
        showMistakesOnlySwitch.setChecked(mShowMistakesOnly);
        showMistakesOnlySwitch.setOnClickListener(this);

        // The ViewModel outlives configuration changes, so after rotation the test is already set
        // and only the UI is filled again.
        resultViewModel = ViewModelProviders.of(this).get(TestResultViewModel.class);

        if (resultViewModel.getTest() == null) {
            // The ID extra is passed on unchecked; if no test comes back, the task finishes the
            // activity.
            new LoadHistoryTestTask(this, getIntent().getStringExtra(EXTRA_TEST_ID)).execute();
        }
        else {
            populateUIWithTestData();
        }

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SHOW_MISTAKES_ONLY_STATE_KEY, mShowMistakesOnly);
        super.onSaveInstanceState(outState);
    }


    /**
     * Runs once per loaded test; the mistake list is built here and kept, so the switch swaps
     * lists without rescanning. For example, 20 questions with 7 correct give 13 mistakes.
     */
    private void testDidLoad(KPPTest test) {
        resultViewModel.setTest(test);

        ArrayList<Question> mistakeQuestions = new ArrayList<>();
        for (Question question: resultViewModel.getTest().getQuestions()) {
            if (!question.isAnsweredCorrectly()) mistakeQuestions.add(question);
        }
        resultViewModel.setMistakeQuestions(mistakeQuestions);

        populateUIWithTestData();
    }

    private void populateUIWithTestData() {
        // Returns early until testDidLoad has set both values.
        if (this.resultViewModel.getTest() == null || this.resultViewModel.getMistakeQuestions() == null) return;

        KPPTest test = resultViewModel.getTest();
        // The subject supplies the passing percentage; the load task waited on SubjectManager's
        // latch first, so the subject list is stored by now.
        Subject subject = SubjectManager.getInstance().getSubjectWithID(test.getSubjectID());

        // Without the test's subject there is nothing to show, so skip this step
        if (subject == null) return;

        TextView passTextView = findViewById(R.id.passTextView);
        passTextView.setText(test.getResultDescription(this, subject.getPassingPercentage()));
        // The same percentage drives both the text and its colour, so they agree on pass or fail.
        passTextView.setTextColor(test.isPassed(subject.getPassingPercentage()) ? this.getResources().getColor(R.color.colorPassText) : this.getResources().getColor(R.color.colorFailText));

        TextView scoreTextView = findViewById(R.id.scoreTextView);
        // Zero-padded to two digits with Locale.US: 7 correct out of 20 shows "07/20", while
        // counts of 100 or more print in full.
        scoreTextView.setText(String.format(Locale.US, "%02d/%02d", test.getQuestionsAnsweredCorrectlyCount(), test.getQuestions().size()));

        TextView timeUsedTextView = findViewById(R.id.timeUsedTextView);
        timeUsedTextView.setText(Util.secondsToFormattedTimeString(test.getTimeUsedInSeconds()));

        // Redraws the list now that the item count can be above zero.
        this.mQuestionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void questionRecyclerViewDelegateSetupViewHolder(QuestionsRecyclerViewAdapter adapter, QuestionsRecyclerViewAdapter.QuestionViewHolder holder, int position) {
        if (this.resultViewModel.getTest() == null || this.resultViewModel.getMistakeQuestions() == null) return;

        ArrayList<Question> questions = null;
        if (mShowMistakesOnly) {
            questions = this.resultViewModel.getMistakeQuestions();
        }
        else {
            questions = this.resultViewModel.getTest().getQuestions();
        }

        if (questions == null) return;

        // A house ad row may follow the last question
        boolean isAddHouseAdEnabled = getIntent().getBooleanExtra(IEXTRA_SHOW_HOUSEAD_LAST_ROW, false);

        // With 3 mistakes and the ad enabled, positions 0 to 2 are questions and position 3 is the
        // ad row.
        if (position < questions.size()) {
            Question question = questions.get(position);

            holder.mQuestionTitleTextView.setText(question.getTitle());
            holder.mQuestionSubtitleTextView.setText(Util.stripHtml(question.getContent()));
            holder.mRightImageView.setImageResource(question.isAnsweredCorrectly() ? R.drawable.ic_green_tick : R.drawable.ic_red_cross);
        }
        else if (isAddHouseAdEnabled && position == questions.size()) {
            holder.mQuestionTitleTextView.setText(this.mFirebaseRemoteConfig.getString(RECYCLER_HOUSEAD_TITLE_KEY));
            holder.mQuestionSubtitleTextView.setText(this.mFirebaseRemoteConfig.getString(RECYCLER_HOUSEAD_SUBTITLE_KEY));
            // Only the ad row sets the left image; question rows leave it as the holder has it.
            holder.mLeftImageView.setImageResource(R.drawable.ic_favorite_black_24dp);
        }
    }

    @Override
    public int questionRecyclerViewDelegateItemCount(QuestionsRecyclerViewAdapter adapter) {
        if (this.resultViewModel.getTest() == null || this.resultViewModel.getMistakeQuestions() == null) return 0;
        ArrayList<Question> questions = null;
        if (mShowMistakesOnly) {
            questions = this.resultViewModel.getMistakeQuestions();
        }
        else {
            questions = this.resultViewModel.getTest().getQuestions();
        }
        if (questions == null) return 0;

        // One extra row for the house ad if it is enabled
        boolean isAddHouseAdEnabled = getIntent().getBooleanExtra(IEXTRA_SHOW_HOUSEAD_LAST_ROW, false);
        int houseAdCount = 0;
        if (isAddHouseAdEnabled) houseAdCount = 1;

        return questions.size() + houseAdCount;
    }

    @Override
    public void questionRecyclerViewDelegateViewHolderClicked(QuestionsRecyclerViewAdapter.QuestionViewHolder viewHolder) {
        if (this.resultViewModel.getTest()== null || this.resultViewModel.getMistakeQuestions() == null) return;
        ArrayList<Question> questions = null;
        if (mShowMistakesOnly) {
            questions = this.resultViewModel.getMistakeQuestions();
        }
        else {
            questions = this.resultViewModel.getTest().getQuestions();
        }

        if (questions == null) return;

        // A house ad row may follow the last question
        boolean isAddHouseAdEnabled = getIntent().getBooleanExtra(IEXTRA_SHOW_HOUSEAD_LAST_ROW, false);
        int position = viewHolder.getAdapterPosition();

        if (position < questions.size()) {
            Intent intent = new Intent();
            intent.setClass(this, ViewTestResultQuestionsActivity.class);
            intent.putExtra(ViewTestResultQuestionsActivity.EXTRA_TEST_ID, this.resultViewModel.getTest().getId());
            intent.putExtra(ViewTestResultQuestionsActivity.EXTRA_SHOW_MISTAKES_ONLY, mShowMistakesOnly);
            // The position indexes the list being shown, and EXTRA_SHOW_MISTAKES_ONLY tells the
            // next screen which list that is, so it opens on the same question.
            intent.putExtra(KPPTestActivity.INT_INITIAL_POSITION_KEY, position);
            startActivity(intent);
        }
        else if (isAddHouseAdEnabled && position == questions.size()) {
            // The click is logged before the link opens.
            Util.firebaseLogClickedHouseAd(this);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(this.mFirebaseRemoteConfig.getString(RECYCLER_HOUSEAD_URL_KEY)));
            // Limits the view intent to the package named here instead of letting the system
            // choose a handler.
            intent.setPackage("com.android.vending");
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.test_result_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Done and review share the done flag, and retake has its own; when an extra is missing,
        // its items are hidden.
        if (!getIntent().getBooleanExtra(IEXTRA_SHOW_DONE_BUTTON, false)) {
            menu.findItem(R.id.action_result_activity_done).setVisible(false);
            menu.findItem(R.id.action_review).setVisible(false);
        }

        if (!getIntent().getBooleanExtra(IEXTRA_SHOW_RETAKE_BUTTON, false)) {
            menu.findItem(R.id.action_result_retake_test).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until the test loads, every item, including any the superclass would handle, is consumed
        // and ignored.
        if (this.resultViewModel.getTest() == null || this.resultViewModel.getMistakeQuestions() == null) return true;

        switch (item.getItemId()) {
            case R.id.action_result_activity_done:
                onSupportNavigateUp();
                break;

            case R.id.action_result_retake_test:
                Intent intent = new Intent();
                intent.setClass(this, MockTestActivity.class);

                // Works on copies, so clearing answers with selectAnswer(null) leaves the shown
                // result untouched.
                ArrayList<Question> questions = Util.copyQuestionsArrayList(this.resultViewModel.getTest().getQuestions());
                for (Question question: questions) {
                    question.selectAnswer(null);
                }

                // A new random ID keeps the retake a separate record from the result being viewed.
                KPPTest newTest = new KPPTest(UUID.randomUUID().toString(), this.resultViewModel.getTest().getSubjectID(), questions, 0);

                try (Realm realm = Realm.getDefaultInstance()) {
                    // Remove any unfinished tests before saving the new one
                    RealmUtil.deleteUnfinishedTests(realm);
                    RealmUtil.saveTestToRealm(realm, newTest, false, null);
                }
                // Only the ID is passed; the test reaches MockTestActivity through the Realm save
                // above, made before that instance was closed.
                intent.putExtra(MockTestActivity.EXTRA_TEST_ID, newTest.getId());
                startActivity(intent);
                AdmobManager.getInstance().showAd();
                break;

            case R.id.action_review:
                Util.reviewApp(this);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super runs first and leaves the screen; the ad check comes after.
        super.onBackPressed();
        // An ad is shown only when the ad-on-finish extra is set, and not when going back to the
        // root activity with the survey prompt due.
        if (getIntent().getBooleanExtra(IEXTRA_SHOW_AD_ON_FINISH, false)) {
            if (getIntent().getBooleanExtra(KPPFLAG_BACK_TO_ROOT_ACTIVITY, false) &&
                Util.shouldPromptForUserExperienceSurvey(this)) {
                // don't interrupt the user experience survey
            }
            else {
                AdmobManager.getInstance().showAd();
            }
        }
    }

    // Click Listener for the switch
    @Override
    public void onClick(final View view) {
        // Taps on the switch before the test loads only set the flag, which the list reads once
        // the test is loaded.
        if (this.resultViewModel.getTest() == null || this.resultViewModel.getMistakeQuestions() == null) {
            mShowMistakesOnly = ((Switch) view).isChecked();
            return;
        }
        if (view.getId() == R.id.showMistakesOnlySwitch) {
            // Scrolling stops and touches are blocked so the list cannot be used while it fades
            // and its data changes.
            mQuestionsRecyclerView.stopScroll();
            setIgnoreTouchEvent(true);

            AnimatorSet animatorSet = new AnimatorSet();

            ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(mQuestionsRecyclerView, View.ALPHA, 1f, 0f);
            fadeOutAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Runs once the list is fully transparent: scroll to the top, read the switch
                    // and reload, so the swap happens unseen.
                    mQuestionsLayoutManager.scrollToPositionWithOffset(0, 0);
                    mShowMistakesOnly = ((Switch)view).isChecked();
                    mQuestionsAdapter.notifyDataSetChanged();
                }
            });

            ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(mQuestionsRecyclerView, View.ALPHA, 0f, 1f);
            fadeInAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Touches come back only when the fade-in ends.
                    setIgnoreTouchEvent(false);
                }
            });


            // setDuration on the set applies to each child, so the fade-out and fade-in take 300
            // ms each, 600 ms in all.
            animatorSet.setDuration(300);
            animatorSet.play(fadeOutAnim).before(fadeInAnim);
            animatorSet.start();
        }
    }

    @Override
    protected String getActionBarTitle() {
        return "Result";
    }

    /**
     * Loads one saved test by ID off the main thread, holding the activity weakly so a pending
     * task does not keep it alive.
     */
    private static class LoadHistoryTestTask extends AsyncTask<Void, Void, KPPTest> {

        private WeakReference<TestResultActivity> activityWeakRef;
        private String testID;

        public LoadHistoryTestTask(TestResultActivity activity, String testID) {
            this.activityWeakRef = new WeakReference<>(activity);
            this.testID = testID;
        }

        @Override
        protected KPPTest doInBackground(Void... voids) {
            // Blocks this background thread until SubjectManager has stored its subjects, since
            // populateUIWithTestData needs the test's subject.
            try {
                SubjectManager.getInstance().getDataLoadingLatch().await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt gives null, which makes onPostExecute finish the activity.
                return null;
            }

            try (Realm realm = Realm.getDefaultInstance()) {
                return RealmUtil.getKPPTestWithID(realm, testID);
            }
        }

        @Override
        protected void onPostExecute(KPPTest test) {
            super.onPostExecute(test);
            // Does nothing if the activity has already been collected.
            if (this.activityWeakRef.get() == null) return;

            if (test != null) {
                this.activityWeakRef.get().testDidLoad(test);
            }
            else {
                // The test could not be loaded
                this.activityWeakRef.get().finish();
            }
        }
    }

    /**
     * Holds the loaded test and its mistake list; both stay null until testDidLoad sets them,
     * which is what every null check in the activity tests.
     */
    public static class TestResultViewModel extends ViewModel {
        private KPPTest test;
        private ArrayList<Question> mistakeQuestions;

        public TestResultViewModel() {
        }

        public KPPTest getTest() {
            return test;
        }

        public void setTest(KPPTest test) {
            this.test = test;
        }

        public ArrayList<Question> getMistakeQuestions() {
            return mistakeQuestions;
        }

        public void setMistakeQuestions(ArrayList<Question> mistakeQuestions) {
            this.mistakeQuestions = mistakeQuestions;
        }
    }
}
