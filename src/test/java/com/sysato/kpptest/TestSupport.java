package com.sysato.kpptest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import io.realm.Realm;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the app's background work, and a clean store. */
final class TestSupport {
    private TestSupport() { }

    /** Runs the main looper until the condition holds, while AsyncTasks work on their threads. */
    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Not Thread.sleep, which would move Robolectric's clock on.
            LockSupport.parkNanos(5000000);
        }
    }

    /** Lets animations and delayed messages of the main looper run. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Measures and lays out the whole window as a 1080x1920 screen. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * AdmobManager keeps only a weak reference to the first test's application. It starts again
     * here through the application's own start, so its ads load for this test's application.
     */
    static void restartAds() {
        try {
            Field started = AdmobManager.class.getDeclaredField("mInitializationStarted");
            started.setAccessible(true);
            started.set(AdmobManager.getInstance(), false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** How often the ad stand-in logged the event ("loaded" or "shown"). */
    static long adEvents(String event) {
        return ShadowLog.getLogsForTag("InterstitialAd").stream().filter(log -> log.msg.startsWith(event)).count();
    }

    static Subject subject(String id) {
        waitUntil(() -> SubjectManager.getInstance().isReady());
        return SubjectManager.getInstance().getSubjectWithID(id);
    }

    static void clearStore() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.where(RealmTest.class).findAll().forEach(RealmTest::deleteCleanly));
        }
    }

    /**
     * A test of the subject's first `size` active questions, the first `correct` of them answered
     * rightly and the rest wrongly, saved finished at `finishedDate`.
     */
    static KPPTest saveFinishedTest(String subjectID, String testID, int size, int correct, Date finishedDate) {
        ArrayList<Question> questions = new ArrayList<>();
        for (ReadOnlyQuestion readOnly : subject(subjectID).getQuestionsMap(true).values()) {
            if (questions.size() == size) break;
            Question question = new Question(readOnly);
            Answer pick = question.getCorrectAnswer();
            if (questions.size() >= correct) {
                pick = question.getAnswers().get(question.getAnswers().get(0).equals(pick) ? 1 : 0);
            }
            question.selectAnswer(pick);
            questions.add(question);
        }
        KPPTest test = new KPPTest(testID, subjectID, questions, 95);
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmUtil.saveTestToRealm(realm, test, true, finishedDate);
        }
        return test;
    }
}
