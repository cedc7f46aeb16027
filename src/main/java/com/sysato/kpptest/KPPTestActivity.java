/*
 * Base screen that pages through a KPPTest's questions in a ViewPager, one QuestionFragment per
 * question. Subclasses supply the fragment style and call setTest once a test is available. The
 * test lives in a ViewModel so it survives activity recreation. Fragments fetch their title and
 * question by position through the delegate callbacks here, and register in a weak-reference map
 * so the activity can reload or refresh them. A menu item opens ChooseQuestionActivity and jumps
 * to the returned position, deferring the jump if no test is loaded yet. An "n/total" indicator
 * fades in while swiping or after a jump, then fades out 1.5 s later.
 */
package com.sysato.kpptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class KPPTestActivity extends KPPBaseActivity implements QuestionFragment.QuestionFragmentDelegate, ViewPager.OnPageChangeListener {
    /**
     * Means no chosen position is waiting; Integer.MIN_VALUE cannot be a page index.
     */
    private static final int QUESTION_POSITION_NONE = Integer.MIN_VALUE;

    protected ViewPager mTestViewPager;
    protected TestPagerAdapter mTestPagerAdapter;
    /**
     * Keyed by page position; the weak references keep this map from holding fragments alive after
     * the adapter drops them.
     */
    protected HashMap<Integer, WeakReference<QuestionFragment>> mAttachedQuestionFragments = new HashMap<>();
    /**
     * Holds a position returned by ChooseQuestionActivity while no test is loaded; setTest applies
     * it and then clears it.
     */
    private int mChosenQuestionPosition = QUESTION_POSITION_NONE;

    public static final String INT_INITIAL_POSITION_KEY = "INT_INITIAL_POSITION_KEY";
    /**
     * Saved in the instance state so the intent's initial position is applied only the first time
     * a test is set. Applying it again after recreation would move the user off the page they had
     * reached.
     */
    private boolean didSetInitialPosition = false;
    private static final String DID_SET_INITIAL_POSITION_STATE_KEY = "DID_SET_INITIAL_POSITION_STATE_KEY";

    private static final String TAG = "KPPTestActivity";

    private TestActivityViewModel viewModel;
    /**
     * Keeping the test here lets it outlive configuration changes; it stays null until a subclass
     * calls setTest.
     */
    public static class TestActivityViewModel extends ViewModel {
        @Nullable
        public KPPTest getTest() {
            return test;
        }

        public void setTest(@Nullable KPPTest test) {
            this.test = test;
        }

        @Nullable
        private KPPTest test;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(TestActivityViewModel.class);
        if (savedInstanceState != null) {
            didSetInitialPosition = savedInstanceState.getBoolean(DID_SET_INITIAL_POSITION_STATE_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(DID_SET_INITIAL_POSITION_STATE_KEY, didSetInitialPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void didSetContentView() {
        super.didSetContentView();

        // The adapter is attached here only when the ViewModel already holds a test; otherwise
        // setTest attaches it.
        mTestPagerAdapter = new TestPagerAdapter(getSupportFragmentManager());
        mTestViewPager = findViewById(R.id.testViewPager);
        mTestViewPager.addOnPageChangeListener(this);
        // The indicator starts hidden; flashPageIndicator fades it in.
        getPageIndicator().setAlpha(0);
        if (getTest() != null) {
            if (mTestViewPager.getAdapter() == null) {
                mTestViewPager.setAdapter(mTestPagerAdapter);
            }
            updatePageIndicatorText();
            flashPageIndicator();
        }
    }

    @Nullable
    protected KPPTest getTest() {
        return viewModel.getTest();
    }

    protected void setTest(@NonNull KPPTest test) {
        viewModel.setTest(test);
        // The adapter must be attached before setCurrentItem below, so the pager has pages to move
        // to.
        if (mTestViewPager.getAdapter() == null) {
            mTestViewPager.setAdapter(mTestPagerAdapter);
        }
        if (!didSetInitialPosition) {
            Intent i = getIntent();
            // -1 means the intent carried no initial position.
            int initialPosition = i.getIntExtra(INT_INITIAL_POSITION_KEY, -1);
            if (initialPosition != -1) {
                mTestViewPager.setCurrentItem(initialPosition, false);
            }
            didSetInitialPosition = true;
        }

        // A position chosen before the test existed is applied after the initial position, so it
        // takes precedence.
        if (mChosenQuestionPosition != QUESTION_POSITION_NONE) {
            mTestViewPager.setCurrentItem(mChosenQuestionPosition, false);
            mChosenQuestionPosition = QUESTION_POSITION_NONE;
        }

        // Fragments registered before this call reload their question from the new test.
        for (WeakReference<QuestionFragment> questionFragmentWeakReference : mAttachedQuestionFragments.values()) {
            if (questionFragmentWeakReference.get() != null) {
                QuestionFragment questionFragment = questionFragmentWeakReference.get();
                questionFragment.loadQuestion();
            }
        }

        updatePageIndicatorText();
        flashPageIndicator();
    }

    /**
     * Asks every still-live attached fragment to redraw its answer buttons.
     */
    public void refreshAttachedQuestionFragments() {
        for (Map.Entry<Integer, WeakReference<QuestionFragment>> entry : mAttachedQuestionFragments.entrySet()) {
            WeakReference<QuestionFragment> wQuestionFragment = entry.getValue();
            if (wQuestionFragment != null) {
                QuestionFragment fragment = wQuestionFragment.get();
                if (fragment != null) {
                    fragment.refreshWebViewButtons();
                }
            }
        }
    }

    @Nullable
    public QuestionFragment getAttachedQuestionFragmentAtPosition(int position) {
        // Linear scan of the map; returns null when no fragment is registered at that position or
        // it has already been collected.
        for (Map.Entry<Integer, WeakReference<QuestionFragment>> entry : mAttachedQuestionFragments.entrySet()) {
            Integer p = entry.getKey();
            if (p == position) {
                WeakReference<QuestionFragment> wFragment = entry.getValue();

                if (wFragment != null) {
                    QuestionFragment fragment = wFragment.get();
                    if (fragment != null) {
                        return fragment;
                    }
                }

            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.test_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_goto:
                // With no test loaded, the item does nothing but is still reported as handled.
                if (getTest() == null) {
                    return true;
                }
                Intent intent = new Intent();
                intent.setClass(this, ChooseQuestionActivity.class);
                ArrayList<ChooseQuestionActivity.ChooseQuestionEntry> entries = new ArrayList<>();
                for (Question q : getTest().getQuestions()) {
                    entries.add(new ChooseQuestionActivity.ChooseQuestionEntry(q));
                }
                intent.putParcelableArrayListExtra(ChooseQuestionActivity.ENTRIES_KEY, entries);
                // Passes the current page so the chooser can start there; subclasses may add
                // extras in onPrepareChooseQuestionActivityIntent before launch.
                intent.putExtra(ChooseQuestionActivity.START_POSITION_KEY, mTestViewPager.getCurrentItem());
                onPrepareChooseQuestionActivityIntent(intent);
                startActivityForResult(intent, ChooseQuestionActivity.REQUEST_CODE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPrepareChooseQuestionActivityIntent(@NonNull Intent intent) {
        // do nothing by default
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ChooseQuestionActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // -1 means no position was chosen. If the test is not loaded yet, the position
                // waits in mChosenQuestionPosition for setTest.
                int chosenQuestionPosition = data.getIntExtra(ChooseQuestionActivity.CHOSEN_QUESTION_POSITION, -1);
                if (chosenQuestionPosition != -1) {
                    if (getTest() != null) {
                        mTestViewPager.setCurrentItem(chosenQuestionPosition, false);
                        flashPageIndicator();
                    } else {
                        mChosenQuestionPosition = chosenQuestionPosition;
                    }

                }
            }
        }
    }

    /**
     * Moves the pager to the next question by animating a fake drag over 400 ms, or 600 ms when
     * the pager is wider than 1920 px. Touch input is ignored meanwhile so a real drag cannot
     * interfere.
     */
    public void fakeDragToNextQuestion() {
        // A call made while a fake drag is running is ignored.
        if (mTestViewPager.isFakeDragging()) return;

        // Drag by width - 5 rather than the full width
        float distanceToMove = mTestViewPager.getWidth()-5.0f;
        // A pager 5 px wide or less, including one not yet laid out with width 0, gives no
        // positive distance, so nothing animates.
        if (distanceToMove > 0) {
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, distanceToMove);
            if (distanceToMove > 1920) {
                animator.setDuration(600);
            } else {
                animator.setDuration(400);
            }

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float fakeDraggedDistance = 0.0f;

                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    float current = (float)animation.getAnimatedValue();
                    // Each frame drags by the increase since the last frame, negated because a
                    // leftward drag moves to the next page. For example, values 0, 120, 300 drag
                    // by -120 and then -180, totalling -300.
                    float distanceToDrag = -1*(current - fakeDraggedDistance);

                    // Frames that arrive when no fake drag is active do nothing.
                    if (mTestViewPager.isFakeDragging()) {
                        mTestViewPager.fakeDragBy(distanceToDrag);
                        fakeDraggedDistance = fakeDraggedDistance + distanceToDrag*-1;
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // beginFakeDrag has to run before the first fakeDragBy, which starting it in
                    // onAnimationStart ensures.
                    setIgnoreTouchEvent(true);
                    mTestViewPager.beginFakeDrag();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setIgnoreTouchEvent(false);
                    // Guarded because ViewPager.endFakeDrag throws when no fake drag is in
                    // progress; ending it lets the pager settle on a page.
                    if (mTestViewPager.isFakeDragging()) {
                        mTestViewPager.endFakeDrag();
                    }
                }
            });
            animator.start();
        }
    }

    @Override
    public String titleForFragment(QuestionFragment fragment) {
        if (getTest() == null) {
            return null;
        }

        // The fragment's position indexes straight into the question list; the adapter creates
        // fragments only for positions below getCount.
        return getTest().getQuestions().get(fragment.getPosition()).getTitle();
    }

    @Nullable
    @Override
    public Question questionForFragment(QuestionFragment fragment) {
        if (getTest() == null) {
            return null;
        }

        return getTest().getQuestions().get(fragment.getPosition());
    }

    @Override
    public void questionFragmentAnswerButtonClicked(QuestionFragment fragment, String answerID) {
        // Throws if the fragment reports an answer ID the question lacks; otherwise selects the
        // answer and has the fragment redraw its buttons.
        Question question = getTest().getQuestions().get(fragment.getPosition());
        Answer answer = question.getAnswerWithID(answerID);
        if (answer == null) {
            throw new RuntimeException(TAG + "ATTEMPTING TO SELECT NON-EXISTENT ANSWER FOR QUESTION " + question.getId());
        }
        question.selectAnswer(answer);
        fragment.refreshWebViewButtons();
    }

    @Override
    public void notifyQuestionFragmentAttachedAndCreated(QuestionFragment fragment) {
        // A later fragment at the same position replaces the earlier entry.
        mAttachedQuestionFragments.put(fragment.getPosition(), new WeakReference<>(fragment));
    }

    @Override
    public void notifyQuestionFragmentDetached(QuestionFragment fragment) {
        Integer position = fragment.getPosition();
        WeakReference<QuestionFragment> wFragmentAtPosition = mAttachedQuestionFragments.get(position);
        if (wFragmentAtPosition != null) {
            QuestionFragment fragmentAtPosition = wFragmentAtPosition.get();
            if (fragmentAtPosition != null) {
                // Removes the entry only if it still points at this fragment, since a newer
                // fragment for the same position may have registered before the old one detached.
                if (fragmentAtPosition == fragment) {
                    mAttachedQuestionFragments.remove(position);
                }
            }
        }
    }

    @Override
    public String headerForFragment(QuestionFragment fragment) {
        // The default header is empty; subclasses can override it.
        return "";
    }

    @Override
    public abstract QuestionFragment.QuestionFragmentStyle styleForFragment(QuestionFragment fragment);

    protected void updatePageIndicatorText() {
        TextView indicator = findViewById(R.id.pageIndicatorTextView);
        if (indicator != null) {
            if (mTestViewPager != null && mTestPagerAdapter != null && mTestViewPager.getAdapter() != null) {
                // Shows a one-based page: current item 2 of 10 questions reads "3/10". Locale.US
                // keeps the digits Western.
                indicator.setText(String.format(Locale.US, "%d/%d", mTestViewPager.getCurrentItem() + 1, mTestPagerAdapter.getCount()));
                return;
            }
        }
        // Clears the text while no adapter is attached to the pager.
        if (indicator != null) {
            indicator.setText("");
        }
    }

    protected ConstraintLayout getPageIndicator() {
        return findViewById(R.id.pageIndicator);
    }

    private static final float PAGE_INDICATOR_MAX_ALPHA = 0.8f;
    /**
     * Held weakly so this field does not keep a finished animation alive. The running set is
     * cancelled before a new one starts, so two fades never run on the indicator at once.
     */
    private WeakReference<AnimatorSet> lastPageIndicatorAnimatorSet;

    /**
     * darken true fades the indicator from 0.8 to 0 after a 1.5 s delay; false fades it from 0 to
     * 0.8 at once. Each fade takes 300 ms.
     */
    public void animatePageIndicator(boolean darken) {
        if (getPageIndicator() == null) {
            return;
        }

        if (lastPageIndicatorAnimatorSet != null) {
            if (lastPageIndicatorAnimatorSet.get() != null) {
                lastPageIndicatorAnimatorSet.get().cancel();
            }
        }

        lastPageIndicatorAnimatorSet = null;
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator fadeAnim;
        if (darken) {
            fadeAnim = ObjectAnimator.ofFloat(getPageIndicator(), View.ALPHA, PAGE_INDICATOR_MAX_ALPHA, 0).setDuration(300);
            fadeAnim.setStartDelay(1500);
        } else {
            fadeAnim = ObjectAnimator.ofFloat(getPageIndicator(), View.ALPHA, 0, PAGE_INDICATOR_MAX_ALPHA).setDuration(300);
        }
        animatorSet.play(fadeAnim);

        lastPageIndicatorAnimatorSet = new WeakReference<>(animatorSet);
        animatorSet.start();
    }

    /**
     * Fades in for 300 ms, holds for 1.5 s, then fades out for 300 ms, about 2.1 s in total.
     */
    public void flashPageIndicator() {
        if (getPageIndicator() == null) {
            return;
        }

        if (lastPageIndicatorAnimatorSet != null) {
            if (lastPageIndicatorAnimatorSet.get() != null) {
                lastPageIndicatorAnimatorSet.get().cancel();
            }
        }

        lastPageIndicatorAnimatorSet = null;
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(getPageIndicator(), View.ALPHA, 0, PAGE_INDICATOR_MAX_ALPHA).setDuration(300);
        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(getPageIndicator(), View.ALPHA, PAGE_INDICATOR_MAX_ALPHA, 0).setDuration(300);
        fadeOutAnim.setStartDelay(1500);
        animatorSet.play(fadeInAnim).before(fadeOutAnim);

        lastPageIndicatorAnimatorSet = new WeakReference<>(animatorSet);
        animatorSet.start();
    }

    //////////////////////////////
    // Page Change Listener implementation
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updatePageIndicatorText();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging shows the indicator and idle hides it after the delay; settling changes
        // nothing, so a fling keeps the current fade.
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                animatePageIndicator(false);
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                animatePageIndicator(true);
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
        }
    }
    // end Page Change Listener implementation
    ///////////////////////////////////////////

    private class TestPagerAdapter extends FragmentStatePagerAdapter {

        public TestPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // While no test is loaded, getCount is 0, so no page exists to request.
            if (getTest() == null) {
                return null;
            }
            // Only the position is passed; questionForFragment later looks up the question by that
            // position.
            return QuestionFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            if (getTest() == null) {
                return 0;
            }

            // The count follows the test's question list, so the indicator total matches the
            // pager's pages.
            return getTest().getQuestions().size();
        }
    }
}
