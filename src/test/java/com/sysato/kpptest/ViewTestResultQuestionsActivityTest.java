/*
 * Saves a finished test with a wrongly answered question and an unanswered one read from
 * getQuestionsMap(false), then opens the result viewer on it at the second page. It checks the
 * title, the warnings in each page's HTML, the marking script of the first page, that a tap leaves
 * the saved answer unchanged, and the chooser's red cross. The TestSupport and
 * RevisionActivityTest helpers wait for the background load, read page HTML and tap answers.
 */
package com.sysato.kpptest;

import static com.sysato.kpptest.RevisionActivityTest.pageHtml;
import static com.sysato.kpptest.RevisionActivityTest.tapAnswer;
import static com.sysato.kpptest.TestSupport.clearStore;
import static com.sysato.kpptest.TestSupport.layout;
import static com.sysato.kpptest.TestSupport.subject;
import static com.sysato.kpptest.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ViewTestResultQuestionsActivityTest {
    @Test
    public void marksAnswersAndWarnsOfUnansweredAndOutdatedQuestions() throws Exception {
        // The in-memory store is shared by the whole process, so tests saved by earlier tests
        // would otherwise still be there.
        clearStore();
        Subject english = subject("EN");
        ArrayList<Question> questions = new ArrayList<>();
        Question wrong = new Question(english.getQuestionsMap(true).get("EN-Q01"));
        // Answer c is chosen, and the marks checked below expect a to be the right one, so this
        // question counts as wrong.
        wrong.selectAnswer(wrong.getAnswerWithID("EN-Q01-c"));
        questions.add(wrong);
        questions.add(new Question(english.getQuestionsMap(false).get("EN-Q13")));
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmUtil.saveTestToRealm(realm, new KPPTest("V1", "EN", questions, 30), true, new Date());
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewTestResultQuestionsActivity.class)
                .putExtra(ViewTestResultQuestionsActivity.EXTRA_TEST_ID, "V1")
                .putExtra(KPPTestActivity.INT_INITIAL_POSITION_KEY, 1);
        ViewTestResultQuestionsActivity viewer = Robolectric.buildActivity(ViewTestResultQuestionsActivity.class, intent).setup().get();
        // The activity loads the saved test in the background, and getTest() is null until that is
        // done.
        waitUntil(() -> viewer.getTest() != null);
        layout(viewer);
        assertEquals("All Questions", viewer.getSupportActionBar().getTitle().toString());
        assertEquals(1, viewer.mTestViewPager.getCurrentItem());

        String outdated = pageHtml(viewer, 1);
        assertTrue(outdated.contains("This question is outdated."));
        assertTrue(outdated.contains("This question is not answered."));
        assertFalse(pageHtml(viewer, 0).contains("This question is"));

        WebView page = viewer.getAttachedQuestionFragmentAtPosition(0).getView().findViewById(R.id.questionFragmentWebView);
        // Robolectric's WebView loads no page, so the client's onPageFinished is called by hand to
        // make the fragment run its marking JavaScript.
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        String marks = Shadows.shadowOf(page).getLastEvaluatedJavascript();
        // The chosen c must be marked selected and wrong, and the right answer a must be marked
        // correct.
        assertTrue(marks, marks.contains("getElementById(\"EN-Q01-c\").className = \"selected wrong\";"));
        assertTrue(marks, marks.contains("getElementById(\"EN-Q01-a\").className = \"correct\";"));

        // Tapping another answer in the result viewer must leave the saved choice at c.
        tapAnswer(viewer, 0, "EN-Q01-a");
        assertEquals("EN-Q01-c", viewer.getTest().getQuestions().get(0).getSelectedAnswer().getId());

        Shadows.shadowOf(viewer).clickMenuItem(R.id.action_goto);
        // Robolectric only records the intent that was started, so the chooser is built from that
        // intent here.
        ChooseQuestionActivity chooser = Robolectric.buildActivity(ChooseQuestionActivity.class,
                Shadows.shadowOf(viewer).getNextStartedActivityForResult().intent).setup().get();
        layout(chooser);
        ImageView mark = ((RecyclerView) chooser.findViewById(R.id.chooseQuestionRecyclerView))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chooseQuestionViewHolderRightImage);
        assertEquals(R.drawable.ic_red_cross, Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId());
    }
}
