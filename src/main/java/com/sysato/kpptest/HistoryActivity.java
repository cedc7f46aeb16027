/*
 * Shows the user's finished tests, newest first, as a swipeable list and lets them delete one
 * entry or clear all finished tests. On first creation LoadHistoryRecordsTask waits for
 * SubjectManager, reads finished RealmTest rows on a background thread and turns each into a
 * HistoryRecord of display strings. It then hands the list to the activity, which stores it in
 * HistoryActivityViewModel so a recreated activity reuses it instead of reloading. The adapter,
 * view holders, swipe callback and task reach the activity only through weak references and read
 * the one shared list through getHistoryRecords, so every change to that list must be followed by
 * an adapter notify call. A left swipe opens ConfirmDeleteEntryDialogFragment with the row
 * position, and the clear-history menu item opens ConfirmClearHistoryDialogFragment; both update
 * Realm first and then the in-memory list.
 */
package com.sysato.kpptest;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.Sort;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;

public class HistoryActivity extends KPPBaseActivity {
    private final static String TAG = "HistoryActivity";

    private RecyclerView mHistoryRecyclerView;
    private HistoryRecyclerViewAdapter mHistoryAdapter;
    private LinearLayoutManager mHistoryLayoutManager;
    /**
     * Holds the loaded records; the activity keeps no list of its own, so the adapter and both
     * dialogs all see the same ArrayList through getHistoryRecords.
     */
    private HistoryActivityViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // Setup RecyclerView
        mHistoryRecyclerView = findViewById(R.id.historyRecyclerView);
        mHistoryRecyclerView.setHasFixedSize(true);
        mHistoryRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mHistoryLayoutManager = new LinearLayoutManager(this);
        mHistoryRecyclerView.setLayoutManager(mHistoryLayoutManager);
        mHistoryAdapter = new HistoryRecyclerViewAdapter(this);
        mHistoryRecyclerView.setAdapter(mHistoryAdapter);

        // Setup swipe-to-delete
        ItemTouchHelper.SimpleCallback simpleCallback = new HistoryRecyclerViewItemTouchCallBack(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(simpleCallback).attachToRecyclerView(mHistoryRecyclerView);

        // Load history records
        viewModel = ViewModelProviders.of(this).get(HistoryActivityViewModel.class);
        // A null list means nothing has been loaded into this ViewModel yet. After a configuration
        // change the retained list is reused and only the adapter is refreshed. An empty list is
        // not null, so no reload happens and the empty warning is faded in again.
        if (this.getHistoryRecords() == null) {
            new LoadHistoryRecordsTask(this).execute();
        } else {
            this.historyRecordsDidLoad();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dismissing the delete confirmation before state is saved stops the fragment manager from
        // recreating it with the activity, since it was built around a row position in the old
        // list; the clear-history dialog is left alone here.
        ConfirmDeleteEntryDialogFragment dialogFragment = (ConfirmDeleteEntryDialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmDeleteEntryDialogFragment");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The menu item only opens the confirmation; deletion happens in that dialog's positive
        // button.
        if (itemId == R.id.action_clear_history) {
            ConfirmClearHistoryDialogFragment dialogFragment = new ConfirmClearHistoryDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "ConfirmClearHistoryDialogFragment");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //region Properties

    private ArrayList<HistoryRecord> getHistoryRecords() {
        return viewModel.getHistoryRecords();
    }

    /**
     * Called from LoadHistoryRecordsTask.onPostExecute on the main thread; the list is stored
     * before the refresh so the adapter reads the new data.
     */
    private void setHistoryRecords(ArrayList<HistoryRecord> historyRecords) {
        viewModel.setHistoryRecords(historyRecords);
        this.historyRecordsDidLoad();
    }

    //endregion

    // Responds to historyRecords did load event
    private void historyRecordsDidLoad() {
        mHistoryAdapter.notifyDataSetChanged();
        if (this.getHistoryRecords().size() == 0) {
            showEmptyDataWarning();
        }
    }

    /**
     * The holder's adapter position is used directly as an index into the shared list, so list and
     * adapter must stay in step. TestResultActivity opens with all answers shown rather than
     * mistakes only, and with its retake button visible.
     */
    private void historyViewHolderClicked(HistoryViewHolder viewHolder) {
            Intent intent = new Intent();
            intent.putExtra(TestResultActivity.EXTRA_TEST_ID, this.getHistoryRecords().get(viewHolder.getAdapterPosition()).getTestID());
            intent.putExtra(TestResultActivity.EXTRA_START_SHOW_MISTAKES_ONLY, false);
            intent.putExtra(TestResultActivity.IEXTRA_SHOW_RETAKE_BUTTON, true);
            intent.setClass(this, TestResultActivity.class);
            startActivity(intent);
    }

    //region HistoryViewHolder

    private static class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView historyResultTextView;
        private final TextView historyTitleTextView;
        private final TextView historySubtitleTextView;
        private WeakReference<HistoryActivity> historyActivityWeakReference;

        public HistoryViewHolder(View recyclerViewItemView, HistoryActivity activity) {
            super(recyclerViewItemView);
            recyclerViewItemView.setOnClickListener(this);

            this.historyResultTextView = recyclerViewItemView.findViewById(R.id.resultTextView);
            // Auto-size font
            TextViewCompat.setAutoSizeTextTypeWithDefaults(historyResultTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            this.historyTitleTextView = recyclerViewItemView.findViewById(R.id.resultTitleTextView);
            this.historySubtitleTextView = recyclerViewItemView.findViewById(R.id.resultSubtitleTextView);

            // Store weak reference to HistoryActivity
            historyActivityWeakReference = new WeakReference<>(activity);
        }

        public TextView getHistoryResultTextView() {
            return historyResultTextView;
        }

        public TextView getHistoryTitleTextView() {
            return historyTitleTextView;
        }

        public TextView getHistorySubtitleTextView() {
            return historySubtitleTextView;
        }

        //region Click Event

        @Override
        public void onClick(View view) {
            if (historyActivityWeakReference != null && historyActivityWeakReference.get() != null) {
                historyActivityWeakReference.get().historyViewHolderClicked(this);
            }
        }

        //endregion
    }

    //endregion

    //region HistoryRecord

    private static class HistoryRecord {
        private String testID;
        private boolean testIsPassed;
        private String testResultDescription;
        private String recordTitle;
        private String recordSubtitle;

        public HistoryRecord(String testID, boolean testIsPassed, String testResultDescription, String recordTitle, String recordSubtitle) {
            this.testID = testID;
            this.testIsPassed = testIsPassed;
            this.testResultDescription = testResultDescription;
            this.recordTitle = recordTitle;
            this.recordSubtitle = recordSubtitle;
        }

        public String getTestID() { return this.testID; }

        public String getTestResultDescription() {
            return testResultDescription;
        }

        public boolean isTestPassed() {
            return testIsPassed;
        }

        public String getRecordTitle() {
            return recordTitle;
        }

        public String getRecordSubtitle() {
            return recordSubtitle;
        }
    }

    //endregion

    //region HistoryRecyclerViewAdapter

    private static class HistoryRecyclerViewAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
        private WeakReference<HistoryActivity> historyActivityWeakReference;

        public HistoryRecyclerViewAdapter(HistoryActivity activity) {
            historyActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_recycler_view_item, parent, false);
            // The activity may already have been collected here; the holder then holds an empty
            // weak reference and its onClick ignores clicks.
            return new HistoryViewHolder(itemView, this.historyActivityWeakReference.get());
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder viewHolder, int position) {
            // Binds nothing when the activity or its list is unavailable, leaving whatever the
            // recycled view last showed.
            if (this.historyActivityWeakReference != null && this.historyActivityWeakReference.get() != null && this.historyActivityWeakReference.get().getHistoryRecords() != null) {
                HistoryRecord record = this.historyActivityWeakReference.get().getHistoryRecords().get(position);
                if (record != null) {
                    viewHolder.getHistoryResultTextView().setText(record.getTestResultDescription());
                    int textColor;
                    // Passed tests use the pass colour and failed tests the fail colour; the swipe
                    // background reuses that same fail colour.
                    if (record.isTestPassed()) {
                        textColor = this.historyActivityWeakReference.get().getResources().getColor(R.color.colorPassText);
                    } else {
                        textColor = this.historyActivityWeakReference.get().getResources().getColor(R.color.colorFailText);
                    }
                    viewHolder.getHistoryResultTextView().setTextColor(textColor);

                    viewHolder.getHistoryTitleTextView().setText(record.getRecordTitle());
                    viewHolder.getHistorySubtitleTextView().setText(record.getRecordSubtitle());
                }
            }
        }

        @Override
        public int getItemCount() {
            if (this.historyActivityWeakReference != null) {
                if (this.historyActivityWeakReference.get() != null) {
                    if (this.historyActivityWeakReference.get().getHistoryRecords() != null) {
                        return this.historyActivityWeakReference.get().getHistoryRecords().size();
                    }
                }
            }
            return 0;
        }
    }

    //endregion

    //region ConfirmDeleteEntryDialogFragment

    public static class ConfirmDeleteEntryDialogFragment extends DialogFragment {
        int position;

        public static ConfirmDeleteEntryDialogFragment newInstance(int position) {
            ConfirmDeleteEntryDialogFragment frag = new ConfirmDeleteEntryDialogFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.position = getArguments().getInt("position");
        }

        /**
         * Back or an outside tap cancels the dialog; the swiped row must still be rebound or it
         * stays swiped out of view.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            this.notifyHistoryAdapterItemChanged();
        }

        /**
         * notifyItemChanged rebinds the single row, which brings back the row that was swiped
         * away. A null activity or adapter skips the refresh.
         */
        private void notifyHistoryAdapterItemChanged() {
            HistoryActivity activity = (HistoryActivity) this.getActivity();
            if (activity != null) {
                if (activity.mHistoryAdapter != null) {
                    activity.mHistoryAdapter.notifyItemChanged(this.position);
                }
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final HistoryActivity activity = (HistoryActivity) this.getActivity();
            // Requires the list to be loaded and the stored position to still be in range of it.
            final HistoryRecord record = activity.getHistoryRecords().get(this.position);
            // The message gets two arguments: the result text and title joined by a comma, then
            // the timestamp subtitle.
            String recordDescription = record.getTestResultDescription() + ", " + record.getRecordTitle();
            String recordTimestamp = record.getRecordSubtitle();

            return new AlertDialog.Builder(this.getActivity()).
                    setTitle(R.string.dialog_history_confirmDeleteEntry_title).
                    setMessage(this.getString(R.string.dialog_history_confirmDeleteEntry_message, recordDescription, recordTimestamp)).
                    setPositiveButton(
                            R.string.dialog_history_confirmDeleteEntry_positive,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The Realm instance is closed by try-with-resources once the
                                    // transaction commits. If no RealmTest has this testID,
                                    // nothing is deleted in Realm, but the list entry below is
                                    // still removed.
                                    try (Realm realm = Realm.getDefaultInstance()) {
                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                RealmTest test = realm.where(RealmTest.class)
                                                        .equalTo("testID", record.testID)
                                                        .findFirst();
                                                if (test != null) {
                                                    test.deleteCleanly();
                                                }
                                            }
                                        });
                                    }

                                    // The row is removed from the list first, then announced at
                                    // the same index, so rows below slide up and each later row's
                                    // position drops by one; a full refresh would lose the removal
                                    // animation.
                                    activity.getHistoryRecords().remove(position);
                                    activity.mHistoryAdapter.notifyItemRemoved(position);

                                    if (activity.getHistoryRecords().size() == 0) {
                                        activity.showEmptyDataWarning();
                                    }
                                }
                            }
                    ).
                    setNegativeButton(
                            R.string.dialog_history_confirmDeleteEntry_negative,
                            new DialogInterface.OnClickListener() {
                                // Cancel does the same as dismissing: it rebinds the swiped row so
                                // it shows again.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    notifyHistoryAdapterItemChanged();
                                }
                            }
                    ).
                    create();
        }
    }

    //endregion

    //region ConfirmClearHistoryDialogFragment

    public static class ConfirmClearHistoryDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(this.getActivity()).
                    setTitle(R.string.dialog_history_confirmClearAll_title).
                    setMessage(R.string.dialog_history_confirmClearAll_message).
                    setPositiveButton(
                            R.string.dialog_history_confirmClearAll_positive,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try (Realm realm = Realm.getDefaultInstance()) {
                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                // Only finished tests and their selections, so an
                                                // unfinished test can still be resumed.
                                                for (RealmTest realmTest : realm.where(RealmTest.class).equalTo("finished", true).findAll()) {
                                                    realmTest.deleteCleanly();
                                                }
                                            }
                                        });
                                    }

                                    // Clears the shared list in place, so the ViewModel sees the
                                    // change too. The list only ever held finished tests, so
                                    // unfinished tests kept in Realm never appeared in it.
                                    HistoryActivity activity = (HistoryActivity) ConfirmClearHistoryDialogFragment.this.getActivity();
                                    activity.getHistoryRecords().clear();
                                    activity.mHistoryAdapter.notifyDataSetChanged();
                                    activity.showEmptyDataWarning();
                                }
                            }
                    ).
                    setNegativeButton(
                            R.string.dialog_history_confirmClearAll_negative,
                            null
                    ).
                    create();
        }
    }

    //endregion

    //region ItemTouchHelper.SimpleCallBack

    private static class HistoryRecyclerViewItemTouchCallBack extends ItemTouchHelper.SimpleCallback {
        /**
         * Pixel gap between the "delete" label and the row's right edge.
         */
        private static final int DELETE_TEXT_RIGHT_MARGIN = 32;

        private WeakReference<HistoryActivity> historyActivityWeakReference;
        private Paint deleteTextPaint;
        private Rect deleteTextBounds;
        private String deleteText;
        private int backgroundColor;

        public HistoryRecyclerViewItemTouchCallBack(int dragDirs, int swipeDirs, HistoryActivity activity) {
            super(dragDirs, swipeDirs);
            historyActivityWeakReference = new WeakReference<>(activity);
            // Colour, string and text size are set up once here, so onChildDraw, which runs on
            // every frame of a swipe, creates no objects.
            backgroundColor = activity.getResources().getColor(R.color.colorFailText);
            deleteText = activity.getResources().getString(R.string.history_viewHolder_delete_entry);
            deleteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            deleteTextPaint.setColor(Color.WHITE);
            deleteTextPaint.setTextSize(36.0f);
            deleteTextBounds = new Rect();
            // Measures the label at 36 px; onChildDraw uses the width to right-align it and the
            // height to centre it vertically.
            deleteTextPaint.getTextBounds(deleteText, 0, deleteText.length(), deleteTextBounds);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDirection) {
            // Deletion waits for confirmation; ItemTouchHelper has already slid the row out, and
            // the dialog's cancel path brings it back.
            if (this.historyActivityWeakReference.get() != null) {
                ConfirmDeleteEntryDialogFragment dialogFragment = ConfirmDeleteEntryDialogFragment.newInstance(viewHolder.getAdapterPosition());
                dialogFragment.show(this.historyActivityWeakReference.get().getSupportFragmentManager(), "ConfirmDeleteEntryDialogFragment");
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // super applies the dX translation to the row; the code below then paints the strip
            // the row has uncovered.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;

                // dX is negative for a left swipe. With right edge 1080 and dX -300, the clip
                // spans x 780 to 1080, so the red fill covers only the uncovered strip and not the
                // shifted row.
                c.clipRect(
                        itemView.getRight() + dX,
                        itemView.getTop(),
                        itemView.getRight(),
                        itemView.getBottom());

                c.drawColor(this.backgroundColor);

                // x puts the label's right end 32 px from the edge: 1080 - 120 wide - 32 = 928. y
                // is the row's centre plus half the text height: a row from 200 to 320 has centre
                // 260, and a text 26 px high gives baseline 273.
                c.drawText(
                        this.deleteText,
                        itemView.getRight() - this.deleteTextBounds.width() - DELETE_TEXT_RIGHT_MARGIN,
                        itemView.getBottom() - itemView.getHeight() / 2.0f + this.deleteTextBounds.height() / 2.0f,
                        deleteTextPaint);
            }
        }
    }

    //endregion

    //region LoadHistoryRecordsTask

    private static class LoadHistoryRecordsTask extends AsyncTask<Void, Void, ArrayList<HistoryRecord>> {
        private WeakReference<HistoryActivity> historyActivityWeakReference;
        private WeakReference<Context> applicationContextWeakReference;

        public LoadHistoryRecordsTask(HistoryActivity activity) {
            historyActivityWeakReference = new WeakReference<>(activity);
            applicationContextWeakReference = new WeakReference<>(activity.getApplicationContext());
        }

        @Override
        protected ArrayList<HistoryRecord> doInBackground(Void... voids) {
            ArrayList<HistoryRecord> historyRecords = new ArrayList<HistoryRecord>();

            // Must wait until SubjectManager finishes loading its data
            try {
                // Blocks this background thread until SubjectManager's latch is released, because
                // subjects supply each record's title and passing percentage. If interrupted, an
                // empty list is returned and the activity treats it as no history.
                SubjectManager.getInstance().getDataLoadingLatch().await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return historyRecords;
            }

            try (Realm realm = Realm.getDefaultInstance()) {
                // Only finished tests are listed, newest finishedDate first.
                for (RealmTest realmTest : realm.where(RealmTest.class).equalTo("finished", true).findAll().sort("finishedDate", Sort.DESCENDING)) {
                    // Generate KPPTest
                    KPPTest test = KPPTest.fromRealmTest(realmTest, true);
                    // A test that cannot be rebuilt is logged, then deleted in its own short
                    // transaction, and skipped.
                    if (test == null) {
                        // RealmTest is corrupted, just remove it
                        // noinspection ConstantConditions
                        Util.firebaseLogCorruptedTest(historyActivityWeakReference.get(), realmTest.getSubjectID());

                        realm.beginTransaction();
                        realmTest.deleteCleanly();
                        realm.commitTransaction();
                        continue;
                    }

                    // Generate Subject
                    Subject subject = SubjectManager.getInstance().getSubjectWithID(test.getSubjectID());
                    // A test whose subject is unknown is left out of the list but kept in Realm.
                    if (subject != null) {
                        // Generate record
                        String recordTitle = test.getQuestionsAnsweredCorrectlyCount() + "/" + test.getQuestions().size() + " - " + subject.getTitle();
                        // Formatted with the device's default locale, date and time together.
                        String recordSubtitle = DateFormat.getDateTimeInstance().format(realmTest.getFinishedDate());
                        HistoryRecord record = new HistoryRecord(test.getId(), test.isPassed(subject.getPassingPercentage()), test.getResultDescription(applicationContextWeakReference.get(), subject.getPassingPercentage()), recordTitle, recordSubtitle);
                        historyRecords.add(record);
                    }
                }
            }

            return historyRecords;
        }

        @Override
        protected void onPostExecute(ArrayList<HistoryRecord> historyRecords) {
            super.onPostExecute(historyRecords);

            if (historyActivityWeakReference != null) {
                if (historyActivityWeakReference.get() != null) {
                    historyActivityWeakReference.get().setHistoryRecords(historyRecords);
                }
            }
        }
    }

    //endregion

    //region Animation

    private void showEmptyDataWarning() {
        ImageView imageView = findViewById(R.id.emptyDataImageView);
        TextView textView = findViewById(R.id.emptyDataTextView);

        if (imageView != null && textView != null) {
            AnimatorSet animatorSet = new AnimatorSet();

            ObjectAnimator imageViewAnimator = ObjectAnimator.ofFloat(imageView, View.ALPHA, 0.0f, 1.0f).setDuration(500);
            ObjectAnimator textViewAnimator = ObjectAnimator.ofFloat(textView, View.ALPHA, 0.0f, 1.0f).setDuration(500);

            animatorSet.play(imageViewAnimator).with(textViewAnimator);
            animatorSet.start();
        }
    }

    //endregion

    //region KPPBaseActivity

    @Override
    protected String getActionBarTitle() {
        // KPPBaseActivity rejects a null or empty title when the content view is set.
        return "History";
    }

    //endregion

    //region HistoryActivityViewModel

    public static class HistoryActivityViewModel extends ViewModel {
        private ArrayList<HistoryRecord> historyRecords;

        public ArrayList<HistoryRecord> getHistoryRecords() {
            return historyRecords;
        }

        public void setHistoryRecords(ArrayList<HistoryRecord> historyRecords) {
            this.historyRecords = historyRecords;
        }
    }

    //endregion
}
