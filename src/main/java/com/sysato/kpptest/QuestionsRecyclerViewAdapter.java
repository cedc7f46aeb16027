/*
 * RecyclerView adapter that holds no data: item count, row binding and row clicks all go to a
 * QuestionRecyclerViewDelegate held through a WeakReference. Each view holder keeps a weak
 * reference back to the adapter and sends taps on its row to questionViewHolderClicked, which
 * passes them on to the delegate. Once the delegate has been garbage collected, the list reports
 * zero items and clicks are ignored.
 */
package com.sysato.kpptest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class QuestionsRecyclerViewAdapter extends RecyclerView.Adapter<QuestionsRecyclerViewAdapter.QuestionViewHolder> {
    private static final String TAG = "QuestionsRecyclerViewAd";

    /**
     * Caches the row's two text views and two image views so the delegate can fill them without
     * repeated lookups; the whole row view is the click target.
     */
    public static class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mQuestionTitleTextView;
        public TextView mQuestionSubtitleTextView;
        public ImageView mRightImageView;
        public ImageView mLeftImageView;

        /**
         * The weak reference does not keep the adapter reachable; if the adapter has been
         * collected, a click does nothing.
         */
        private WeakReference<QuestionsRecyclerViewAdapter> adapterWeakReference;

        public QuestionViewHolder(View itemView, QuestionsRecyclerViewAdapter adapter) {
            super(itemView);
            mQuestionTitleTextView = itemView.findViewById(R.id.recyclerItemTitle);
            mQuestionSubtitleTextView = itemView.findViewById(R.id.recyclerItemSubtitle);
            mRightImageView = itemView.findViewById(R.id.recyclerItemRightImage);
            mLeftImageView = itemView.findViewById(R.id.recyclerItemLeftImage);

            // set adapter
            adapterWeakReference = new WeakReference<>(adapter);

            // set click listener
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (adapterWeakReference != null) {
                QuestionsRecyclerViewAdapter adapter = adapterWeakReference.get();
                if (adapter != null) {
                    adapter.questionViewHolderClicked(this);
                }
            }
        }
    }

    /**
     * Implemented by the screen that owns the questions; the position in setup is the adapter
     * position being bound.
     */
    public interface QuestionRecyclerViewDelegate {
        int questionRecyclerViewDelegateItemCount(QuestionsRecyclerViewAdapter adapter);
        void questionRecyclerViewDelegateSetupViewHolder(QuestionsRecyclerViewAdapter adapter, QuestionViewHolder holder, int position);
        void questionRecyclerViewDelegateViewHolderClicked(QuestionViewHolder holder);
    }

    /**
     * The adapter does not keep its delegate reachable; with the delegate gone, getItemCount
     * returns 0 and binding and clicks skip it.
     */
    private WeakReference<QuestionRecyclerViewDelegate> mDelegateWeakReference;

    public QuestionsRecyclerViewAdapter(QuestionRecyclerViewDelegate delegate) {
        super();

        mDelegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item, parent, false);
        return new QuestionViewHolder(itemView, QuestionsRecyclerViewAdapter.this);
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        // Holders are recycled, so every view is reset to empty text or a transparent image first;
        // whatever the delegate leaves untouched shows blank rather than another row's content.
        holder.mQuestionTitleTextView.setText("");
        holder.mQuestionSubtitleTextView.setText("");
        holder.mRightImageView.setImageResource(android.R.color.transparent);
        holder.mLeftImageView.setImageResource(android.R.color.transparent);

        // tell delegate to setup
        if (mDelegateWeakReference.get() != null) {
            mDelegateWeakReference.get().questionRecyclerViewDelegateSetupViewHolder(QuestionsRecyclerViewAdapter.this, holder, position);
        }
    }

    @Override
    public int getItemCount() {
        if(mDelegateWeakReference.get() == null) {
            return 0;
        }
        else{
            return mDelegateWeakReference.get().questionRecyclerViewDelegateItemCount(QuestionsRecyclerViewAdapter.this);
        }
    }

    public void questionViewHolderClicked(QuestionViewHolder holder) {
        // forward to delegate
        if (mDelegateWeakReference.get() != null) {
            mDelegateWeakReference.get().questionRecyclerViewDelegateViewHolderClicked(holder);
        }
    }
}
