/*
 * Decides when to ask the user about their app experience, shows that survey, and chains it to a
 * store-review request, logging each answer to Firebase Analytics.
 * shouldPromptForUserExperienceSurvey reads subject data, the shared-preference review state and
 * recent Realm test records; promptForUserExperienceSurvey then stores the prompt date and shows
 * AppExperienceDialog. A positive answer opens RequestReviewDialogFragment when the first dialog
 * is dismissed, and a yes there marks the app as reviewed and opens the store page. The class also
 * holds small helpers for connectivity, support email, HTML stripping, copying question
 * collections, random numbers and time formatting.
 */
package com.sysato.kpptest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Util {
    private static final String TAG = "Util";

    /**
     * Checks run from cheapest to most expensive, and the first failing one returns false, so the
     * Realm query only runs once subjects are ready, the app is unreviewed and the last prompt is
     * at least 7 days old.
     */
    public static boolean shouldPromptForUserExperienceSurvey(Context context) {
        if (!SubjectManager.getInstance().isReady()) {
            return false;
        }

        if (KPPSharedPref.getUserReviewedApp(context)) {
            return false;
        }

        // Only if the user hasn't reviewed the app and at least 7 days after the last prompt
        if (getLastReviewRequestDateDifferenceWithCurrentDateInDays(context) < 7.0f) {
            return false;
        }

        try (Realm realm = Realm.getDefaultInstance()) {
            // Requirements:
            // [1] Finished at least 6 tests in the last 7 days.
            // [2] Passed the most recently finished test.
            // [3] Finished the recent test within the last 3 minutes.
            Date days7ago = new Date((new Date()).getTime() - 604800000);
            RealmResults<RealmTest> recentFinishedTests = realm.where(RealmTest.class)
                    .equalTo("finished", true)
                    .between("finishedDate", days7ago, new Date())
                    .findAll().sort("finishedDate", Sort.DESCENDING);
            // [1]
            if (recentFinishedTests.size() < 6) {
                return false;
            }

            // The newest finished test is element 0 because results are sorted by finishedDate
            // descending; a null conversion or an unknown subject ID ends the check with false
            // rather than throwing.
            @Nullable KPPTest mostRecentFinishedTest = KPPTest.fromRealmTest(recentFinishedTests.first(), true);
            @Nullable Subject subject = (mostRecentFinishedTest != null)
                    ? SubjectManager.getInstance().getSubjectWithID(mostRecentFinishedTest.getSubjectID())
                    : null;
            if (mostRecentFinishedTest == null || subject == null) {
                return false;
            }
            // [2]
            if (!mostRecentFinishedTest.isPassed(subject.getPassingPercentage())) {
                return false;
            }
            // [3]
            if ((new Date()).getTime() - recentFinishedTests.first().getFinishedDate().getTime() > 180000) {
                return false;
            }

            // Being online is the last requirement, since the survey can lead on to the store
            // page.
            return isConnectedToInternet(context);
        }
    }

    /**
     * The prompt date is saved before showing the dialog, so the 7-day gate in
     * shouldPromptForUserExperienceSurvey restarts whatever the user answers; the activity must be
     * a FragmentActivity or the cast throws ClassCastException.
     */
    public static void promptForUserExperienceSurvey(Activity context) {
        KPPSharedPref.saveLastRequestReviewDate(context, new Date());
        FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
        AppExperienceDialog appExperienceDialog = new AppExperienceDialog();
        appExperienceDialog.show(fm, "AppExperienceDialog");
    }

    public static void firebaseLogUserExperienceSurveyEvent(Context context, boolean good) {
        Bundle bundle = new Bundle();
        bundle.putString("experience", good ? "positive" : "negative");
        FirebaseAnalytics.getInstance(context).logEvent("user_experience", bundle);
    }

    public static void firebaseLogRequestReviewEvent(Context context, boolean agreed) {
        Bundle bundle = new Bundle();
        bundle.putString("agreed", agreed ? "yes" : "no");
        FirebaseAnalytics.getInstance(context).logEvent("request_review", bundle);
    }

    public static void firebaseLogCorruptedTest(Context context, String subjectID) {
        Bundle bundle = new Bundle();
        bundle.putString("subjectID", subjectID);
        FirebaseAnalytics.getInstance(context).logEvent("corrupted_test", bundle);
    }

    public static void firebaseLogClickedHouseAd(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent("clicked_house_ad", null);
    }

    /**
     * Returns fractional days since the stored prompt date; for example, 302400000 ms divided by
     * 86400000 gives 3.5, which is still under the 7-day gate.
     */
    public static double getLastReviewRequestDateDifferenceWithCurrentDateInDays(Context context) {
        Date now = new Date();
        long differenceInMilliseconds = now.getTime() - KPPSharedPref.getLastRequestReviewDate(context).getTime();
        return (double)differenceInMilliseconds / 86400000.0f;
    }

    /**
     * Returns true when no ConnectivityManager is available, so a missing service does not block
     * callers; otherwise it requires an active, connected network.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = true;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            result = activeNetwork != null && activeNetwork.isConnected();
        }
        return result;
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits handlers to email apps, and when none resolves
     * the method does nothing instead of throwing ActivityNotFoundException.
     */
    public static void sendSupportEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "(KPPTest Android 1.9)");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Tries the Play Store app URI first and falls back to the web page for the same package when
     * no activity handles the market scheme.
     */
    public static void reviewApp(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    /**
     * API 24 and later need the mode flag; older releases only have the one-argument form.
     */
    public static String stripHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(html).toString();
        }
    }

    /**
     * Builds a new Question from each ReadOnlyQuestion under the same key; LinkedHashMap keeps the
     * input order, a null map gives null and an empty map gives an empty copy.
     */
    public static @Nullable LinkedHashMap<String, Question> copyQuestionData(@Nullable LinkedHashMap<String, ReadOnlyQuestion> questionMap) {
        if (questionMap != null) {
            LinkedHashMap<String, Question> copy = new LinkedHashMap<>();
            for (Map.Entry<String, ReadOnlyQuestion> entry : questionMap.entrySet()) {
                copy.put(entry.getKey(), new Question(entry.getValue()));
            }
            return copy;
        } else {
            return null;
        }
    }

    /**
     * Like copyQuestionData but drops the keys, keeping the map's iteration order in the list.
     */
    public static @Nullable ArrayList<Question> copyQuestionDataAsArrayList(@Nullable LinkedHashMap<String, ReadOnlyQuestion> questionMap) {
        if (questionMap != null) {
            ArrayList<Question> array = new ArrayList<>();
            for (Map.Entry<String, ReadOnlyQuestion> entry : questionMap.entrySet()) {
                array.add(new Question(entry.getValue()));
            }
            return array;
        } else {
            return null;
        }
    }

    /**
     * The list must not be null, because the for-each loop dereferences it.
     */
    public static ArrayList<Question> copyQuestionsArrayList(ArrayList<Question> array) {
        ArrayList<Question> copy = new ArrayList<>();
        for (Question question : array) {
            copy.add(new Question(question));
        }
        return copy;
    }

    /**
     * Returns a value in min..max inclusive; for example, min 3 and max 5 gives nextInt(3), 0 to
     * 2, plus 3, so 3 to 5, while max below min makes the bound non-positive and nextInt throws
     * IllegalArgumentException.
     */
    public static int generatePositiveRandomNumberInPositiveRange(int min, int max) {
        Random random = new SecureRandom();
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Rounds to whole seconds before splitting; 125.6 becomes 126, shown as "02:06", while 6000
     * seconds gives 100 minutes, shown unpadded as "100:00".
     */
    public static String secondsToFormattedTimeString(double seconds) {
        int secondsRounded = (int)Math.round(seconds);
        int minutes = secondsRounded / 60;
        int remainingSeconds = secondsRounded % 60;
        if (minutes > 99) {
            return String.format(Locale.US, "%d:%02d", minutes, remainingSeconds);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, remainingSeconds);
        }
    }

    /**
     * For example, 1500000000 ns gives 1.5 s; the double divisor avoids integer truncation.
     */
    public static double nanoSecondsToSeconds(long nanoseconds) {
        return nanoseconds / 1000000000.0;
    }

    /**
     * First survey dialog; the choice is kept in a field because the follow-up dialog can only be
     * shown after this one is dismissed.
     */
    public static class AppExperienceDialog extends DialogFragment {
        /**
         * Set only by the positive button and read in onDismiss.
         */
        boolean positiveButtonClicked = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_app_experience_title)
                    .setMessage(R.string.dialog_app_experience_message)
                    .setPositiveButton(R.string.dialog_app_experience_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Util.firebaseLogUserExperienceSurveyEvent(getActivity(), true);
                            positiveButtonClicked = true;
                        }
                    })
                    .setNegativeButton(R.string.dialog_app_experience_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Util.firebaseLogUserExperienceSurveyEvent(getActivity(), false);
                        }
                    })
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // The activity check prevents showing the next dialog once the fragment is detached; a
            // negative answer or a plain dismissal ends the flow here.
            if (positiveButtonClicked && getActivity() != null) {
                RequestReviewDialogFragment requestReviewDialogFragment = new RequestReviewDialogFragment();
                requestReviewDialogFragment.show(getActivity().getSupportFragmentManager(),
                        "RequestReviewDialogFragment");
            }
        }
    }

    /**
     * Second dialog; only yes saves the reviewed flag, which makes
     * shouldPromptForUserExperienceSurvey return false from then on, while no only logs and leaves
     * the 7-day wait in force.
     */
    public static class RequestReviewDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_app_request_review_title)
                    .setMessage(R.string.dialog_app_request_review_message)
                    .setPositiveButton(R.string.dialog_app_request_review_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KPPSharedPref.saveUserReviewedApp(getActivity(), true);
                            Util.firebaseLogRequestReviewEvent(getActivity(), true);
                            Util.reviewApp(getActivity());
                        }
                    })
                    .setNegativeButton(R.string.dialog_app_request_review_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Util.firebaseLogRequestReviewEvent(getActivity(), false);
                        }
                    })
                    .create();
        }
    }
}
