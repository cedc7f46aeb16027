/*
 * Robolectric test of the subject chooser. It waits for the two subjects to fill the list, checks
 * each row's title and description and that only the EN row shows its recommended mark, then taps
 * the BM row. It expects the choice to be stored, RESULT_OK to be set and the activity to be
 * finishing.
 */
package com.sysato.kpptest;

import static com.sysato.kpptest.TestSupport.layout;
import static com.sysato.kpptest.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseSubjectActivityTest {
    @Test
    public void listsSubjectsAndStoresTheTappedOne() {
        ChooseSubjectActivity activity = Robolectric.buildActivity(ChooseSubjectActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.subjectRecyclerView);
        // Subjects load asynchronously; a count of 2 means the adapter is filled.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // Laying out creates the view holders that findViewHolderForAdapterPosition returns.
        layout(activity);

        View bmRow = null;
        for (int i = 0; i < 2; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Assumes the rows appear in SubjectManager's list order.
            Subject subject = SubjectManager.getInstance().getSubjects().get(i);
            assertEquals(subject.getTitle(), text(row, R.id.subjectViewHolderTitle));
            assertEquals(subject.getDescription(), text(row, R.id.subjectViewHolderSubtitle));
            int recommended = row.findViewById(R.id.subjectViewHolderRecommended).getVisibility();
            // Rows that are not recommended use INVISIBLE, not GONE.
            assertEquals(subject.getId().equals("EN") ? View.VISIBLE : View.INVISIBLE, recommended);
            if (subject.getId().equals("BM")) bmRow = row;
        }

        bmRow.performClick();
        assertEquals("BM", KPPSharedPref.getCurrentSubjectPref(activity));
        // RESULT_OK is what MainActivity needs before it refreshes its title.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
