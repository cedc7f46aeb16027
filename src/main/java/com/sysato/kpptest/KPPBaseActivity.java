/*
 * Base for every screen that uses the shared toolbar. It wraps setContentView so the toolbar is
 * set up right after the layout is inflated; that layout must contain kppToolbar, and the subclass
 * must return a non-empty title. Two intent extras control navigation: one hides the up arrow, the
 * other makes back and up return to MainActivity. A flag can block all touch input while it is
 * set.
 */
package com.sysato.kpptest;

import android.content.Intent;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public abstract class KPPBaseActivity extends AppCompatActivity {
    public static final String KPPFLAG_BACK_TO_ROOT_ACTIVITY = "KPPFLAG_BACK_TO_ROOT_ACTIVITY";
    public static final String KPPFLAG_HIDE_BACK_ARROW = "KPPFLAG_HIDE_BACK_ARROW";

    private static final String TAG = "KPPBaseActivity";

    private boolean mIgnoreTouchEvent = false;

    //region AppCompatActivity

    @Override
    public void setContentView(int layoutResID) {
        // The toolbar lookup in didSetContentView needs the inflated layout, so the hooks run
        // strictly around the super call.
        this.willSetContentView();

        super.setContentView(layoutResID);

        this.didSetContentView();
    }

    protected void willSetContentView() {
        // Do nothing
    }

    protected void didSetContentView() {
        // Throws at setContentView time, so a subclass without a usable title fails as soon as its
        // content is set.
        if (getActionBarTitle() == null || getActionBarTitle().isEmpty()) {
            throw new RuntimeException(this.toString() + " action bar title must not be null or empty");
        }

        Toolbar kppToolbar = findViewById(R.id.kppToolbar);
        setSupportActionBar(kppToolbar);
        getSupportActionBar().setTitle(getActionBarTitle());

        // The up arrow is shown unless the launching intent asks to hide it.
        if (!getIntent().getBooleanExtra(KPPFLAG_HIDE_BACK_ARROW, false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    //endregion

    //region Setter/Getter

    protected abstract String getActionBarTitle();

    public boolean isIgnoringTouchEvent() {
        return mIgnoreTouchEvent;
    }

    public void setIgnoreTouchEvent(boolean ignoreTouchEvent) {
        mIgnoreTouchEvent = ignoreTouchEvent;
    }

    //endregion

    //region Event

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the flag is set, every touch is consumed here and no view receives it.
        if (mIgnoreTouchEvent) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        boolean backToRootActivity = intent.getBooleanExtra(KPPFLAG_BACK_TO_ROOT_ACTIVITY, false);

        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities stacked above an existing MainActivity
        // in the task, so the user returns straight to it; otherwise back behaves normally.
        if (backToRootActivity) {
            intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow takes the same path as back, including the return to
        // MainActivity.
        this.onBackPressed();
        return true;
    }

    //endregion
}
