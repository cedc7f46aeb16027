/*
 * Robolectric tests of the history screen, run on a store holding two finished tests: an EN test
 * scoring 5 of 6 and a BM test scoring 2 of 6, an hour newer. The first test checks newest-first
 * order, pass or fail text and colour, titles and dates. It also checks that a finished test with
 * an unknown question is dropped from the list and from the store and logged, and that tapping a
 * row opens its result with a retake button. The second drives the swipe callback and its dialogs
 * to delete one test, then clears the history and checks that an unfinished test survives.
 */
package com.sysato.kpptest;

import static com.sysato.kpptest.TestResultActivityTest.text;
import static com.sysato.kpptest.TestSupport.clearStore;
import static com.sysato.kpptest.TestSupport.idleFor;
import static com.sysato.kpptest.TestSupport.layout;
import static com.sysato.kpptest.TestSupport.saveFinishedTest;
import static com.sysato.kpptest.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * Two hours and one hour ago, so the "new" test sorts above the "old" one.
     */
    private final Date older = new Date(System.currentTimeMillis() - 7200000);
    private final Date newer = new Date(System.currentTimeMillis() - 3600000);

    @Before
    public void setUp() {
        clearStore();
        saveFinishedTest("EN", "old", 6, 5, older);
        saveFinishedTest("BM", "new", 6, 2, newer);
    }

    private HistoryActivity open() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.historyRecyclerView);
        // The wait ends on either a filled list or a visible empty-state text, so an empty history
        // does not stall it.
        waitUntil(() -> list.getAdapter().getItemCount() > 0 || history.findViewById(R.id.emptyDataTextView).getAlpha() > 0);
        layout(history);
        return history;
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // Gives the dialog's click handler and the work it starts time to run.
        idleFor(100);
    }

    private static int storedTests() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Counts every stored test, finished or not.
            return realm.where(RealmTest.class).findAll().size();
        }
    }

    @Test
    public void listsFinishedTestsNewestFirstAndDropsCorruptedOnes() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // A finished EN test with no questions, given one selection for question EN-Q99, which
            // the history is expected to treat as corrupted.
            RealmTest corrupted = new RealmTest(new KPPTest("bad", "EN", new ArrayList<>(), 0), true, new Date());
            RealmTestAnswerSelection unknown = new RealmTestAnswerSelection();
            unknown.setEntryID("e");
            unknown.setQuestionID("EN-Q99");
            corrupted.setAnswerSelections(new RealmList<>());
            corrupted.getAnswerSelections().add(unknown);
            realm.executeTransaction(r -> r.insert(corrupted));
        }
        // Cleared so that the first analytics log entry is the corruption event.
        ShadowLog.clear();
        HistoryActivity history = open();
        RecyclerView list = history.findViewById(R.id.historyRecyclerView);

        // Only the two valid tests are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // The newer BM test scores 2 of 6 and shows FAILED in the fail colour; the EN test scores
        // 5 of 6 and shows PASSED.
        assertEquals("FAILED", text(first, R.id.resultTextView));
        assertEquals(history.getResources().getColor(R.color.colorFailText), ((TextView) first.findViewById(R.id.resultTextView)).getCurrentTextColor());
        assertEquals("2/6 - Teori KPP (Bahasa Melayu)", text(first, R.id.resultTitleTextView));
        assertEquals(DateFormat.getDateTimeInstance().format(newer), text(first, R.id.resultSubtitleTextView));
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("PASSED", text(second, R.id.resultTextView));
        assertEquals("5/6 - KPP Theory (English)", text(second, R.id.resultTitleTextView));

        // Three tests were saved and two remain, so the corrupted test was removed from the store
        // too.
        assertEquals(2, storedTests());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.equals("corrupted_test {subjectID=EN}"));

        second.performClick();
        Intent result = shadowOf(history).getNextStartedActivity();
        assertEquals("old", result.getStringExtra(TestResultActivity.EXTRA_TEST_ID));
        assertTrue(result.getBooleanExtra(TestResultActivity.IEXTRA_SHOW_RETAKE_BUTTON, false));
    }

    @Test
    public void swipeAsksBeforeDeletingOneAndClearHistoryDeletesAllFinished() throws Exception {
        HistoryActivity history = open();
        RecyclerView list = history.findViewById(R.id.historyRecyclerView);
        ItemTouchHelper.Callback swipe = null;
        // ItemTouchHelper attaches itself as an item decoration; its callback is read by
        // reflection from the private mCallback field so that a swipe can be simulated.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                swipe = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }

        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idleFor(100);
        // Cancelling keeps both the row and the stored test.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, storedTests());

        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idleFor(100);
        // Confirming deletes the top row, which is the newer BM test.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, storedTests());
        try (Realm realm = Realm.getDefaultInstance()) {
            // The count of 6 matches the one remaining six-question test, so the deleted test's
            // selections were removed with it.
            assertEquals(6, realm.where(RealmTestAnswerSelection.class).findAll().size());
        }

        try (Realm realm = Realm.getDefaultInstance()) {
            // An unfinished test that clearing the history must keep.
            RealmUtil.saveTestToRealm(realm, new KPPTest("running", "EN", new ArrayList<>(), 0), false, null);
        }
        shadowOf(history).clickMenuItem(R.id.action_clear_history);
        idleFor(100);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A longer idle gives the clear and the empty-state text time to finish.
        idleFor(1000);
        assertEquals(0, list.getAdapter().getItemCount());
        // Only the unfinished test remains in the store.
        assertEquals(1, storedTests());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals("running", realm.where(RealmTest.class).findAll().first().getTestID());
        }
        assertEquals(1.0f, history.findViewById(R.id.emptyDataTextView).getAlpha(), 0.01f);
    }
}
