/*
 * Realm-persisted record of a KPPTest holding its id, subject, time used, finished flag and date,
 * plus one RealmTestAnswerSelection per question recording the chosen answer. The converting
 * constructor builds this object graph in memory for insertion, and deleteCleanly removes the
 * record together with its selection rows.
 */
package com.sysato.kpptest;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

public class RealmTest extends RealmObject {

    /**
     * Primary key, so at most one stored record exists per test id; RealmUtil looks tests up by
     * this field.
     */
    @PrimaryKey
    private String testID;
    private String subjectID;
    private long timeUsedInSeconds;
    private RealmList<RealmTestAnswerSelection> answerSelections;
    private boolean finished;
    private Date finishedDate;

    /**
     * Realm needs a no-argument constructor to create managed instances.
     */
    public RealmTest() {
    }

    /**
     * Each question gets a new selection keyed by a fresh random UUID, so repeated saves never
     * collide on entry ids; a 20-question test yields 20 selections in question order.
     */
    public RealmTest(KPPTest kppTest, boolean finished, Date finishedDate) {
        this.setTestID(kppTest.getId());
        this.setSubjectID(kppTest.getSubjectID());
        this.setTimeUsedInSeconds(kppTest.getTimeUsedInSeconds());

        this.setAnswerSelections(new RealmList<RealmTestAnswerSelection>());
        for (Question question : kppTest.getQuestions()) {
            RealmTestAnswerSelection realmTestAnswerSelection = new RealmTestAnswerSelection(UUID.randomUUID().toString(), question);
            this.getAnswerSelections().add(realmTestAnswerSelection);
        }

        this.setFinished(finished);
        this.setFinishedDate(finishedDate);
    }

    /**
     * Selections are deleted first, since deleting only the test would leave its selection rows
     * behind as separate objects; it must run inside a write transaction on a managed instance.
     */
    public void deleteCleanly() {
        this.getAnswerSelections().deleteAllFromRealm();
        this.deleteFromRealm();
    }

    public String getTestID() {
        return testID;
    }

    public void setTestID(String testID) {
        this.testID = testID;
    }

    public String getSubjectID() {
        return subjectID;
    }

    public void setSubjectID(String subjectID) {
        this.subjectID = subjectID;
    }

    public long getTimeUsedInSeconds() {
        return timeUsedInSeconds;
    }

    public void setTimeUsedInSeconds(long timeUsedInSeconds) {
        this.timeUsedInSeconds = timeUsedInSeconds;
    }

    public RealmList<RealmTestAnswerSelection> getAnswerSelections() {
        return answerSelections;
    }

    public void setAnswerSelections(RealmList<RealmTestAnswerSelection> answerSelections) {
        this.answerSelections = answerSelections;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Date getFinishedDate() {
        return finishedDate;
    }

    public void setFinishedDate(Date finishedDate) {
        this.finishedDate = finishedDate;
    }
}
