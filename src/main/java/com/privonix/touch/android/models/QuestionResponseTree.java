/*
 * Snapshot of a message's questions that keeps each question's type and response options, so they
 * can later be written back into freshly loaded message details. A tree is tied to one message by
 * an identifier built from msgID, jobID and evid. isMatching and equals compare that identifier,
 * while the hash is the msgID alone.
 */
package com.privonix.touch.android.models;

import com.privonix.touch.android.api.volo.apimodels.Message;
import com.privonix.touch.android.api.volo.apimodels.MessageDetails;
import com.privonix.touch.android.api.volo.apimodels.Question;
import com.privonix.touch.android.api.volo.apimodels.ResponseOption;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionResponseTree implements Serializable {
    public static final String KEY_QUESTIONS_TREES = "MessageQuestionsTrees";

    private static final long serialVersionUID = 0;

    private final int hashCode;
    private final String messageIdentifier;
    private final ArrayList<Question2> questions;

    public QuestionResponseTree(Message message, ArrayList<Question> questions) {
        this.hashCode = message.msgID;
        this.messageIdentifier = createIdentifier(message);
        this.questions = new ArrayList<>();

        for (Question question : questions) {
            this.questions.add(new Question2(question));
        }
    }

    private String createIdentifier(Message message) {
        // For example, msgID 12, jobID 3 and evid 7 give "12|3|7".
        return message.msgID + "|" + message.jobID + "|" + message.evid;
    }

    public boolean isMatching(Message message) {
        return messageIdentifier.equals(createIdentifier(message));
    }

    public void restoreDataIn(MessageDetails messageDetails) {
        // Pairs by position: the i-th stored snapshot goes onto the i-th question, so the details
        // must list questions in the same order. Having more questions than were stored throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < messageDetails.questions.size(); i++) {
            Question question = messageDetails.questions.get(i);
            Question2 question2 = questions.get(i);

            question2.restore(question);
        }
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof QuestionResponseTree)) {
            return false;
        }

        QuestionResponseTree test = (QuestionResponseTree) o;
        return messageIdentifier.equals(test.messageIdentifier);
    }

    private static class Question2 implements Serializable {
        private static final long serialVersionUID = 0;

        private final Question.Type type;
        private final ArrayList<ResponseOption> responseOptions;

        Question2(Question question) {
            this.type = question.type;
            // Stores the same list reference rather than a copy, so changes made to that list
            // afterwards also show in the snapshot.
            this.responseOptions = question.responseOptions;
        }

        void restore(Question question) {
            // Overwrites the question's type and options with the stored values.
            question.type = type;
            question.responseOptions = responseOptions;
        }
    }
}
