/*
 * Sets up process-wide services once when the app starts: the default Realm configuration, then
 * the ad manager, then SubjectManager. Realm is configured first, so any later
 * Realm.getDefaultInstance() call uses schema version 1 with the migration below. Configuration
 * changes are forwarded to AdmobManager.
 */
package com.sysato.kpptest;

import android.app.Application;
import android.content.res.Configuration;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class KPPApplication extends Application {
    private static final String TAG = "KPPApplication";

    //region Application

    @Override
    public void onCreate() {
        super.onCreate();
        this.initRealm();
        this.initAdmob();
        this.initSubjectManager();
    }

    //endregion

    //region Realm

    private void initRealm() {
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(1)
                .migration(new KPPRealmMigration())
                .build();
        Realm.setDefaultConfiguration(config);
    }

    //endregion

    //region AdMob

    private void initAdmob() {
        AdmobManager.getInstance().init(this);
    }

    //endregion

    //region Subject Manager

    private void initSubjectManager() {
        SubjectManager.init(this);
    }

    //endregion

    //region Configuration

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AdmobManager.getInstance().notifyConfigurationChanged();
    }

    //endregion

    //region Realm Migration

    private static class KPPRealmMigration implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema = realm.getSchema();

            // Migrate to version 1: Replace "language" with "subjectID" in RealmTests table
            if (oldVersion == 0) {
                realm.deleteAll();

                schema.get("RealmTest")
                        .removeField("language")
                        .addField("subjectID", String.class);
            }
        }
    }

    //endregion
}
