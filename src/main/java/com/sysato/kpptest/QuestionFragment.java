/*
 * Shows one quiz question inside a WebView and reports answer taps back to the hosting activity.
 * That activity must implement QuestionFragmentDelegate and supplies the question, header, title
 * and display style. The fragment reads its position from its arguments and tells the delegate
 * once it is attached and created. When the view exists, it configures the WebView and loads an
 * HTML page built from the question. When the page finishes loading, refreshWebViewButtons applies
 * CSS classes to the answer buttons for the current style and the WebView fades in. Taps in the
 * page come back through a JavaScript bridge, move to the UI thread and go to the delegate.
 */
package com.sysato.kpptest;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class QuestionFragment extends Fragment {
    private static final String TAG = QuestionFragment.class.getSimpleName();

    private static final String POSITION_KEY = "POSITION";

    /**
     * Chooses how refreshWebViewButtons marks answers: Test highlights only the selection,
     * RevisionShowAnswer marks only the correct answer, and RevisionHideAnswer and TestResult show
     * right or wrong against the selection.
     */
    public enum QuestionFragmentStyle {
        RevisionShowAnswer,
        RevisionHideAnswer,
        Test,
        TestResult,
    }

    /**
     * Every content and style lookup goes through this interface, so the fragment holds no
     * question data of its own; onAttach rejects any host that does not implement it.
     */
    public interface QuestionFragmentDelegate {
        void notifyQuestionFragmentAttachedAndCreated(QuestionFragment questionFragment);
        void notifyQuestionFragmentDetached(QuestionFragment questionFragment);
        Question questionForFragment(QuestionFragment questionFragment);
        String headerForFragment(QuestionFragment questionFragment);
        String titleForFragment(QuestionFragment questionFragment);
        QuestionFragmentStyle styleForFragment(QuestionFragment questionFragment);
        void questionFragmentAnswerButtonClicked(QuestionFragment questionFragment, String answerID);
    }

    private WebView mQuestionWebView;
    private QuestionFragmentDelegate mDelegate;
    private int mPosition;

    /**
     * Stays false until a page has actually been loaded, so loadQuestion loads at most once per
     * WebView. After that, only refreshWebViewButtons changes the page.
     */
    private boolean mWebViewLoadedDataOnce = false;

    /**
     * The position travels in the arguments Bundle rather than a constructor, so it is restored
     * when the system recreates the fragment.
     */
    public static QuestionFragment newInstance(int position) {
        QuestionFragment fragment = new QuestionFragment();

        Bundle args = new Bundle();
        args.putInt(POSITION_KEY, position);
        fragment.setArguments(args);

        return fragment;
    }

    public int getPosition(){
        return mPosition;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get position from args
        mPosition = getArguments().getInt(POSITION_KEY);

        // onAttach has already run by this point, so the delegate is normally set here; it is told
        // only after mPosition is known, because its lookups key on the fragment.
        if (mDelegate != null) {
            mDelegate.notifyQuestionFragmentAttachedAndCreated(QuestionFragment.this);
        }
    }

    /**
     * Runs after onCreateView, so getView returns the inflated layout and the WebView can be
     * configured and filled here.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mQuestionWebView = getView().findViewById(R.id.questionFragmentWebView);
        // A recreated view brings a new, empty WebView.
        mWebViewLoadedDataOnce = false;
        if (mQuestionWebView != null) {
            WebSettings webSettings = mQuestionWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // Exposes QuestionWebViewInterface to page scripts as the global object Android, the
            // path by which a tapped answer id reaches Java.
            mQuestionWebView.addJavascriptInterface(new QuestionWebViewInterface(), "Android");
            mQuestionWebView.setWebViewClient(new QuestionWebViewClient());
            // Consuming every long click by returning true suppresses the WebView's default
            // long-press handling such as text selection.
            mQuestionWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            loadQuestion();
        }
    }

    /**
     * Does nothing without a WebView or delegate, or once a page is loaded; if the delegate
     * returns null the flag stays false, so a later call can still load.
     */
    public void loadQuestion() {
        // load data
        if (mQuestionWebView != null && mWebViewLoadedDataOnce == false) {
            if (mDelegate != null) {
                Question question = mDelegate.questionForFragment(QuestionFragment.this);
                if (question == null) {
                    // no more questions ignore this
                }
                else {
                    // The asset base URL lets the relative styles.css and javascript.js references
                    // in the page resolve to files under the app's assets folder.
                    mQuestionWebView.loadDataWithBaseURL("file:///android_asset/", makeHTMLString(question), "text/html", "utf-8", null);
                    mWebViewLoadedDataOnce = true;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question, container, false);
    }

    /**
     * Fails fast when the host does not implement the delegate, so code between attach and detach
     * can rely on mDelegate.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof QuestionFragmentDelegate) {
            mDelegate = (QuestionFragmentDelegate) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement QuestionFragmentDelegate");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After the delegate is notified and cleared, loading, refreshing, click forwarding and
        // page-finished handling all become no-ops.
        mDelegate.notifyQuestionFragmentDetached(QuestionFragment.this);
        mDelegate = null;
    }

    /**
     * Header, title and question content are inserted without escaping, so they may carry markup;
     * returns null when no delegate is set.
     */
    private String makeHTMLString(@NonNull Question question) {
        if (mDelegate == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("<p class=\"questionHeader\">%s</p>\n", mDelegate.headerForFragment(QuestionFragment.this)));
        stringBuilder.append(String.format("<p class=\"questionTitle\">%s</p>\n", mDelegate.titleForFragment(QuestionFragment.this)));
        stringBuilder.append(question.getContent());
        stringBuilder.append("<br>\n");

        for (Answer answer : question.getAnswers()) {
            // The button id equals the answer id, which refreshWebViewButtons later finds with
            // getElementById; for id a2 this yields id="a2" and
            // onClick="answerButtonClicked('a2')".
            stringBuilder.append(String.format("<button id=\"%s\" onClick=\"answerButtonClicked('%s')\">%s</button>\n", answer.getId(), answer.getId(), answer.getContent()));
        }

        String html = "<!DOCTYPE html><html lang=\"en\">" +
                "<head>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "<title>KPP</title>\n" +
                "<link rel=\"stylesheet\" href=\"styles.css\">\n" +
                "</head><body>\n" +
                "%s" +
                "<script src=\"javascript.js\"></script>\n" +
                "</body></html>";

        // The body is passed as a format argument, so percent signs inside question content are
        // not parsed as format specifiers.
        return String.format(html, stringBuilder.toString());
    }

    /**
     * Restyles the loaded buttons in place through JavaScript instead of reloading the page; every
     * answer gets a className assignment, even an empty one, so classes left from an earlier style
     * or selection are cleared.
     */
    public void refreshWebViewButtons() {
        if (mDelegate != null && mQuestionWebView != null) {
            Question question = mDelegate.questionForFragment(QuestionFragment.this);

            StringBuilder stringBuilder = new StringBuilder();
            for (Answer answer : question.getAnswers()) {
                String className = "";
                // Example in TestResult with answers A, B, C, correct B and selected A: A gets
                // "selected wrong", B "correct" and C an empty class; had A been correct, only A
                // would get "selected correct".
                switch (mDelegate.styleForFragment(QuestionFragment.this)) {
                    case Test:
                        if (question.getSelectedAnswer() != null && answer.equals(question.getSelectedAnswer())) {
                            className = "selected highlight";
                        }
                        break;
                    case RevisionShowAnswer:
                        if (answer.equals(question.getCorrectAnswer())) {
                            className = "correct";
                        }
                        break;
                    case RevisionHideAnswer:
                        // Unlike TestResult, nothing is revealed until an answer has been
                        // selected.
                        if (question.getSelectedAnswer() != null) {
                            if (question.isAnsweredCorrectly()) {
                                if (answer.equals(question.getSelectedAnswer())) {
                                    className = "selected correct";
                                }
                            }
                            else {
                                if (answer.equals(question.getSelectedAnswer())) {
                                    className = "selected wrong";
                                }
                                else if (answer.equals(question.getCorrectAnswer())) {
                                    className = "correct";
                                }
                            }
                        }
                        break;
                    case TestResult:
                        if (question.isAnsweredCorrectly()) {
                            if (answer.equals(question.getSelectedAnswer())) {
                                className = "selected correct";
                            }
                        }
                        else {
                            if (answer.equals(question.getSelectedAnswer())) {
                                className = "selected wrong";
                            }
                            else if (answer.equals(question.getCorrectAnswer())) {
                                className = "correct";
                            }
                        }
                        break;
                }

                stringBuilder.append(String.format("document.getElementById(\"%s\").className = \"%s\";", answer.getId(), className));
            }

            // The immediately invoked function keeps the statements out of the page's global
            // scope; no result callback is needed.
            String javascript = String.format("(function(){%s})();", stringBuilder.toString());
            mQuestionWebView.evaluateJavascript(javascript, null);
        }
    }

    private class QuestionWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished is the earliest point the button elements exist to be styled.
            if (mDelegate != null) {
                refreshWebViewButtons();

                // Fades the WebView in from alpha 0 to 1 over 400 ms once its buttons are styled.
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(ObjectAnimator.ofFloat(mQuestionWebView, View.ALPHA, 0, 1).setDuration(400));
                animatorSet.start();
            }
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so the click is posted to
     * the UI thread, where the delegate is checked again because the fragment may have detached in
     * between.
     */
    private class QuestionWebViewInterface {
        @JavascriptInterface
        public void answerButtonClicked(String buttonID) {

            FragmentActivity activity = getActivity();

            // getActivity returns null once the fragment is detached, and the click is then
            // dropped.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDelegate != null) {
                            mDelegate.questionFragmentAnswerButtonClicked(QuestionFragment.this, buttonID);
                        }
                    }
                });
            }

        }
    }
}
