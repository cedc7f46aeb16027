/*
 * Models one taken test: its ID, its subject ID, an ordered question list holding the user's
 * answer selections, and the elapsed time. It scores the test as the fraction of questions
 * answered correctly. It can be copied into new Question objects, sent between components as a
 * Parcelable, and rebuilt from a stored RealmTest by looking up each saved question in the
 * subject's question map through SubjectManager.
 */
package com.sysato.kpptest;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;

class KPPTest implements Parcelable {
    private final String id;
    private final String subjectID;
    private final ArrayList<Question> questions;
    /**
     * The only field with a setter; it also takes part in equals and hashCode, so changing it
     * changes equality.
     */
    private long timeUsedInSeconds;

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getSubjectID() {
        return subjectID;
    }

    @NonNull
    public ArrayList<Question> getQuestions() {
        // Returns the live list rather than a copy, so selecting answers on its items changes this
        // test's score.
        return questions;
    }

    public long getTimeUsedInSeconds() {
        return timeUsedInSeconds;
    }

    public void setTimeUsedInSeconds(long timeUsedInSeconds) {
        this.timeUsedInSeconds = timeUsedInSeconds;
    }

    public KPPTest(@NonNull String id, @NonNull String subjectID, @NonNull ArrayList<Question> questions, long timeUsedInSeconds) {
        this.id = id;
        this.subjectID = subjectID;
        this.questions = questions;
        this.timeUsedInSeconds = timeUsedInSeconds;
    }

    /**
     * Each question passes through Question's copy constructor into a new list, so the two tests
     * share neither the list nor any Question instance.
     */
    public KPPTest(@NonNull KPPTest other) {
        this.id = other.getId();
        this.subjectID = other.getSubjectID();
        this.timeUsedInSeconds = other.timeUsedInSeconds;
        ArrayList<Question> newQuestions = new ArrayList<>();
        for (Question oldQuestion : other.getQuestions()) {
            newQuestions.add(new Question(oldQuestion));
        }
        this.questions = newQuestions;
    }

    /**
     * Result lies in 0..1: 7 correct out of 10 questions gives 0.7. An empty test scores 0 instead
     * of dividing by zero.
     */
    public double getScore() {
        if (questions.size() == 0) {
            return 0;
        }
        return (double)getQuestionsAnsweredCorrectlyCount()/(double)questions.size();
    }

    public int getQuestionsAnsweredCorrectlyCount() {
        int correctlyAnswered = 0;
        for (Question question : questions) {
            if (question.isAnsweredCorrectly()) {
                correctlyAnswered++;
            }
        }
        return correctlyAnswered;
    }

    public String getResultDescription(@NonNull Context context, double requiredScoreForPass) {
        if (isPassed(requiredScoreForPass)) {
            return context.getString(R.string.test_passed);
        } else {
            return context.getString(R.string.test_failed);
        }
    }

    /**
     * requiredScoreForPass uses the same 0..1 scale as getScore. With 0.7 required, 7 of 10 passes
     * (0.7 >= 0.7) and 6 of 10 fails.
     */
    public boolean isPassed(double requiredScoreForPass) {
        return getScore() >= requiredScoreForPass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KPPTest kppTest = (KPPTest) o;

        // Compares all four fields, matching hashCode below; the question lists compare element by
        // element through Question.equals.
        if (timeUsedInSeconds != kppTest.timeUsedInSeconds) return false;
        if (!id.equals(kppTest.id)) return false;
        if (!subjectID.equals(kppTest.subjectID)) return false;
        return questions.equals(kppTest.questions);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + subjectID.hashCode();
        result = 31 * result + questions.hashCode();
        // Folds the 64-bit time into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (timeUsedInSeconds ^ (timeUsedInSeconds >>> 32));
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        String questionsString = "";
        for (int i = 0; i < questions.size(); i++) {
            if (i != 0) {
                questionsString += "\n\n";
            }
            // Entries are numbered from 0, like list positions, not like question titles.
            questionsString += "("+i+")" + String.valueOf(getQuestions().get(i));
        }
        return "{ KPPTest id='" + id + "', subjectID=" + subjectID + ", timeUsedInSeconds=" + timeUsedInSeconds + ",\n" +
                "questions.size()=" + questions.size() + ", getQuestionsAnsweredCorrectlyCount()="
                + getQuestionsAnsweredCorrectlyCount() + ", getScore()=" + getScore() + ", questions:"
                + "\n" + questionsString + "}";
    }

    //////////////////////////////
    // Parcelable implementation
    private KPPTest(Parcel in) {
        // Fields must be read in the same order writeToParcel writes them: id, subjectID,
        // questions, then time.
        this.id = in.readString();
        this.subjectID = in.readString();
        this.questions = in.createTypedArrayList(Question.CREATOR);
        this.timeUsedInSeconds = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(subjectID);
        dest.writeTypedList(questions);
        dest.writeLong(timeUsedInSeconds);
    }

    /**
     * Android looks up this static field by name to rebuild a KPPTest from a Parcel.
     */
    public static final Parcelable.Creator<KPPTest> CREATOR = new Parcelable.Creator<KPPTest>() {
        @Override
        public KPPTest createFromParcel(Parcel in) {
            return new KPPTest(in);
        }

        @Override
        public KPPTest[] newArray(int size) {
            return new KPPTest[size];
        }
    };
    // end Parcelable implementation
    ////////////////////////////////

    //////////////////////////////
    // Realm implementation
    @Nullable
    public static KPPTest fromRealmTest(@NonNull RealmTest rTest, boolean withTitlePrefix) {
        // Returns null when SubjectManager does not know the subject, or when any saved selection
        // names a question ID absent from that subject's map, so a partly rebuilt test is never
        // returned.
        SubjectManager subjectManager = SubjectManager.getInstance();
        Subject selectedSubject = subjectManager.getSubjectWithID(rTest.getSubjectID());
        if (selectedSubject == null) {
            return null;
        }

        LinkedHashMap<String, ReadOnlyQuestion> selectedSubjectQuestions = selectedSubject.getQuestionsMap(false);
        ArrayList<Question> questions = new ArrayList<>();
        String titlePrefix = selectedSubject.getQuestionTitlePrefix();
        // With withTitlePrefix, titles count from 1 in saved order; a prefix "Q" gives "Q 1", "Q
        // 2", and so on.
        int questionIndex = 1;
        for (RealmTestAnswerSelection answerSelection : rTest.getAnswerSelections()) {
            ReadOnlyQuestion potentialQuestion = selectedSubjectQuestions.get(answerSelection.getQuestionID());
            if (potentialQuestion == null) {
                return null;
            }
            Question question;
            if (withTitlePrefix) {
                String questionTitle = titlePrefix + " " + questionIndex;
                question = new Question(potentialQuestion, questionTitle);
            } else {
                question = new Question(potentialQuestion);
            }
            // A null answer ID leaves the question unanswered.
            if (answerSelection.getAnswerID() != null) {
                Answer a = question.getAnswerWithID(answerSelection.getAnswerID());
                question.selectAnswer(a);
            }
            questions.add(question);
            questionIndex++;
        }
        return new KPPTest(rTest.getTestID(),
                selectedSubject.getId(),
                questions,
                rTest.getTimeUsedInSeconds());
    }
    // end Realm implementation
    ////////////////////////////////
}
