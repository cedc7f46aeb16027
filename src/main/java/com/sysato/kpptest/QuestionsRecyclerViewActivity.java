/*
 * Base for activities that show a vertical list of questions with dividers between rows. The
 * adapter is given this activity as its delegate, so subclasses supply row count, row contents and
 * click handling by implementing QuestionRecyclerViewDelegate.
 */
package com.sysato.kpptest;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class QuestionsRecyclerViewActivity extends KPPBaseActivity implements QuestionsRecyclerViewAdapter.QuestionRecyclerViewDelegate {
    protected RecyclerView mQuestionsRecyclerView;
    protected LinearLayoutManager mQuestionsLayoutManager;
    protected QuestionsRecyclerViewAdapter mQuestionsAdapter;

    @Override
    protected void didSetContentView() {
        // Runs after the layout is set, so questionsRecyclerView can be found; setHasFixedSize
        // tells RecyclerView that adapter changes do not alter its own size.
        super.didSetContentView();

        mQuestionsRecyclerView = findViewById(R.id.questionsRecyclerView);
        mQuestionsRecyclerView.setHasFixedSize(true);
        mQuestionsRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mQuestionsLayoutManager = new LinearLayoutManager(this);
        mQuestionsRecyclerView.setLayoutManager(mQuestionsLayoutManager);

        mQuestionsAdapter = new QuestionsRecyclerViewAdapter(this);
        mQuestionsRecyclerView.setAdapter(mQuestionsAdapter);
    }
}
