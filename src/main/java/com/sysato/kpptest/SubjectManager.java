/*
 * Loads each subject JSON file under the assets folder "subjects" into Subject objects on a
 * background AsyncTask and keeps them in one shared instance. init must be called first: it stores
 * the application context and starts the load, and later calls do nothing. Readers wait on the
 * CountDownLatch. It is counted down once, in onPostExecute on the main thread, after the list is
 * stored, so a thread returning from await sees the stored list. isReady checks the same latch
 * without blocking, while getSubjects and getSubjectWithID read the stored list.
 */
package com.sysato.kpptest;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SubjectManager {
    private static final String TAG = "SubjectManager";

    private static final String SUBJECT_PATH = "subjects";

    /**
     * Created eagerly, and the private constructor makes it the only instance, which is what every
     * static method works on.
     */
    private static final SubjectManager sharedInstance = new SubjectManager();

    /**
     * Set by init after the load task starts, so a second init neither replaces the context nor
     * starts a second load.
     */
    private boolean initialized = false;
    private WeakReference<Context> applicationContextWeakReference;
    /**
     * Count of one, released once by LoadQuestionDataTask.onPostExecute whether the stored list is
     * full, partial or null.
     */
    private CountDownLatch dataLoadingLatch = new CountDownLatch(1);
    /**
     * Null until the load task finishes, then the list that doInBackground returned.
     */
    private ArrayList<Subject> subjects;

    private SubjectManager() { }

    static SubjectManager getInstance() {
        return sharedInstance;
    }

    public static void init(Context context) {
        if (sharedInstance.initialized) {
            return;
        }
        // Only the application context is kept, held weakly, so no Activity passed in is retained.
        sharedInstance.applicationContextWeakReference = new WeakReference<>(context.getApplicationContext());
        new LoadQuestionDataTask(sharedInstance).execute();
        sharedInstance.initialized = true;
    }

    /**
     * Callers block on await() of this latch, as LoadHistoryTestTask does, until the subjects are
     * stored.
     */
    public CountDownLatch getDataLoadingLatch() {
        return dataLoadingLatch;
    }

    /**
     * True only after onPostExecute has run countDown; false while loading or if init was never
     * called.
     */
    public boolean isReady() {
        return dataLoadingLatch.getCount() == 0;
    }

    public ArrayList<Subject> getSubjects() {
        return this.subjects;
    }

    /**
     * Linear scan returning the first subject whose id equals the argument, or null if none
     * matches; with ids "a" and "b" and an argument of "b", it returns at index 1. Reads the list
     * stored by the load, so callers wait on the latch first.
     */
    public Subject getSubjectWithID(String id) {
        for (int i=0; i < this.subjects.size(); i++) {
            if (this.subjects.get(i).getId().equals(id)) return this.subjects.get(i);
        }
        return null;
    }

    /**
     * Holds the manager and context weakly so a pending task keeps neither alive; parsing runs off
     * the main thread and the result is handed back on it.
     */
    private static class LoadQuestionDataTask extends AsyncTask<Void, Void, ArrayList<Subject>> {
        private WeakReference<SubjectManager> managerWeakReference;
        private WeakReference<Context> contextWeakReference;

        public LoadQuestionDataTask(SubjectManager subjectManager) {
            this.managerWeakReference = new WeakReference<>(subjectManager);
            // Reads the context from the manager, so init must set applicationContextWeakReference
            // before building this task.
            this.contextWeakReference = new WeakReference<>(subjectManager.applicationContextWeakReference.get());
        }

        @Override
        protected ArrayList<Subject> doInBackground(Void... voids) {
            Context context = contextWeakReference.get();
            // With no context nothing can be read; null is returned, and onPostExecute stores it
            // and still releases the latch.
            if (context == null) return null;

            ArrayList<Subject> subjects = new ArrayList<>();
            try {
                // Iterate through the subjects folder and read each file into memory
                String[] subjectFilenames = context.getAssets().list(SUBJECT_PATH);
                // Each file becomes one subject, in the order AssetManager.list returns the names.
                for (String fileName : subjectFilenames) {
                    // Use try-with-resources statement to auto-close streams
                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    context.getAssets().open(SUBJECT_PATH+"/"+fileName),
                                    StandardCharsets.UTF_8))) {
                        StringBuilder subjectJsonStringBuilder = new StringBuilder();

                        String line;
                        // readLine drops line breaks and the lines are joined with no separator;
                        // JSON stays valid because newlines there are only whitespace.
                        while ((line = in.readLine()) != null) {
                            subjectJsonStringBuilder.append(line);
                        }

                        // Create the Subject object
                        JSONObject rootJsonObject = new JSONObject(subjectJsonStringBuilder.toString());
                        // Each get call throws JSONException for a missing or wrongly typed key,
                        // which ends the whole load at the outer catch.
                        String id = rootJsonObject.getString("id");
                        String title = rootJsonObject.getString("title");
                        String description = rootJsonObject.getString("description");
                        String language = rootJsonObject.getString("language");
                        boolean isRecommended = rootJsonObject.getBoolean("isRecommended");
                        long testDuration = rootJsonObject.getLong("testDuration");
                        double passingPercentage = rootJsonObject.getDouble("passingPercentage");

                        // Copied element by element as ints; its meaning is left to Subject.
                        ArrayList<Integer> testQuestionsDistribution = new ArrayList<>();
                        JSONArray testQuestionsDistributionJSONArray = rootJsonObject.getJSONArray("testQuestionsDistribution");
                        for (int i=0; i<testQuestionsDistributionJSONArray.length(); i++) {
                            testQuestionsDistribution.add(testQuestionsDistributionJSONArray.getInt(i));
                        }

                        ArrayList<Subject.SubjectQuestion> questions = new ArrayList<>();
                        JSONArray questionsJSONArray = rootJsonObject.getJSONArray("questions");

                        for (int i=0; i< questionsJSONArray.length(); i++) {
                            JSONObject questionJSONObject = questionsJSONArray.getJSONObject(i);

                            String questionID;
                            String questionContent;
                            int sectionIndex;
                            int sortedIndex;
                            String correctAnswerID;
                            boolean active;

                            // Like the other fields, a bad question field goes on to the outer
                            // catch, so onPostExecute still runs and the latch is released.
                            try {
                                questionID = questionJSONObject.getString("id");
                                questionContent = questionJSONObject.getString("content");
                                sectionIndex = questionJSONObject.getInt("sectionIndex");
                                sortedIndex = questionJSONObject.getInt("sortedIndex");
                                correctAnswerID = questionJSONObject.getString("correctAnsID");
                                active = questionJSONObject.getBoolean("active");
                            }
                            catch (JSONException e) {
                                Log.e(TAG, "doInBackground: ", e );
                                // Rethrown after logging so the outer catch, not this one, decides
                                // how the load ends.
                                throw e;
                            }

                            ArrayList<Subject.SubjectAnswer> answers = new ArrayList<>();

                            JSONArray answersJSONArray = questionJSONObject.getJSONArray("answers");
                            for (int j=0; j<answersJSONArray.length(); j++) {
                                JSONObject answerJSONObject = answersJSONArray.getJSONObject(j);

                                String answerID = answerJSONObject.getString("id");
                                String answerContent = answerJSONObject.getString("content");

                                Subject.SubjectAnswer answer = new Subject.SubjectAnswer(answerID, answerContent);
                                answers.add(answer);
                            }

                            Subject.SubjectQuestion subjectQuestion = new Subject.SubjectQuestion(questionID, questionContent, sectionIndex, sortedIndex, correctAnswerID, answers, active);
                            questions.add(subjectQuestion);
                        }

                        Subject subject = new Subject(id, title, description, language, isRecommended, testDuration, passingPercentage, testQuestionsDistribution, questions);
                        subjects.add(subject);
                    }
                }
            } catch (IOException e) {
                // On an I/O or JSON error the loop stops; subjects parsed from earlier files are
                // still returned, and later files are skipped.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return subjects;
        }

        @Override
        protected void onPostExecute(ArrayList<Subject> subjects) {
            super.onPostExecute(subjects);
            // The manager here is always the static shared instance, so the reference stays set;
            // the list is stored before countDown so that waiters see it.
            if (this.managerWeakReference.get() != null) {
                this.managerWeakReference.get().subjects = subjects;
                this.managerWeakReference.get().dataLoadingLatch.countDown();
            }
        }
    }
}
