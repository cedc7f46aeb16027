/*
 * Checks the screen that shows a stored test's result. open builds TestResultActivity from an
 * intent, waits for its question list to load and lays it out; MockTestActivityTest and SurveyTest
 * reuse it, along with the text helper. The test reads the pass label, the score and the time
 * used, switches to mistakes only, and opens the question viewer from the filtered list. The store
 * is cleared before each test so the test IDs are unique.
 */
package com.sysato.kpptest;

import static com.sysato.kpptest.TestSupport.clearStore;
import static com.sysato.kpptest.TestSupport.idleFor;
import static com.sysato.kpptest.TestSupport.layout;
import static com.sysato.kpptest.TestSupport.saveFinishedTest;
import static com.sysato.kpptest.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TestResultActivityTest {
    @Before
    public void setUp() {
        clearStore();
    }

    static TestResultActivity open(Intent intent) {
        TestResultActivity result = Robolectric.buildActivity(TestResultActivity.class, intent).setup().get();
        RecyclerView list = result.findViewById(R.id.questionsRecyclerView);
        // The list loads asynchronously, so the activity is returned only once the adapter has
        // rows; the layout then creates their view holders.
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        layout(result);
        return result;
    }

    static String text(View parent, int id) {
        // Throws a ClassCastException if the ID is not a TextView, and a NullPointerException if
        // the ID is not found under the parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsScoreAndSwitchesBetweenAllQuestionsAndMistakes() {
        // R1 has six questions, five answered correctly.
        saveFinishedTest("EN", "R1", 6, 5, new Date());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestResultActivity.class)
                .putExtra(TestResultActivity.EXTRA_TEST_ID, "R1")
                .putExtra(TestResultActivity.EXTRA_START_SHOW_MISTAKES_ONLY, false);
        TestResultActivity result = open(intent);

        // Five of six counts as a pass, shown as "PASSED" in the pass colour.
        assertEquals("PASSED", text(result.getWindow().getDecorView(), R.id.passTextView));
        assertEquals(result.getResources().getColor(R.color.colorPassText), ((TextView) result.findViewById(R.id.passTextView)).getCurrentTextColor());
        // The score is zero-padded to two digits on both sides.
        assertEquals("05/06", text(result.getWindow().getDecorView(), R.id.scoreTextView));
        // The time used is shown as mm:ss, so "01:35" is 95 seconds.
        assertEquals("01:35", text(result.getWindow().getDecorView(), R.id.timeUsedTextView));
        RecyclerView list = result.findViewById(R.id.questionsRecyclerView);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Question 6", text(list.findViewHolderForAdapterPosition(5).itemView, R.id.recyclerItemTitle));

        result.findViewById(R.id.showMistakesOnlySwitch).performClick();
        // A simulated second lets the list change settle before the rows are counted.
        idleFor(1000);
        layout(result);
        // Only the one wrong question remains in mistakes-only mode.
        assertEquals(1, list.getAdapter().getItemCount());
        // Touch events are accepted again once the switch has settled.
        assertFalse(result.isIgnoringTouchEvent());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent viewer = shadowOf(result).getNextStartedActivity();
        assertEquals(ViewTestResultQuestionsActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra(ViewTestResultQuestionsActivity.EXTRA_SHOW_MISTAKES_ONLY, false));
        // The viewer opens in mistakes-only mode at position 0, which counts within the filtered
        // list.
        assertEquals(0, viewer.getIntExtra(KPPTestActivity.INT_INITIAL_POSITION_KEY, -1));
    }
}
