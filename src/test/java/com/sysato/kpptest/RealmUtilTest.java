/*
 * Checks RealmUtil's storage rules against a cleared Realm. Saving a test that is not finished
 * replaces its earlier copy, while a finished test ignores later unfinished saves.
 * deleteUnfinishedTests removes unfinished tests together with their answer selections and leaves
 * finished ones whole. Fixtures come from TestSupport.saveFinishedTest, and each test opens one
 * Realm instance in try-with-resources, so it is closed afterwards.
 */
package com.sysato.kpptest;

import static com.sysato.kpptest.TestSupport.clearStore;
import static com.sysato.kpptest.TestSupport.saveFinishedTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RealmUtilTest {
    @Before
    public void setUp() {
        clearStore();
    }

    @Test
    public void savingReplacesAnUnfinishedTestButNeverAFinishedOne() {
        // T1 is a finished three-question test with all three answered correctly; its questions
        // are the source for T2.
        KPPTest test = saveFinishedTest("EN", "T1", 3, 3, new Date());
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmUtil.deleteUnfinishedTests(realm);
            // The questions are copied so that clearing an answer on T2 cannot change T1's
            // question objects. T2 starts with 10 seconds used.
            KPPTest unfinished = new KPPTest("T2", "EN", Util.copyQuestionsArrayList(test.getQuestions()), 10);
            RealmUtil.saveTestToRealm(realm, unfinished, false, null);
            unfinished.getQuestions().get(0).selectAnswer(null);
            unfinished.setTimeUsedInSeconds(20);
            // The second save of the same unfinished ID must overwrite the first, keeping the
            // cleared answer and the new time of 20.
            RealmUtil.saveTestToRealm(realm, unfinished, false, null);

            KPPTest stored = RealmUtil.getKPPTestWithID(realm, "T2");
            assertEquals("Question 1", stored.getQuestions().get(0).getTitle());
            assertNull(stored.getQuestions().get(0).getSelectedAnswer());
            assertTrue(stored.getQuestions().get(1).isAnsweredCorrectly());
            assertEquals(20, stored.getTimeUsedInSeconds());
            // Only one test row exists for T2, so resaving replaced it rather than adding a copy.
            assertEquals(1, realm.where(RealmTest.class).equalTo("testID", "T2").findAll().size());
            // Six selection rows means three for T1 and three for T2. The second save of T2 did
            // not stack a fresh three on top of the first.
            assertEquals(6, realm.where(RealmTestAnswerSelection.class).findAll().size());

            RealmUtil.saveTestToRealm(realm, unfinished, true, new Date());
            unfinished.getQuestions().get(1).selectAnswer(null);
            // This unfinished save comes after T2 was stored as finished, so it must be ignored:
            // T2 stays finished and question 1 keeps its answer.
            RealmUtil.saveTestToRealm(realm, unfinished, false, null);
            assertTrue(realm.where(RealmTest.class).equalTo("testID", "T2").findFirst().isFinished());
            assertNotNull(RealmUtil.getKPPTestWithID(realm, "T2").getQuestions().get(1).getSelectedAnswer());
        }
    }

    @Test
    public void deletingUnfinishedTestsTakesTheirSelectionsAndKeepsFinishedOnes() {
        // F is a finished BM test with four questions, two of them correct. U1 and U2 below reuse
        // its question list as unfinished tests.
        KPPTest finished = saveFinishedTest("BM", "F", 4, 2, new Date());
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmUtil.saveTestToRealm(realm, new KPPTest("U1", "BM", finished.getQuestions(), 0), false, null);
            RealmUtil.saveTestToRealm(realm, new KPPTest("U2", "BM", finished.getQuestions(), 0), false, null);
            RealmUtil.deleteUnfinishedTests(realm);

            // Only F's test row and its four selection rows may remain, so the selections of U1
            // and U2 went with them.
            assertEquals(1, realm.where(RealmTest.class).findAll().size());
            assertEquals(4, realm.where(RealmTestAnswerSelection.class).findAll().size());
            // F's questions still load in full after the deletion, down to the title of the
            // fourth.
            assertEquals("Soalan 4", RealmUtil.getKPPTestWithID(realm, "F").getQuestions().get(3).getTitle());
            assertNull(RealmUtil.getKPPTestWithID(realm, "U1"));
        }
    }
}
