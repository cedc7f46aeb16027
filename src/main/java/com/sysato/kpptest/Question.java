/*
 * Holds a question's text, its answers, the correct answer and the user's selection. The copy
 * constructors give each copy its own answer list and selection but the same Answer objects, which
 * cannot change. isAnsweredCorrectly compares the selection with the correct answer by value. The
 * Parcel constructor mirrors writeToParcel field for field so that questions can pass between
 * screens.
 */
package com.sysato.kpptest;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * A question with its answers, the correct one and the one the user selected, if any. Answers are
 * immutable, so copies share them; only the selection changes.
 */
public class Question implements Parcelable {
    private final String id;
    private final String title;
    private final String content;
    /**
     * Copied in the constructor, so later changes to the caller's list do not reach it; getAnswers
     * still hands out this list itself.
     */
    private final ArrayList<Answer> answers;
    private final Answer correctAnswer;
    @Nullable
    private Answer selectedAnswer;

    public Question(@NonNull String id, @NonNull String title, @NonNull String content, @NonNull ArrayList<Answer> answers, @NonNull Answer correctAnswer, @Nullable Answer selectedAnswer) {
        this.id = id;
        this.title = title;
        this.content = content;
        // Shallow copy: a new list holding the same Answer objects.
        this.answers = new ArrayList<>(answers);
        this.correctAnswer = correctAnswer;
        this.selectedAnswer = selectedAnswer;
    }

    public Question(@NonNull Question copy) {
        // Copies every field, including the current selection.
        this(copy, copy.getTitle());
    }

    public Question(@NonNull Question copy, @NonNull String title) {
        // Fields come through the getters, and the main constructor copies the answer list once
        // more.
        this(copy.getId(), title, copy.getContent(), copy.getAnswers(), copy.getCorrectAnswer(), copy.getSelectedAnswer());
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getContent() {
        return content;
    }

    @NonNull
    public ArrayList<Answer> getAnswers() {
        // Returns the internal list, not a copy; a caller's changes alter this question and its
        // equals and hashCode.
        return answers;
    }

    public Answer getCorrectAnswer() {
        return correctAnswer;
    }

    @Nullable
    public Answer getSelectedAnswer() {
        return selectedAnswer;
    }

    /**
     * null clears the selection.
     */
    public void selectAnswer(@Nullable Answer answer) {
        this.selectedAnswer = answer;
    }

    public boolean isAnsweredCorrectly() {
        // Compares by value, so an equal Answer with the same id and content counts as correct
        // even when it is a different object, such as one rebuilt from a Parcel.
        return selectedAnswer != null && selectedAnswer.equals(correctAnswer);
    }

    /**
     * Returns null when no answer of this question has the id.
     */
    @Nullable
    public Answer getAnswerWithID(@NonNull String answerID) {
        // Linear scan; if ids repeat, the first match wins.
        for (Answer answer : answers) {
            if (answer.getId().equals(answerID)) {
                return answer;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Question question = (Question) o;

        if (!id.equals(question.id)) return false;
        if (!title.equals(question.title)) return false;
        if (!content.equals(question.content)) return false;
        if (!answers.equals(question.answers)) return false;
        if (correctAnswer != null ? !correctAnswer.equals(question.correctAnswer) : question.correctAnswer != null)
            return false;
        // The selection takes part in equality, so selecting an answer changes equals and
        // hashCode; a Question used as a hash key must not have its selection changed.
        return selectedAnswer != null ? selectedAnswer.equals(question.selectedAnswer) : question.selectedAnswer == null;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + content.hashCode();
        result = 31 * result + answers.hashCode();
        result = 31 * result + (correctAnswer != null ? correctAnswer.hashCode() : 0);
        result = 31 * result + (selectedAnswer != null ? selectedAnswer.hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "Question{id='" + id + "', title='" + title + "', content='" + content + "'" +
                ", answers=" + answers +
                ", correctAnswer=" + correctAnswer +
                ", selectedAnswer=" + selectedAnswer + "}";
    }

    //////////////////////////////
    // Parcelable implementation
    protected Question(Parcel in) {
        // The read order must match writeToParcel.
        this.id = in.readString();
        this.title = in.readString();
        this.content = in.readString();
        // Pairs with writeTypedList and rebuilds each element through Answer.CREATOR.
        this.answers = in.createTypedArrayList(Answer.CREATOR);
        this.correctAnswer = in.readParcelable(Answer.class.getClassLoader());
        // A null written by writeToParcel is read back as null, so an unanswered question stays
        // unanswered.
        this.selectedAnswer = in.readParcelable(Answer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeTypedList(answers);
        // writeParcelable also writes each answer's class name, which readParcelable uses with the
        // given class loader to find Answer's CREATOR.
        dest.writeParcelable(correctAnswer, flags);
        dest.writeParcelable(selectedAnswer, flags);
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
    // end Parcelable implementation
    ////////////////////////////////
}
