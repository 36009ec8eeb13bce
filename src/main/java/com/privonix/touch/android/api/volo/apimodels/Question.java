/*
 * Survey question with its type, its response options and the user's answer; getNextQuestionIndex
 * picks the next question based on the answer.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.api.anotations.ApiIntValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;
import java.util.ArrayList;

public class Question implements Serializable {
    private static final long serialVersionUID = 1L;

    public int questID;
    public String questText;
    @CustomDeserialization public Type type;
    @SerializedName("responses") public ArrayList<ResponseOption> responseOptions;

    public String answerText;

    /**
     * Returns -1 when there is no answer, when there are no options, or when no option's text
     * matches. For FREE_FORM any answer takes the first option's next index. Otherwise the first
     * option whose text equals answerText wins, so the answer Yes with options No→4 and Yes→7
     * gives 7.
     */
    public int getNextQuestionIndex() {
        if (this.answerText == null) {
            return -1;
        }
        if (this.responseOptions == null || this.responseOptions.size() == 0) {
            return -1;
        }
        for (ResponseOption responseOption : this.responseOptions) {
            if (this.type == Type.FREE_FORM ||
                    (responseOption.text.equals(this.answerText))) {
                return responseOption.nextQuestionIndex;
            }
        }
        return -1;
    }

    /**
     * API int values 1 to 3, marked by ApiIntValue.
     */
    public enum Type {FREE_FORM(1), RANGE(2), YES_NO(3);
        @ApiIntValue private int apiValue;
        Type(int apiValue) { this.apiValue = apiValue; }
    }
}
