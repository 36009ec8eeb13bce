/*
 * Shows one question from a message and collects its answer, either as free text typed into an
 * edit field or by tapping one of the option buttons built from the question's response options.
 * The caller must call set() before the view is created, because onViewCreated reads the question
 * straight away. Both input paths end in ResponseSubmitter, which sends an Answer through the
 * VoloRequestHandler singleton and holds the pending text and next question index until the
 * response arrives. On a non-null response it stores the answer on the question, redraws the view
 * if there is one, and passes the next question index to the callback.
 */
package com.privonix.touch.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privonix.touch.android.Font;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.Answer;
import com.privonix.touch.android.api.volo.apimodels.Message;
import com.privonix.touch.android.api.volo.apimodels.MessageDetails;
import com.privonix.touch.android.api.volo.apimodels.Question;
import com.privonix.touch.android.api.volo.apimodels.ResponseOption;

public class QuestionFragment extends BaseFragment {
    private Question question;
    private Message message;

    private TextView txvQuestion;
    private EditText edtAnswer;
    private View btnSubmit;
    private LinearLayout llPossibleAnswers;

    /**
     * Called without a null check after each accepted answer, so set() must supply it before
     * anything is submitted.
     */
    private Callback clientCallback;

    private ResponseButtonHandler responseButtonHandler;
    private ResponseSubmitter responseSubmitter;


    public interface Callback {
        void onResponseSupplied(Message message, Question question, int nextQuestionIndex);
    }


    /**
     * Serves both as the submit button's click listener and as the request callback;
     * answerTextProgress and nextQuestionIndex carry state from the send to onResponse, so a
     * second submit before the first response overwrites them.
     */
    private class ResponseSubmitter
            extends VoloRequestHandler.SimpleCallback<MessageDetails, Void>
            implements View.OnClickListener {
        private String answerTextProgress;
        private int nextQuestionIndex;

        protected ResponseSubmitter() {
            super(QuestionFragment.this);
        }

        void submitAnswer(String answerText) {
            Answer answer = new Answer(
                    message, question.questID, answerText);
            VoloRequestHandler.getInstance().answerQuestion(answer, this);

            answerTextProgress = answerText;
            // Stays -1 when the question has a null or empty option list, and the callback then
            // receives -1.
            nextQuestionIndex = -1;

            // assume that all response options links to the same question
            if (question.responseOptions != null && question.responseOptions.size() > 0)
                nextQuestionIndex = question.responseOptions.get(0).nextQuestionIndex;
        }

        void submitAnswer(ResponseOption responseOption) {
            Answer answer = new Answer(
                    message, question.questID, responseOption.text);
            VoloRequestHandler.getInstance().answerQuestion(answer, this);

            answerTextProgress = responseOption.text;
            // Here the chosen option supplies its own next index, unlike the free-text path, which
            // takes the first option's index.
            nextQuestionIndex = responseOption.nextQuestionIndex;
        }

        @Override
        public void onClick(View view) {
            String text = edtAnswer.getText().toString();
            submitAnswer(text);
        }

        @Override
        public boolean onResponse(MessageDetails response, int errorResId, boolean fromCache, Void passThrough) {
            boolean doContinue = super.onResponse(response, errorResId, fromCache, passThrough);

            // A null response leaves question.answerText unset, so the inputs stay visible for
            // another try; the pending text is still cleared below.
            if (response != null) {
                question.answerText = answerTextProgress;
                // Skipped when the base class holds no root view; the next onViewCreated rebuilds
                // the view from question.answerText anyway.
                if (rootView != null)
                    setUpUiWithQuestionData();
                clientCallback.onResponseSupplied(message, question, nextQuestionIndex);
            }

            answerTextProgress = null;
            return doContinue;
        }

        @Override
        public boolean onRequestFromCache() { return false; }
    }


    /**
     * Builds one styled TextView per response option in llPossibleAnswers, and each button carries
     * its ResponseOption as its tag, so the single shared onClick can tell which option was
     * tapped.
     */
    private class ResponseButtonHandler implements View.OnClickListener {
        void clear() {
            llPossibleAnswers.removeAllViews();
        }

        TextView createButton() {
            // The same margin_base size serves as the top margin and as the padding on all four
            // sides.
            int padding = getResources().getDimensionPixelSize(R.dimen.margin_base);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = padding;

            TextView edt = new TextView(getContext());
            edt.setLayoutParams(lp);
            // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels;
            // treating the value as sp would scale it a second time.
            edt.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimensionPixelSize(R.dimen.font_larger));
            edt.setPadding(padding, padding, padding, padding);
            edt.setGravity(Gravity.CENTER_HORIZONTAL);
            edt.setBackgroundResource(R.drawable.selector_rectangle_blue2);
            edt.setTextColor(Color.WHITE);
            edt.setTypeface(Font.AVENIR.getTypeface());
            return edt;
        }

        void addButton(ResponseOption responseOption) {
            TextView button = createButton();
            button.setText(responseOption.text);
            button.setTag(responseOption);
            button.setOnClickListener(this);
            llPossibleAnswers.addView(button);
        }

        @Override
        public void onClick(View view) {
            // The tag is always a ResponseOption, because addButton sets it before registering
            // this listener, and nothing else registers it.
            ResponseOption responseOption = (ResponseOption)view.getTag();
            responseSubmitter.submitAnswer(responseOption);
        }
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both handlers must exist before onCreateView attaches responseSubmitter to the submit
        // button.
        responseSubmitter = new ResponseSubmitter();
        responseButtonHandler = new ResponseButtonHandler();
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question, container, false);
        txvQuestion = (TextView)view.findViewById(R.id.txv_question);
        edtAnswer = (EditText)view.findViewById(R.id.edt_answer);
        llPossibleAnswers = (LinearLayout)view.findViewById(R.id.ll_possible_answers);
        btnSubmit = view.findViewById(R.id.txv_submit);
        btnSubmit.setOnClickListener(responseSubmitter);
        return view;
    }


    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpUiWithQuestionData();
    }


    /**
     * Hides every input and removes all buttons, then shows only the input that fits the question
     * type, and only while the question is unanswered; an answered question shows just its text.
     * For a question that is not FREE_FORM, the loop iterates responseOptions directly, so that
     * list must not be null.
     */
    private void setUpUiWithQuestionData() {
        edtAnswer.setVisibility(View.GONE);
        btnSubmit.setVisibility(View.GONE);
        responseButtonHandler.clear();
        txvQuestion.setText(question.questText);
        if (question.answerText == null) {
            if (question.type == Question.Type.FREE_FORM) {
                edtAnswer.setVisibility(View.VISIBLE);
                btnSubmit.setVisibility(View.VISIBLE);
            } else {
                for (ResponseOption responseOption : question.responseOptions)
                    responseButtonHandler.addButton(responseOption);
            }
        }
    }


    /**
     * Only stores references; it does not refresh a view that already exists.
     */
    public void set(Message message, Question question, Callback clientCallback) {
        this.message = message;
        this.question = question;
        this.clientCallback = clientCallback;
    }
}
