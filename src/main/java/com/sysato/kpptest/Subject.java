/*
 * Holds a subject's settings and converts its raw SubjectQuestion list into ReadOnlyQuestion
 * objects, built once in the constructor. Each question is indexed two ways, by its ID and by its
 * section index, and each index exists twice: one covering every question and one covering only
 * active ones, all sharing the same ReadOnlyQuestion instances. Subject's collection getters hand
 * out new collections, so callers cannot change the indexes, though the questions inside are
 * shared. The nested SubjectQuestion and SubjectAnswer classes carry the raw data with value-based
 * equals and hashCode.
 */
package com.sysato.kpptest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Subject {

    private static final String TAG = Subject.class.getSimpleName();

    //<editor-fold desc="Public accessible field properties">
    private final String id;
    /**
     * Settings below are fixed at construction; only getLanguage is used elsewhere in this class,
     * to choose the title prefix.
     */
    private final String title;
    private final String description;
    private final String language;
    private final boolean isRecommended;
    private final long testDuration;
    private final double passingPercentage;
    /**
     * Stored as passed in; the getter returns a copy.
     */
    private final ArrayList<Integer> testQuestionsDistribution;
    //</editor-fold>

    private final ArrayList<SubjectQuestion> subjectQuestions;

    /**
     * Keyed by the ID the ReadOnlyQuestion reports, in input order; a repeated ID replaces the
     * earlier entry in place, while the section lists keep both questions.
     */
    private final LinkedHashMap<String, ReadOnlyQuestion> questionsMap;
    /**
     * Section index to its questions, with sections in order of first appearance and questions in
     * input order within each.
     */
    private final LinkedHashMap<Integer, ArrayList<ReadOnlyQuestion>> sections;
    /**
     * Same as questionsMap but limited to questions whose SubjectQuestion is active.
     */
    private final LinkedHashMap<String, ReadOnlyQuestion> activeQuestionsMap;
    /**
     * Same as sections but limited to active questions, so a section with no active question has
     * no entry here.
     */
    private final LinkedHashMap<Integer, ArrayList<ReadOnlyQuestion>> activeSections;

    /**
     * All four indexes are filled in a single pass over subjectQuestions, so the list must not be
     * null; an empty list leaves every index empty.
     */
    public Subject(String id,
                   String title,
                   String description,
                   String language,
                   boolean isRecommended,
                   long testDuration,
                   double passingPercentage,
                   ArrayList<Integer> testQuestionsDistribution,
                   ArrayList<SubjectQuestion> subjectQuestions) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.language = language;
        this.isRecommended = isRecommended;
        this.testDuration = testDuration;
        this.passingPercentage = passingPercentage;
        this.testQuestionsDistribution = testQuestionsDistribution;
        this.subjectQuestions = subjectQuestions;
        questionsMap = new LinkedHashMap<>();
        sections = new LinkedHashMap<>();
        activeQuestionsMap = new LinkedHashMap<>();
        activeSections = new LinkedHashMap<>();

        // Position i in the input list feeds the unified ID, so reordering the input changes every
        // question's unified ID.
        for (int i = 0; i < subjectQuestions.size(); i++) {
            SubjectQuestion subjectQuestion = subjectQuestions.get(i);
            ArrayList<Answer> answers = new ArrayList<>();
            // Stays null when no answer's ID equals correctAnsID; if several match, the last one
            // wins.
            Answer correctAnswer = null;
            for (Subject.SubjectAnswer subjectAnswer : subjectQuestion.answers) {
                Answer answer = new Answer(subjectAnswer.getId(), subjectAnswer.getContent());
                answers.add(answer);
                // Compares with the Answer's ID, taken from the SubjectAnswer; a null answer ID
                // would throw here.
                if (answer.getId().equals(subjectQuestion.getCorrectAnsID())) {
                    correctAnswer = answer;
                }
            }

            // Subject ID plus the zero-padded position, e.g. subject "abc" at i = 7 gives
            // "abc[007]"; positions from 1000 use more digits. Locale.US keeps the digits ASCII on
            // any device locale.
            String unifiedQuestionID = String.format(Locale.US, "%s[%03d]", this.id, i);
            ReadOnlyQuestion readOnlyQuestion = new ReadOnlyQuestion(subjectQuestion.getId(),
                    unifiedQuestionID,
                    subjectQuestion.getContent(),
                    answers,
                    correctAnswer, null);

            // The final argument to ReadOnlyQuestion is null for every question built here.
            questionsMap.put(readOnlyQuestion.getId(), readOnlyQuestion);

            // Creates a section's list the first time that index is seen.
            if (sections.get(subjectQuestion.getSectionIndex()) == null) {
                sections.put(subjectQuestion.getSectionIndex(), new ArrayList<ReadOnlyQuestion>());
            }
            sections.get(subjectQuestion.getSectionIndex()).add(readOnlyQuestion);

            // Active questions go into the active indexes as the same object already placed in the
            // full indexes.
            if (subjectQuestion.isActive()) {
                activeQuestionsMap.put(readOnlyQuestion.getId(), readOnlyQuestion);

                if (activeSections.get(subjectQuestion.getSectionIndex()) == null) {
                    activeSections.put(subjectQuestion.getSectionIndex(), new ArrayList<ReadOnlyQuestion>());
                }
                activeSections.get(subjectQuestion.getSectionIndex()).add(readOnlyQuestion);
            }
        }
    }

    //<editor-fold desc="Getters">
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    public long getTestDuration() {
        return testDuration;
    }

    public double getPassingPercentage() {
        return passingPercentage;
    }

    /**
     * A new list each call, so changes by the caller do not reach the subject.
     */
    public ArrayList<Integer> getTestQuestionsDistribution() {
        return new ArrayList<>(testQuestionsDistribution);
    }
    //</editor-fold>

    public LinkedHashMap<String, ReadOnlyQuestion> getQuestionsMap(boolean activeOnly) {
        // A shallow copy: the map can be changed freely, but its ReadOnlyQuestion objects are the
        // subject's own.
        return new LinkedHashMap<>(activeOnly ? activeQuestionsMap : questionsMap);
    }

    /**
     * A section index with no entry in the chosen map yields null from get, and the ArrayList copy
     * constructor then throws NullPointerException; with activeOnly this includes sections that
     * only hold inactive questions.
     */
    public ArrayList<ReadOnlyQuestion> getQuestionsInSection(int sectionIndex, boolean activeOnly) {
        return new ArrayList<>(activeOnly ? activeSections.get(sectionIndex) : sections.get(sectionIndex));
    }

    /**
     * Language "BM" gives "Soalan"; any other value gives "Question". A null language throws here.
     */
    public String getQuestionTitlePrefix() {
        return getLanguage().equals("BM") ? "Soalan" : "Question";
    }

    //<editor-fold desc="Overrides">
    @Override
    public String toString() {
        // Prints the first and last question, so an empty question list throws
        // IndexOutOfBoundsException.
        return "Subject{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", language='" + language + '\'' +
                ", isRecommended=" + isRecommended +
                ", testDuration=" + testDuration +
                ", passingPercentage=" + passingPercentage +
                ", testQuestionsDistribution=" + testQuestionsDistribution +
                "\n, subjectQuestions.size()=" + subjectQuestions.size() +
                "\nfirst question=" + subjectQuestions.get(0) +
                "\nlast question=" + subjectQuestions.get(subjectQuestions.size() - 1) +
                '}';
    }

    /**
     * Compares every field, including the derived indexes; passingPercentage uses Double.compare,
     * so NaN equals NaN while 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Subject subject = (Subject) o;

        if (isRecommended != subject.isRecommended) return false;
        if (testDuration != subject.testDuration) return false;
        if (Double.compare(subject.passingPercentage, passingPercentage) != 0) return false;
        if (id != null ? !id.equals(subject.id) : subject.id != null) return false;
        if (title != null ? !title.equals(subject.title) : subject.title != null) return false;
        if (description != null ? !description.equals(subject.description) : subject.description != null)
            return false;
        if (language != null ? !language.equals(subject.language) : subject.language != null)
            return false;
        if (testQuestionsDistribution != null ? !testQuestionsDistribution.equals(subject.testQuestionsDistribution) : subject.testQuestionsDistribution != null)
            return false;
        if (subjectQuestions != null ? !subjectQuestions.equals(subject.subjectQuestions) : subject.subjectQuestions != null)
            return false;
        if (questionsMap != null ? !questionsMap.equals(subject.questionsMap) : subject.questionsMap != null)
            return false;
        if (sections != null ? !sections.equals(subject.sections) : subject.sections != null)
            return false;
        if (activeQuestionsMap != null ? !activeQuestionsMap.equals(subject.activeQuestionsMap) : subject.activeQuestionsMap != null)
            return false;
        return activeSections != null ? activeSections.equals(subject.activeSections) : subject.activeSections == null;

    }

    /**
     * Uses the same fields as equals, so equal subjects hash alike.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = id != null ? id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (isRecommended ? 1 : 0);
        // Folds the 64-bit value into 32 bits by XORing its high half onto its low half, as
        // Long.hashCode does; the double below is folded the same way after doubleToLongBits.
        result = 31 * result + (int) (testDuration ^ (testDuration >>> 32));
        temp = Double.doubleToLongBits(passingPercentage);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (testQuestionsDistribution != null ? testQuestionsDistribution.hashCode() : 0);
        result = 31 * result + (subjectQuestions != null ? subjectQuestions.hashCode() : 0);
        result = 31 * result + (questionsMap != null ? questionsMap.hashCode() : 0);
        result = 31 * result + (sections != null ? sections.hashCode() : 0);
        result = 31 * result + (activeQuestionsMap != null ? activeQuestionsMap.hashCode() : 0);
        result = 31 * result + (activeSections != null ? activeSections.hashCode() : 0);
        return result;
    }
    //</editor-fold>

    public static class SubjectQuestion {
        /**
         * Raw data for one question: sectionIndex groups it in Subject, correctAnsID is matched
         * against its answers' IDs, active decides entry into the active indexes, and sortedIndex
         * is only stored, compared and printed.
         */
        private String id;
        private String content;
        private int sectionIndex;
        private int sortedIndex;
        private String correctAnsID;
        private ArrayList<SubjectAnswer> answers;
        private boolean active;

        public SubjectQuestion(String id,
                               String content,
                               int sectionIndex,
                               int sortedIndex,
                               String correctAnsID,
                               ArrayList<SubjectAnswer> answers,
                               boolean active) {
            this.id = id;
            this.content = content;
            this.sectionIndex = sectionIndex;
            this.sortedIndex = sortedIndex;
            this.correctAnsID = correctAnsID;
            this.answers = answers;
            this.active = active;
        }

        //<editor-fold desc="Getters">
        public String getId() {
            return id;
        }

        public String getContent() {
            return content;
        }

        public int getSectionIndex() {
            return sectionIndex;
        }

        public int getSortedIndex() {
            return sortedIndex;
        }

        public String getCorrectAnsID() {
            return correctAnsID;
        }

        /**
         * Returns the stored list itself, so changes made through it affect this question and its
         * equals and hashCode.
         */
        public ArrayList<SubjectAnswer> getAnswers() {
            return answers;
        }

        public boolean isActive() {
            return active;
        }
        //</editor-fold>

        @Override
        public String toString() {
            // Embeds every answer's toString, each of which ends with its own line break.
            return "SubjectQuestion{" +
                    "id='" + id + '\'' +
                    ", content='" + content + '\'' +
                    "\n, sectionIndex=" + sectionIndex +
                    ", sortedIndex=" + sortedIndex +
                    ", active=" + active +
                    ", correctAnsID='" + correctAnsID + '\'' +
                    "\n, answers=\n" + answers +
                    '}';
        }

        //<editor-fold desc="Overrides">
        @Override
        public boolean equals(Object o) {
            // All seven fields take part, and answers are compared element by element in order
            // through SubjectAnswer.equals.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SubjectQuestion that = (SubjectQuestion) o;

            if (sectionIndex != that.sectionIndex) return false;
            if (sortedIndex != that.sortedIndex) return false;
            if (active != that.active) return false;
            if (id != null ? !id.equals(that.id) : that.id != null) return false;
            if (content != null ? !content.equals(that.content) : that.content != null) return false;
            if (correctAnsID != null ? !correctAnsID.equals(that.correctAnsID) : that.correctAnsID != null)
                return false;
            // True when both answer lists are null or both are equal.
            return !(answers != null ? !answers.equals(that.answers) : that.answers != null);

        }

        /**
         * Built from the same seven fields as equals, each folded in with the multiplier 31.
         */
        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (content != null ? content.hashCode() : 0);
            result = 31 * result + sectionIndex;
            result = 31 * result + sortedIndex;
            result = 31 * result + (correctAnsID != null ? correctAnsID.hashCode() : 0);
            result = 31 * result + (answers != null ? answers.hashCode() : 0);
            result = 31 * result + (active ? 1 : 0);
            return result;
        }
        //</editor-fold>
    }

    /**
     * An ID and text pair; Subject copies each one into an Answer and matches the ID against
     * correctAnsID.
     */
    public static class SubjectAnswer {
        private String id;
        private String content;

        public SubjectAnswer(String id, String content) {
            this.id = id;
            this.content = content;
        }

        /*
            Getter
         */
        public String getId() {
            return id;
        }

        public String getContent() {
            return content;
        }

        //<editor-fold desc="Overrides">
        @Override
        public String toString() {
            return "SubjectAnswer{" +
                    "id='" + id + '\'' +
                    ", content='" + content + '\'' +
                    "}\n";
        }

        /**
         * Value equality on id and content, with two nulls counted as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SubjectAnswer that = (SubjectAnswer) o;

            if (id != null ? !id.equals(that.id) : that.id != null) return false;
            // True when both contents are null or both are equal.
            return !(content != null ? !content.equals(that.content) : that.content != null);

        }

        /**
         * Combines the same two fields as equals, so equal answers hash alike.
         */
        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (content != null ? content.hashCode() : 0);
            return result;
        }
        //</editor-fold>
    }
}
