/*
 * Robolectric checks of revision mode, which pages through a subject's questions with answers
 * either shown or hidden. The package-level helpers open, pageHtml and tapAnswer are shared with
 * MockTestActivityTest. They reach a page's WebView through the activity's attached fragment at a
 * position, and either read the HTML it loaded or call its "Android" JavaScript interface, the way
 * the page's script would on a tap. The tests cover paging, rebuilding a page and resuming
 * position, the show/hide answer toggle and where it is stored, and jumping to a question through
 * ChooseQuestionActivity.
 */
package com.sysato.kpptest;

import static com.sysato.kpptest.TestSupport.layout;
import static com.sysato.kpptest.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RevisionActivityTest {
    static RevisionActivity open(ActivityController<RevisionActivity> controller) {
        RevisionActivity revision = controller.setup().get();
        // The revision test is built asynchronously, so callers get the activity only once
        // getTest() returns something; the layout afterwards attaches the first pages.
        waitUntil(() -> revision.getTest() != null);
        layout(revision);
        return revision;
    }

    static String pageHtml(KPPTestActivity activity, int position) {
        // Only works for a position whose fragment is attached with a view; otherwise the lookup
        // fails with a null dereference.
        WebView webView = activity.getAttachedQuestionFragmentAtPosition(position).getView().findViewById(R.id.questionFragmentWebView);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** What javascript.js does for a tapped answer: hands its id to the page's "Android" interface. */
    static String tapAnswer(KPPTestActivity activity, int position, String answerID) throws Exception {
        WebView webView = activity.getAttachedQuestionFragmentAtPosition(position).getView().findViewById(R.id.questionFragmentWebView);
        Object android = shadowOf(webView).getJavascriptInterface("Android");
        // The method is looked up by name and String parameter, matching how the page's script
        // calls it.
        Method method = android.getClass().getMethod("answerButtonClicked", String.class);
        // Accessibility is forced so that reflection can call the method even when the interface
        // class is not public.
        method.setAccessible(true);
        method.invoke(android, answerID);
        // The condition is already true, so this call serves only for the idling waitUntil does
        // before checking, letting the page's script evaluation run.
        waitUntil(() -> true);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static MenuItem toggleItem(RevisionActivity revision) {
        // The item is looked up in the toolbar's own menu, whose title the tests read to see which
        // answer mode is on.
        return ((Toolbar) revision.findViewById(R.id.kppToolbar)).getMenu().findItem(R.id.action_toggleAnswerVisibility);
    }

    @Test
    public void pagesThroughActiveQuestionsAndResumesWhereLeft() {
        KPPSharedPref.setCurrentSubjectPref(RuntimeEnvironment.getApplication(), "BM");
        ActivityController<RevisionActivity> controller = Robolectric.buildActivity(RevisionActivity.class);
        RevisionActivity revision = open(controller);

        ArrayList<String> ids = new ArrayList<>();
        for (Question question : revision.getTest().getQuestions()) ids.add(question.getId());
        // The pager's question order must match the key order of the subject's
        // getQuestionsMap(true).
        assertEquals(new ArrayList<>(TestSupport.subject("BM").getQuestionsMap(true).keySet()), ids);
        // BM-Q13 is left out of that map, so revision never shows it.
        assertFalse(ids.contains("BM-Q13"));
        assertTrue(pageHtml(revision, 0).contains("<p class=\"questionTitle\">Soalan 1</p>"));
        // Each answer button in the HTML calls answerButtonClicked with its answer ID, the same
        // entry point tapAnswer uses.
        assertTrue(pageHtml(revision, 0).contains("onClick=\"answerButtonClicked('BM-Q01-a')\""));

        // The page's view is destroyed and made again while the fragment lives on.
        QuestionFragment page = revision.getAttachedQuestionFragmentAtPosition(0);
        revision.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        revision.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        // After the view is rebuilt, the page must load its HTML again, not stay blank.
        assertTrue(pageHtml(revision, 0).contains("<p class=\"questionTitle\">Soalan 1</p>"));

        revision.mTestViewPager.setCurrentItem(2, false);
        TextView indicator = revision.findViewById(R.id.pageIndicatorTextView);
        // The indicator is one-based over 12 questions, so index 2 reads "3/12".
        assertEquals("3/12", indicator.getText().toString());
        controller.pause().stop().destroy();

        RevisionActivity reopened = open(Robolectric.buildActivity(RevisionActivity.class));
        // A new activity must reopen at the page left in the destroyed one.
        assertEquals(2, reopened.mTestViewPager.getCurrentItem());
        assertEquals("3/12", ((TextView) reopened.findViewById(R.id.pageIndicatorTextView)).getText().toString());
    }

    @Test
    public void hiddenAnswersAreMarkedWhenTappedAndClearedWhenLeft() throws Exception {
        KPPSharedPref.setCurrentSubjectPref(RuntimeEnvironment.getApplication(), "EN");
        ActivityController<RevisionActivity> controller = Robolectric.buildActivity(RevisionActivity.class);
        RevisionActivity revision = open(controller);
        // The menu title names the action, not the current state, so "Hide Answer" means answers
        // are showing at start.
        assertEquals("Hide Answer", toggleItem(revision).getTitle().toString());
        Question first = revision.getTest().getQuestions().get(0);

        tapAnswer(revision, 0, "EN-Q01-b");
        // With answers shown, a tap records no selection.
        assertNull(first.getSelectedAnswer());

        shadowOf(revision).clickMenuItem(R.id.action_toggleAnswerVisibility);
        // The toggle is given a short idle so its effect on the menu title and pages can settle.
        TestSupport.idleFor(100);
        assertEquals("Show Answer", toggleItem(revision).getTitle().toString());
        String javascript = tapAnswer(revision, 0, "EN-Q01-b");
        // With answers hidden, the wrong pick "b" is marked "selected wrong" and the correct "a"
        // is revealed as "correct".
        assertTrue(javascript, javascript.contains("document.getElementById(\"EN-Q01-b\").className = \"selected wrong\";"));
        assertTrue(javascript, javascript.contains("document.getElementById(\"EN-Q01-a\").className = \"correct\";"));

        revision.mTestViewPager.setCurrentItem(3, false);
        layout(revision);
        // Moving three pages away clears the selection made on the first page.
        assertNull(first.getSelectedAnswer());

        controller.pause().stop();
        // The hidden-answer choice is written to shared preferences by the time the activity
        // stops; the default of true makes this check fail if nothing was stored.
        assertFalse(revision.getSharedPreferences(KPPSharedPref.NAME, 0).getBoolean(KPPSharedPref.REVISION_SHOW_ANSWER_PREF_NAME, true));
        RevisionActivity reopened = open(Robolectric.buildActivity(RevisionActivity.class));
        // A fresh activity reads that preference back and gives its pages the RevisionHideAnswer
        // style.
        assertEquals(QuestionFragment.QuestionFragmentStyle.RevisionHideAnswer,
                reopened.styleForFragment(reopened.getAttachedQuestionFragmentAtPosition(3)));
    }

    @Test
    public void goToQuestionListsEveryQuestionAndMovesThePager() {
        KPPSharedPref.setCurrentSubjectPref(RuntimeEnvironment.getApplication(), "EN");
        RevisionActivity revision = open(Robolectric.buildActivity(RevisionActivity.class));
        shadowOf(revision).clickMenuItem(R.id.action_goto);
        Intent goTo = shadowOf(revision).getNextStartedActivityForResult().intent;

        ChooseQuestionActivity chooser = Robolectric.buildActivity(ChooseQuestionActivity.class, goTo).setup().get();
        layout(chooser);
        RecyclerView list = chooser.findViewById(R.id.chooseQuestionRecyclerView);
        // The chooser lists all 12 questions of the subject.
        assertEquals(12, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Question 2", ((TextView) row.findViewById(R.id.chooseQuestionViewHolderTitle)).getText().toString());
        // The subtitle keeps the first 50 characters of the question text and adds "...".
        assertEquals("What does a triangular sign with a red border usua...",
                ((TextView) row.findViewById(R.id.chooseQuestionViewHolderSubtitle)).getText().toString());
        row.performClick();

        // The chooser's result code and intent are handed back by hand, as Robolectric does not
        // link the two activities.
        shadowOf(revision).receiveResult(goTo, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Choosing row 1 moves the revision pager to index 1.
        assertEquals(1, revision.mTestViewPager.getCurrentItem());
    }
}
