/*
 * Robolectric checks of the launcher screen, driving MainActivity through its lifecycle and
 * reading its views. The first test stores a subject before launch and expects it shown with no
 * other screen started. The second launches with nothing stored and expects a hand-off to
 * ChooseSubjectActivity, then feeds back a result. Each test builds its own activity, so neither
 * depends on the other.
 */
package com.sysato.kpptest;

import static com.sysato.kpptest.TestSupport.subject;
import static com.sysato.kpptest.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The README's start command: the launcher under KPPApplication, and what its screen holds. */
    @Test
    public void startsAsRootShowingTheStoredSubject() {
        // The subject must be stored before the activity is built, because setup() runs onCreate,
        // which reads it.
        KPPSharedPref.setCurrentSubjectPref(RuntimeEnvironment.getApplication(), "BM");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.subjectTitleTextView);

        // The title fills in asynchronously, so the test polls for it instead of reading it
        // straight after setup().
        waitUntil(() -> title.getText().toString().equals(subject("BM").getTitle()));
        // Two subjects are expected in SubjectManager once loading is done; the other tests use
        // the codes "BM" and "EN".
        assertEquals(2, SubjectManager.getInstance().getSubjects().size());
        // A clear DISPLAY_HOME_AS_UP bit means the toolbar shows no up arrow, which marks this
        // activity as a root screen.
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // With a subject already stored, no chooser or other activity may have been launched.
        assertNull(shadowOf(main).getNextStartedActivity());

        ArrayList<String> texts = new ArrayList<>();
        // The text gathered here is only printed and never asserted on.
        collectTexts(main.findViewById(android.R.id.content), texts);
        System.out.println("Main screen of " + main.getApplication().getClass().getSimpleName()
                + ": toolbar \"" + main.getSupportActionBar().getTitle() + "\", " + texts);
    }

    @Test
    public void withoutSubjectSendsUserToChooseOneThenShowsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The chooser is launched for a result and not straight away, so the test waits for it to
        // appear in the started-activity queue.
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseSubjectActivity.class.getName(), chooser.getComponent().getClassName());

        // This stands in for what the chooser would do: store the subject before returning
        // RESULT_OK.
        KPPSharedPref.setCurrentSubjectPref(main, "EN");
        // receiveResult delivers the result to the activity's result callback, where the stored
        // subject is read again.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        TextView title = main.findViewById(R.id.subjectTitleTextView);
        // No wait is needed here, because the title is expected to update on the same call that
        // delivers the result.
        assertEquals(subject("EN").getTitle(), title.getText().toString());
    }

    /**
     * Walks the view tree depth-first and appends each TextView's text in child order; buttons are
     * TextView subclasses, so their labels are included.
     */
    private static void collectTexts(View view, ArrayList<String> texts) {
        // TextView is checked first, so a matching view's children are never visited; views that
        // are neither type are skipped.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
