/*
 * Lets the user pick one question from a list supplied by the launching activity, and hands back
 * its position. The caller puts a parcelled list of entries, a display style and optionally a
 * start position into the intent. onCreate reads them, and the adapter pulls the entries and style
 * back from the activity through weak references when binding rows. Tapping a row sets RESULT_OK
 * with that row's adapter position under CHOSEN_QUESTION_POSITION and finishes. A saved-state flag
 * makes the initial scroll happen once, not again after the activity is recreated.
 */
package com.sysato.kpptest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChooseQuestionActivity extends KPPBaseActivity {

    public static final int REQUEST_CODE = 1000;
    public static final String CHOSEN_QUESTION_POSITION = "CHOSEN_QUESTION_POSITION";

    /**
     * Intent extras the launching activity fills: STYLE_KEY holds a ChooseQuestionActivityStyle,
     * ENTRIES_KEY an ArrayList of ChooseQuestionEntry, and START_POSITION_KEY an int row index.
     */
    public static final String STYLE_KEY = "STYLE_KEY";
    public static final String ENTRIES_KEY = "ENTRIES_KEY";
    public static final String START_POSITION_KEY = "START_POSITION_KEY";
    private static final String DID_SET_START_POSITION_STATE_KEY = "DID_SET_START_POSITION_STATE_KEY";

    private static final String TAG = "ChooseQuestionActivity";

    /**
     * SHOW_ANSWER_SELECTED marks only answered rows with a blue tick. SHOW_CORRECTNESS marks every
     * row with either a green tick or a red cross.
     */
    public enum ChooseQuestionActivityStyle {
        SHOW_ANSWER_SELECTED,
        SHOW_CORRECTNESS
    }

    /**
     * Snapshot of a question reduced to what a list row needs, so it can travel inside an intent
     * as a Parcelable.
     */
    public static class ChooseQuestionEntry implements Parcelable {

        private String title;
        private String subtitle;
        private boolean isAnswered;
        private boolean isAnsweredCorrectly;

        public ChooseQuestionEntry(Question question) {
            this.title = question.getTitle();
            // The subtitle is the HTML-stripped content cut to 50 characters plus an ellipsis. For
            // example, 80 characters become the first 50 followed by "...", while content of
            // exactly 50 characters stays unchanged.
            String strippedContent = Util.stripHtml(question.getContent());
            if (strippedContent.length() > 50) {
                this.subtitle = strippedContent.substring(0, 50) + "...";
            } else {
                this.subtitle = strippedContent;
            }
            // A question counts as answered when it has any selected answer, whether or not that
            // answer is correct.
            this.isAnswered = question.getSelectedAnswer() != null;
            this.isAnsweredCorrectly = question.isAnsweredCorrectly();
        }

        /**
         * Reads fields in the same order writeToParcel writes them; changing one order without the
         * other mixes up the fields. Booleans travel as the ints 1 and 0.
         */
        private ChooseQuestionEntry(Parcel source) {
            this.title = source.readString();
            this.subtitle = source.readString();
            this.isAnswered = source.readInt() == 1;
            this.isAnsweredCorrectly = source.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.subtitle);
            dest.writeInt(this.isAnswered ? 1 : 0);
            dest.writeInt(this.isAnsweredCorrectly ? 1 : 0);
        }

        public static final Creator<ChooseQuestionEntry> CREATOR = new Creator<ChooseQuestionEntry>() {
            @Override
            public ChooseQuestionEntry createFromParcel(Parcel source) {
                return new ChooseQuestionEntry(source);
            }

            @Override
            public ChooseQuestionEntry[] newArray(int size) {
                return new ChooseQuestionEntry[size];
            }
        };
    }

    public static class ChooseQuestionRecyclerViewAdapter extends RecyclerView.Adapter<ChooseQuestionViewHolder> {

        private WeakReference<ChooseQuestionActivity> activityWeakReference;

        public ChooseQuestionRecyclerViewAdapter(ChooseQuestionActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public ChooseQuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_choose_question, parent, false);
            return new ChooseQuestionViewHolder(view, activityWeakReference.get());
        }

        @Override
        public void onBindViewHolder(ChooseQuestionViewHolder holder, int position) {
            // With the activity collected, the row is left unbound.
            if (activityWeakReference.get() == null) {
                return;
            }

            ChooseQuestionEntry entry = activityWeakReference.get().mEntries.get(position);
            holder.titleTextView.setText(entry.title);
            holder.subtitleTextView.setText(entry.subtitle);

            // Clears the icon first because holders are recycled and could still show the previous
            // row's tick or cross.
            holder.rightImageView.setImageResource(android.R.color.transparent);
            // The style is read from the intent on every bind. Without a style extra, the row
            // keeps no icon.
            ChooseQuestionActivityStyle style = (ChooseQuestionActivityStyle) activityWeakReference.get().getIntent().getSerializableExtra(STYLE_KEY);

            if (style != null) {
                switch (style) {
                    case SHOW_ANSWER_SELECTED:
                        if (entry.isAnswered) {
                            holder.rightImageView.setImageResource(R.drawable.ic_blue_tick);
                        }
                        break;
                    case SHOW_CORRECTNESS:
                        if (entry.isAnsweredCorrectly) {
                            holder.rightImageView.setImageResource(R.drawable.ic_green_tick);
                        } else {
                            holder.rightImageView.setImageResource(R.drawable.ic_red_cross);
                        }
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero rows once the activity has been collected.
            if (activityWeakReference.get() != null) {
                return activityWeakReference.get().mEntries.size();
            } else {
                return 0;
            }
        }
    }

    public static class ChooseQuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private WeakReference<ChooseQuestionActivity> activityWeakReference;
        private TextView titleTextView, subtitleTextView;
        private ImageView rightImageView;

        public ChooseQuestionViewHolder(View itemView, ChooseQuestionActivity activity) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.activityWeakReference = new WeakReference<>(activity);
            titleTextView = itemView.findViewById(R.id.chooseQuestionViewHolderTitle);
            subtitleTextView = itemView.findViewById(R.id.chooseQuestionViewHolderSubtitle);
            rightImageView = itemView.findViewById(R.id.chooseQuestionViewHolderRightImage);
        }

        @Override
        public void onClick(View view) {
            if (activityWeakReference.get() != null) {
                ChooseQuestionActivity activity = activityWeakReference.get();
                Intent data = new Intent();
                // The adapter position follows the order of the ENTRIES_KEY list, so the result is
                // an index into that list.
                data.putExtra(CHOSEN_QUESTION_POSITION, getAdapterPosition());
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        }
    }

    private RecyclerView mRecyclerView;
    private ChooseQuestionRecyclerViewAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<ChooseQuestionEntry> mEntries;

    /**
     * True once the start-position scroll has been handled; it is saved across recreation so the
     * scroll is not repeated.
     */
    private boolean didSetStartPosition = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_question);

        // After a rotation the flag comes back true, so the list keeps the user's scroll instead
        // of jumping back to the start position.
        if (savedInstanceState != null) {
            didSetStartPosition = savedInstanceState.getBoolean(DID_SET_START_POSITION_STATE_KEY);
        }

        mRecyclerView = findViewById(R.id.chooseQuestionRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ChooseQuestionRecyclerViewAdapter(this);
        // Entries are assigned before setAdapter, so the adapter already sees the list when it
        // first counts rows.
        mEntries = getIntent().getParcelableArrayListExtra(ENTRIES_KEY);
        mRecyclerView.setAdapter(mAdapter);

        if (!didSetStartPosition) {
            // The default -1 means no start position was passed, and the list then opens at the
            // top.
            int startPosition = getIntent().getIntExtra(START_POSITION_KEY, -1);
            if (startPosition != -1) {
                mLayoutManager.scrollToPosition(startPosition);
            }
            // Set even when no position was given, so a later recreation never scrolls.
            didSetStartPosition = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(DID_SET_START_POSITION_STATE_KEY, didSetStartPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getActionBarTitle() {
        return "Questions";
    }
}
