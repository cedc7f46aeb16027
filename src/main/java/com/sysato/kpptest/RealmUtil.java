/*
 * Static helpers that read, save and purge stored tests in a Realm. Saves and deletes each run
 * inside a single executeTransaction, so all of their row changes commit together or not at all.
 */
package com.sysato.kpptest;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;

public class RealmUtil {
    private static final String TAG = RealmUtil.class.getSimpleName();

    /**
     * Returns null when no record has this id; otherwise it converts the match, which is at most
     * one record given the primary key.
     */
    public static KPPTest getKPPTestWithID(Realm realm, String testID) {
        RealmTest realmTest = realm.where(RealmTest.class).equalTo("testID", testID).findFirst();
        if (realmTest != null) {
            return KPPTest.fromRealmTest(realmTest, true);
        }
        return null;
    }

    /**
     * Removes every test not marked finished, together with its selection rows, through
     * deleteCleanly.
     */
    public static void deleteUnfinishedTests(Realm realm) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(final Realm realm) {
                RealmResults<RealmTest> results = realm.where(RealmTest.class).equalTo("finished", false).findAll();
                if (results.size() > 0) {
                    for (final RealmTest realmTest : results) {
                        realmTest.deleteCleanly();
                    }
                }
            }
        });
    }

    /**
     * With no stored record, simply inserts; an unfinished record is replaced with a fresh one,
     * while a finished record is left untouched.
     */
    public static void saveTestToRealm(final Realm realm, final KPPTest test, final boolean testFinished, final Date testFinishedDate) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // delete old record if available
                RealmTest realmTest = realm.where(RealmTest.class).equalTo("testID", test.getId()).findFirst();
                if (realmTest != null) {
                    // don't update finished test
                    if (realmTest.isFinished()) {
                        // Returning leaves the transaction with nothing changed, so once a test is
                        // saved as finished, later saves with the same id are ignored.
                        return;
                    }

                    // Deleting and re-inserting, rather than updating in place, also removes the
                    // old selection rows.
                    realmTest.deleteCleanly();
                }

                realm.insert(new RealmTest(test, testFinished, testFinishedDate));
            }
        });
    }
}
