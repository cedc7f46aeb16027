/*
 * Lists the subjects held by SubjectManager and stores the one the user taps as the current
 * subject. The adapter reads the subject list straight from SubjectManager and shows no rows until
 * that list exists. A background task blocks on SubjectManager's loading latch and, once released,
 * refreshes the adapter on the main thread. A tap is routed from the view holder back to the
 * activity, which saves the subject's id through KPPSharedPref, sets RESULT_OK and finishes.
 */
package com.sysato.kpptest;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class ChooseSubjectActivity extends KPPBaseActivity {

    private static class ChooseSubjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleTextView, subtitleTextView, recommendedTextView;
        private WeakReference<ChooseSubjectActivity> activityWeakReference;

        public ChooseSubjectViewHolder(View itemView, ChooseSubjectActivity activity) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.activityWeakReference = new WeakReference<>(activity);
            titleTextView = itemView.findViewById(R.id.subjectViewHolderTitle);
            subtitleTextView = itemView.findViewById(R.id.subjectViewHolderSubtitle);
            recommendedTextView = itemView.findViewById(R.id.subjectViewHolderRecommended);
        }

        @Override
        public void onClick(View view) {
            // Ignores the tap if the activity has already been collected.
            if (activityWeakReference.get() != null) {
                activityWeakReference.get().subjectViewHolderClicked(this);
            }
        }
    }

    private static class WaitForSubjectFinishedLoadingTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<ChooseSubjectActivity> activityWeakReference;

        public WaitForSubjectFinishedLoadingTask(ChooseSubjectActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                SubjectManager.getInstance().getDataLoadingLatch().await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The refresh is skipped if the activity was collected while the task waited.
            if (activityWeakReference.get() != null) {
                activityWeakReference.get().mAdapter.notifyDataSetChanged();
            }
        }
    }

    private static class ChooseSubjectRecyclerViewAdapter extends RecyclerView.Adapter<ChooseSubjectViewHolder> {

        private WeakReference<ChooseSubjectActivity> activityWeakReference;

        public ChooseSubjectRecyclerViewAdapter(ChooseSubjectActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public ChooseSubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_choose_subject, parent, false);
            return new ChooseSubjectViewHolder(view, activityWeakReference.get());
        }

        @Override
        public void onBindViewHolder(ChooseSubjectViewHolder holder, int position) {
            // Clears every field first because holders are recycled. If subjects are not loaded
            // yet, the row stays blank.
            holder.titleTextView.setText("");
            holder.subtitleTextView.setText("");
            holder.recommendedTextView.setVisibility(View.INVISIBLE);
            holder.recommendedTextView.setAlpha(0.0f);

            if (SubjectManager.getInstance() == null || SubjectManager.getInstance().getSubjects() == null) {
                return;
            }

            Subject subject = SubjectManager.getInstance().getSubjects().get(position);
            holder.titleTextView.setText(subject.getTitle());
            holder.subtitleTextView.setText(subject.getDescription());
            // The badge is shown only for recommended subjects. Visibility and alpha are both set
            // in each branch, so a recycled holder never keeps a previous row's badge.
            if (subject.isRecommended()) {
                holder.recommendedTextView.setVisibility(View.VISIBLE);
                holder.recommendedTextView.setAlpha(1.0f);
            } else {
                holder.recommendedTextView.setVisibility(View.INVISIBLE);
                holder.recommendedTextView.setAlpha(0.0f);
            }
        }

        @Override
        public int getItemCount() {
            // Zero until SubjectManager's list exists, so the list starts empty and fills when the
            // task calls notifyDataSetChanged.
            if (SubjectManager.getInstance() == null || SubjectManager.getInstance().getSubjects() == null) {
                return 0;
            } else {
                return SubjectManager.getInstance().getSubjects().size();
            }
        }
    }

    private RecyclerView mRecyclerView;
    private ChooseSubjectRecyclerViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_subject);

        mRecyclerView = findViewById(R.id.subjectRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new ChooseSubjectRecyclerViewAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        // Started after the adapter is attached, so the refresh it triggers has a list to update.
        new WaitForSubjectFinishedLoadingTask(this).execute();
    }

    private void subjectViewHolderClicked(ChooseSubjectViewHolder viewHolder) {
        // The adapter position indexes SubjectManager's list in the same order the adapter bound
        // it, so it picks the tapped subject.
        int selectedPosition = viewHolder.getAdapterPosition();
        KPPSharedPref.setCurrentSubjectPref(this, SubjectManager.getInstance().getSubjects().get(selectedPosition).getId());
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected String getActionBarTitle() {
        return "Choose Subject";
    }
}
