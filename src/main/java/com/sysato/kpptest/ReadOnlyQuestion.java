/*
 * Question variant whose answer selection cannot change: both constructors defer entirely to
 * Question, and selectAnswer throws instead of recording a choice.
 */
package com.sysato.kpptest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class ReadOnlyQuestion extends Question {
    private static final String TAG = ReadOnlyQuestion.class.getSimpleName();

    public ReadOnlyQuestion(@NonNull String id, @NonNull String title, @NonNull String content, @NonNull ArrayList<Answer> answers, @NonNull Answer correctAnswer, @Nullable Answer selectedAnswer) {
        super(id, title, content, answers, correctAnswer, selectedAnswer);
    }

    public ReadOnlyQuestion(@NonNull Question copy) {
        super(copy);
    }

    @Override
    public void selectAnswer(@Nullable Answer answer) {
        throw new RuntimeException("ReadOnlyQuestion: ATTEMPTING TO MODIFY READ-ONLY QUESTION");
    }

    @Override
    public String toString() {
        return "ReadOnlyQuestion{" +
                super.toString() +
                '}';
    }
}
