/*
 * Immutable id-plus-content value that passes between screens as a Parcelable. Equality and hash
 * both combine id and content, so two answers match only when both strings match. The private
 * Parcel constructor reads the two strings in the order writeToParcel writes them, and CREATOR is
 * how the platform rebuilds an instance.
 */
package com.sysato.kpptest;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * One answer of a question: its id within the question and its HTML content.
 */
public class Answer implements Parcelable {
    /**
     * Compared by Question.getAnswerWithID to look an answer up by its id.
     */
    private final String id;
    private final String content;

    public Answer(@NonNull String id, @NonNull String content) {
        this.id = id;
        this.content = content;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Answer answer = (Answer) o;

        // equals and hashCode both use id and content; keep them in step so hash-based collections
        // stay consistent.
        if (!id.equals(answer.id)) return false;
        return content.equals(answer.content);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + content.hashCode();
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "Answer{id='" + id + "', content='" + content + "'}";
    }

    //////////////////////////////
    // Parcelable implementation
    private Answer(Parcel in) {
        // Reads must follow writeToParcel's order: id first, then content.
        this.id = in.readString();
        this.content = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(content);
    }

    /**
     * The platform looks up this public static field by name to rebuild Answers, for example from
     * Question's typed list.
     */
    public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel in) {
            return new Answer(in);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };
    // end Parcelable implementation
    ////////////////////////////////
}
