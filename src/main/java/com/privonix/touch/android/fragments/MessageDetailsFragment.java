/*
 * Shows one message's header, time and body, then asks the server for its details and walks the
 * message's linked questions one at a time in child fragments. The message and client callback are
 * set before the view exists. onViewCreated draws the message at once and then starts the details
 * request, whose reply redraws the screen. Answer progress for multi-question messages awaiting a
 * response is kept in a cached list under one key: it is restored when details arrive again and
 * removed once the last question is answered. The fragment also supplies the title view shown in
 * the header.
 */
package com.privonix.touch.android.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.privonix.touch.android.Font;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.Message;
import com.privonix.touch.android.api.volo.apimodels.MessageDetails;
import com.privonix.touch.android.api.volo.apimodels.Question;
import com.privonix.touch.android.models.QuestionResponseTree;
import com.privonix.touch.android.utils.DataCacheSystem;
import com.privonix.touch.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MessageDetailsFragment extends BaseFragment implements MainFragment.HeaderOptionsProvider
{
    //data
    private Message message;
    /**
     * Null until the first non-null details reply, so every reader checks it before use.
     */
    private MessageDetails messageDetails;
    private Callback clientCallback;
    private SimpleDateFormat dateFormatter;
    /**
     * Built once in onCreate, so the same callback object serves each details request.
     */
    private MessageDetailsGetter messageDetailsGetter;
    //ui
    private TextView txvTitle;
    private TextView txvMessage;
    private TextView txvTime;
    private TextView txvInactText;
    private TextView txvComplete;
    private WebView webView;
    private View btnPlay;

    /**
     * Owns the question child fragments and is rebuilt into view on every showMessageData call.
     */
    private QuestionFragmentManager questionFragmentManager;

    //region QuestionTree handling

    //O(n)
    private boolean restoreQuestionTree(Message message, MessageDetails md)
    {
        // The cached value is cast without a check, so anything written under this key must be an
        // ArrayList of trees.
        ArrayList<QuestionResponseTree> qrt = (ArrayList<QuestionResponseTree>) DataCacheSystem.getInstance().read("MessageQuestionsTrees");
        if (qrt == null)
            return false;

        for (QuestionResponseTree tree : qrt)
            if (tree.isMatching(message))
            {
                // Only the first matching tree is applied; returning true tells the caller not to
                // store a fresh tree.
                tree.restoreDataIn(md);
                return true;
            }
        return false;
    }

    //O(n)
    private void saveQuestionTree(Message message, ArrayList<Question> questions)
    {
        QuestionResponseTree newTree = new QuestionResponseTree(message, questions);

        ArrayList<QuestionResponseTree> qrt = (ArrayList<QuestionResponseTree>) DataCacheSystem.getInstance().read("MessageQuestionsTrees");
        if (null == qrt)
            qrt = new ArrayList<QuestionResponseTree>();

        // contains relies on the tree's equals, so saving the same message twice does not add a
        // duplicate, and the cache is rewritten only when something was added.
        if (!qrt.contains(newTree))
        {
            qrt.add(newTree);
            DataCacheSystem.getInstance().write("MessageQuestionsTrees", qrt, false);
        }
    }

    //O(n)
    private void deleteQuestionTree(Message message)
    {
        ArrayList<QuestionResponseTree> qrt = (ArrayList<QuestionResponseTree>) DataCacheSystem.getInstance().read("MessageQuestionsTrees");
        if (qrt == null)
            return;

        // Only the first matching tree is removed; the list is written back afterwards either way.
        QuestionResponseTree target = null;
        for (QuestionResponseTree tree : qrt)
            if (tree.isMatching(message))
            {
                target = tree;
                break;
            }

        qrt.remove(target);
        DataCacheSystem.getInstance().write("MessageQuestionsTrees", qrt, false);
    }

    //endregion

    private void showMessageData()
    {
        // Cleared first so a redraw whose message lacks a header or time does not keep the
        // previous values.
        txvTitle.setText("");
        txvMessage.setText("");
        txvTime.setText("");

        if (null != message.header)
            txvTitle.setText(message.header);
        if (null != message.when)
        {
            String time = dateFormatter.format(message.when);
            txvTime.setText(time);
        }

        // Every optional view is hidden, then only those the data calls for are shown again. A
        // message with html true goes to the WebView, any other text goes to the plain TextView.
        webView.setVisibility(View.GONE);
        txvMessage.setVisibility(View.GONE);
        txvInactText.setVisibility(View.GONE);
        btnPlay.setVisibility(View.GONE);
        txvComplete.setVisibility(View.GONE);

        if (null != message.fullText)
        {
            if (message.html)
            {
                webView.setVisibility(View.VISIBLE);
                webView.loadDataWithBaseURL(null, message.fullText, "text/html", "UTF-8", null);
            }
            else
            {
                txvMessage.setVisibility(View.VISIBLE);
                txvMessage.setText(message.fullText);
            }
        }

        // inactText exists only on details, so it appears only after the server reply.
        if (null != messageDetails && null != messageDetails.inactText)
        {
            txvInactText.setVisibility(View.VISIBLE);
            txvInactText.setText(messageDetails.inactText);
        }

        if (message.type == Message.Type.VOICE)
            btnPlay.setVisibility(View.VISIBLE);

        // Runs on every draw, so question fragments always match the current details.
        questionFragmentManager.setUpNextQuestion();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Pattern gives an unpadded month and day, a two-digit year and a 12-hour clock with an
        // AM/PM marker, using the default locale.
        dateFormatter = new SimpleDateFormat("M/d/yy h:mm a");
        messageDetailsGetter = new MessageDetailsGetter();

        questionFragmentManager = new QuestionFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_message_details, container, false);
        txvTitle = (TextView) view.findViewById(R.id.txv_title);
        txvMessage = (TextView) view.findViewById(R.id.txv_message);
        txvTime = (TextView) view.findViewById(R.id.txv_time);
        txvInactText = (TextView) view.findViewById(R.id.txv_inactText);
        txvComplete = (TextView) view.findViewById(R.id.txv_complete);
        btnPlay = view.findViewById(R.id.txv_play);
        webView = (WebView) view.findViewById(R.id.webView);

        // The play button is shown only for voice messages; see showMessageData.
        btnPlay.setOnClickListener(new PlayerStarter());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Drawing from the Message first puts content on screen before the details request
        // returns.
        showMessageData();
        messageDetailsGetter.getMessageDetails();
    }

    /**
     * Must be called before the view is created, because showMessageData and the header title
     * dereference message.
     */
    public void set(Message message)
    {
        this.message = message;
    }

    public void set(Callback clientCallback)
    {
        this.clientCallback = clientCallback;
    }


    private class MessageDetailsGetter extends VoloRequestHandler.SimpleCallback<MessageDetails, Void>
    {
        protected MessageDetailsGetter()
        {
            super(MessageDetailsFragment.this);
        }

        void getMessageDetails()
        {
            // The reply arrives in onResponse; its fromCache flag shows whether it came from a
            // cache.
            VoloRequestHandler.getInstance().getMessageDetails(message, MessageDetailsGetter.this);
        }

        @Override
        public boolean onResponse(MessageDetails response, int code, boolean fromCache, Void extra)
        {
            super.onResponse(response, code, fromCache, extra);
            if (null != response)
            {
                messageDetails = response;

                // A tree is saved only when none was restored, there is more than one question and
                // the message still needs a response, so single-question messages never enter the
                // cache.
                if (!restoreQuestionTree(message, messageDetails))
                    if (messageDetails.questions.size() > 1 && message.resp == Message.ResponseStatus.NEEDS_RESPONSE)
                        saveQuestionTree(message, messageDetails.questions);
            }

            // With rootView null the view is gone; the details are still stored, so the next
            // onViewCreated draws them.
            if (null != rootView)
            {
                // The client is told the message was read only when real details arrived.
                if (null != response)
                    clientCallback.onMessageRead(message);

                showMessageData();
            }
            //success only if response holds something interesting
            return response != null;
        }
    }

    private class PlayerStarter implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // The message's other field is used as the audio URI, and the chooser lets the user
            // pick a player app.
            intent.setDataAndType(Uri.parse(message.other), "audio/*");

            Intent chooser = Intent.createChooser(intent, getString(R.string.choose_player));
            startActivity(chooser);
        }
    }

    private class QuestionFragmentManager implements QuestionFragment.Callback
    {
        /**
         * Tracks every added fragment so the next transaction can remove them all before adding
         * the new one.
         */
        private final ArrayList<QuestionFragment> questionFragments = new ArrayList<QuestionFragment>();

        private void prepareQuestionFragment(FragmentTransaction transaction, Question questionToShow)
        {
            QuestionFragment questionFragment = new QuestionFragment();
            questionFragment.set(message, questionToShow, this);
            transaction.add(R.id.ll_aditionalContent, questionFragment);
            questionFragments.add(questionFragment);
        }

        private void clearAllQuestionFragments(FragmentTransaction transaction)
        {
            for (QuestionFragment fragment : questionFragments)
                transaction.remove(fragment);

            questionFragments.clear();
        }

        //O(n)
        void setUpNextQuestion()
        {
            // Example: questions q0 (answered, next index 2), q1, q2 (no answer). The loop goes q0
            // to q2, and q2 has no answerText, so q2 is shown. If q2 were answered with next -1,
            // the chain would end in null and the completion text would be shown instead.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            //removing old fragment
            clearAllQuestionFragments(transaction);
            //creating new fragments
            if (null != messageDetails && null != messageDetails.questions && messageDetails.questions.size() != 0)
            {
                Question firstQuestion = messageDetails.questions.get(0);
                Question unansweredQuestion = firstQuestion;

                //follow the answered questions until the first unanswered one
                while (null != unansweredQuestion && null != unansweredQuestion.answerText)
                {
                    int nextQuestionIndex = unansweredQuestion.getNextQuestionIndex();
                    // An index of -1, or one past the list, ends the chain, so a bad index cannot
                    // throw.
                    if (nextQuestionIndex == -1 || nextQuestionIndex >= messageDetails.questions.size())
                        unansweredQuestion = null; //end
                    else
                        unansweredQuestion = messageDetails.questions.get(nextQuestionIndex);
                }

                if (unansweredQuestion != null)
                    prepareQuestionFragment(transaction, unansweredQuestion);
                else
                    txvComplete.setVisibility(View.VISIBLE);

                //commit even after onSaveInstanceState, the fragment list is kept here
                transaction.commitAllowingStateLoss();
            }
            else
                transaction.commitAllowingStateLoss(); //even if only to remove old fragments
        }

        /**
         * The next question is redrawn only while the view lives. The chain is judged finished by
         * the nextQuestion argument, not by re-walking answers. Then the message is marked
         * answered and its cached tree deleted so it is not restored later.
         */
        @Override
        public void onResponseSupplied(Message respondingTo, Question responseTo, int nextQuestion)
        {
            if (null != rootView)
                //continue, the view is still alive
                questionFragmentManager.setUpNextQuestion();
            if (nextQuestion == -1 || nextQuestion >= messageDetails.questions.size()) //no next question, we are done
            {
                //all questions answered
                respondingTo.resp = Message.ResponseStatus.ANSWERED;
                deleteQuestionTree(respondingTo);
            }
        }
    }

    //region HeaderOptionsProvider

    @Override
    public MainFragment.HeaderOptions getHeaderOptions()
    {
        // Only extraContent is set; the other header options keep their defaults.
        MainFragment.HeaderOptions ops = new MainFragment.HeaderOptions();
        ops.extraContent = new TitleProvider();
        return ops;
    }

    private class TitleProvider implements MainFragment.HeaderExtraContent
    {

        @Override
        public View getView(ViewGroup owner)
        {
            TextView txv = new TextView(owner.getContext());
            // Width wraps the text; height is 65 passed through Utils.getPixelSize.
            ViewGroup.LayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.getPixelSize(65));
            txv.setLayoutParams(lp);

            txv.setTextColor(Color.WHITE);
            txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_larger));
            txv.setTypeface(Font.AVENIR_NEXT.getTypeface());
            txv.setGravity(Gravity.CENTER);

            // The title comes from the message type's name string, with the push message string
            // when the type is null.
            if (message.type != null)
                txv.setText(message.type.getNameStringId());
            else
                txv.setText(R.string.push_message);
            return txv;
        }
    }

    //endregion

    public interface Callback
    {
        /**
         * Called only when a non-null details reply arrives while the fragment's view still
         * exists.
         */
        void onMessageRead(Message message);
    }
}
