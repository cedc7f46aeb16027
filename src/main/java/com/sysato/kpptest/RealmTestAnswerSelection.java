/*
 * Realm row pairing a question id with the id of the answer chosen for it within one stored test.
 * RealmTest's converting constructor creates these rows, and each one reaches its owning test
 * through a Realm backlink rather than a stored field.
 */
package com.sysato.kpptest;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

public class RealmTestAnswerSelection extends RealmObject {
    @PrimaryKey
    private String entryID;

    private String questionID;
    private String answerID;

    // filled in by Realm with the tests whose answerSelections contain this entry
    @LinkingObjects("answerSelections")
    private final RealmResults<RealmTest> owner = null;

    public RealmTestAnswerSelection() {
    }

    public RealmTestAnswerSelection(String entryId, Question question) {
        this.setEntryID(entryId);
        this.setQuestionID(question.getId());
        // answerID is stored as null when the question has no selected answer.
        this.setAnswerID(question.getSelectedAnswer() != null ? question.getSelectedAnswer().getId() : null);
    }

    public String getEntryID() {
        return entryID;
    }

    public void setEntryID(String entryID) {
        this.entryID = entryID;
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getAnswerID() {
        return answerID;
    }

    public void setAnswerID(String answerID) {
        this.answerID = answerID;
    }

    /**
     * Filled by Realm only for managed objects; an unmanaged instance keeps the null initializer.
     */
    public RealmResults<RealmTest> getOwner() {
        return owner;
    }
}
