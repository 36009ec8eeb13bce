/*
 * One answer choice for a Question, with its id, its text and the nextQID value that points to the
 * following question.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseOption implements Serializable {
    private static final long serialVersionUID = 0L;

    @SerializedName("nextQID") public int nextQuestionIndex;
    public int respID;
    public String text; // This is the answer text

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {return true;}
        if(!(obj instanceof ResponseOption)) {return false;}
        ResponseOption other = (ResponseOption) obj;
        // Id, text and next question must all match; the argument's text must be non-null, because
        // equals is called on it.
        return other.respID == this.respID &&
                other.text.equals(this.text) &&
                other.nextQuestionIndex == this.nextQuestionIndex;
    }

    @Override
    public int hashCode() {
        // Hashing on respID alone agrees with equals, since equal options always share a respID.
        return this.respID;
    }
}
