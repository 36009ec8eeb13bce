/*
 * Finds brace placeholders in message text and colours them: Date and Time placeholders blue,
 * every other match red. Detector is a TextWatcher that recolours an editable after each edit,
 * replacing only the colour spans it added itself. Replacer loads a template into an EditText,
 * filling Date and Time with the current date and time and keeping other placeholders as red
 * clickable text. Its index-based methods and the click callback all number custom placeholders by
 * their position in getAllCustomPlaceholders, so an index is only meaningful while the spans stay
 * the same.
 */
package com.privonix.touch.android.utils;

import android.graphics.Point;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QmPlaceholder {
    /**
     * A match is a brace pair with no braces or line breaks inside and at least one word
     * character; "{Name}" and "{ first name }" match, "{}" and "{ }" do not.
     */
    private static final String PLACEHOLDER_REGEX = "\\{[^\\{\\}\\r\\n]*\\w+[^\\{\\}\\r\\n]*\\}";

    public static final String DATE_PLACEHOLDER = "{Date}";
    public static final String TIME_PLACEHOLDER = "{Time}";

    /**
     * Only these are filled in automatically and coloured blue; any other match is treated as
     * custom and coloured red.
     */
    private static final String[] bluePlaceHolders = new String[] {
            DATE_PLACEHOLDER,
            TIME_PLACEHOLDER
    };

    public static class Detector implements TextWatcher {
        /**
         * Colours are resolved once, when the detector is created.
         */
        private final int blue = ContextCompat.getColor(App.getContext(), R.color.blue5);
        private final int red = ContextCompat.getColor(App.getContext(), R.color.red2);

        /**
         * Text seen on the previous pass, used to skip work when the content has not changed.
         */
        private String prevText;
        private final Pattern placeholderPattern = Pattern.compile(PLACEHOLDER_REGEX);
        private final ArrayList<ForegroundColorSpan> appliedColorSpans = new ArrayList<>();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (prevText != null && prevText.equals(text)){
                return;
            }
            prevText = text;

            // Removes only the spans this detector added, so other spans on the text survive and
            // colours do not stack from pass to pass.
            for (ForegroundColorSpan span : appliedColorSpans){
                s.removeSpan(span);
            }
            appliedColorSpans.clear();

            Matcher matcher = placeholderPattern.matcher(text);
            while (matcher.find()){
                int start = matcher.start();
                int end = matcher.end();
                String placeholder = matcher.group();

                ForegroundColorSpan colorSpan = null;
                for (String bluePlaceholder : bluePlaceHolders){
                    if (bluePlaceholder.equals(placeholder)){
                        colorSpan = new ForegroundColorSpan(blue);
                        break;
                    }
                }
                if (colorSpan == null){
                    colorSpan = new ForegroundColorSpan(red);
                }

                // Inclusive at both ends, so characters typed at a placeholder edge take its
                // colour until the next pass recolours the text.
                s.setSpan(colorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                appliedColorSpans.add(colorSpan);
            }
        }
    }

    public static class Replacer {
        public interface Callback {
            void onCustomPlaceholderClicked(int placeHolderIndex, String placeholderPattern);
        }

        private final int blue;
        private final int red;
        private final int selectionColor;

        private final EditText editText;
        private final Pattern placeholderPattern;
        private final SimpleDateFormat dateFormatter;
        private final SimpleDateFormat timeFormatter;
        private final Callback clientCallback;

        public Replacer(EditText editText, Callback callback) {
            this.editText = editText;
            blue = ContextCompat.getColor(App.getContext(), R.color.blue5);
            red = ContextCompat.getColor(App.getContext(), R.color.red2);
            selectionColor = ContextCompat.getColor(App.getContext(), R.color.blue_l);
            placeholderPattern = Pattern.compile(PLACEHOLDER_REGEX);
            // Uses the default locale: an abbreviated month, the day without a leading zero and a
            // four-digit year; the time is on a 12-hour clock with an AM/PM marker.
            dateFormatter = new SimpleDateFormat("MMM d yyyy");
            timeFormatter = new SimpleDateFormat("h:mm a");
            clientCallback = callback;
        }

        /**
         * The position of a span in this array is the placeholder index used by every index-based
         * method here and by the click callback.
         */
        private CustomPlaceholderSpan[] getAllCustomPlaceholders(){
            return editText.getEditableText().getSpans(
                    0, editText.length(), CustomPlaceholderSpan.class);
        }

        /**
         * A placeholder counts as unreplaced while the text under its span still equals its
         * original name; the returned numbers are positions in getAllCustomPlaceholders.
         */
        public Integer[] getUnreplacedPlaceholderIndexes(){
            ArrayList<Integer> result = new ArrayList<>();
            CustomPlaceholderSpan[] customPlaceholders = getAllCustomPlaceholders();
            for (int i = 0; i < customPlaceholders.length; i++){
                CustomPlaceholderSpan cps = customPlaceholders[i];
                int start = editText.getEditableText().getSpanStart(cps);
                int end = editText.getEditableText().getSpanEnd(cps);
                String textInSpan = editText.getEditableText().subSequence(start, end).toString();
                if (textInSpan.equals(cps.placeHolderName)){
                    result.add(i);
                }
            }
            return result.toArray(new Integer[0]);
        }

        public void selectPlaceholderText(int placeHolderIndex){
            // un-highlight previously highlighted
            Editable editable = editText.getEditableText();
            // Clears every background span in the text, not only ones set by this method.
            BackgroundColorSpan[] bcsa = editable.getSpans(0, editable.length(), BackgroundColorSpan.class);
            for (BackgroundColorSpan bcs : bcsa){
                editable.removeSpan(bcs);
            }

            // A negative index only clears the highlight.
            if (placeHolderIndex < 0){
                return;
            }

            // An index outside the current span array throws ArrayIndexOutOfBoundsException.
            CustomPlaceholderSpan customPlaceholder = getAllCustomPlaceholders()[placeHolderIndex];
            int start = editText.getEditableText().getSpanStart(customPlaceholder);
            int end = editText.getEditableText().getSpanEnd(customPlaceholder);

            editable.setSpan(new BackgroundColorSpan(selectionColor), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void replace(int placeHolderIndex, String replacement){
            // Replaces the whole text range under the span at this index.
            CustomPlaceholderSpan customPlaceholder = getAllCustomPlaceholders()[placeHolderIndex];
            int start = editText.getEditableText().getSpanStart(customPlaceholder);
            int end = editText.getEditableText().getSpanEnd(customPlaceholder);
            editText.getEditableText().replace(start, end, replacement);
        }

        /**
         * Inner class so a click can reach this replacer's EditText and client callback.
         */
        private class CustomPlaceholderSpan extends ClickableSpan {
            private final String placeHolderName;

            private CustomPlaceholderSpan(@Nullable String placeHolderName) {
                super();
                this.placeHolderName = placeHolderName;
            }

            /**
             * Left empty so ClickableSpan's default link colour and underline are not applied and
             * the red colour span shows.
             */
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
            }

            @Override
            public void onClick(@NonNull View widget) {
                // Finds its own position by identity at click time, so the index reported matches
                // the current span order.
                CustomPlaceholderSpan[] customPlaceholders = getAllCustomPlaceholders();
                for (int i = 0; i < customPlaceholders.length; i++){
                    if (customPlaceholders[i] == this){
                        clientCallback.onCustomPlaceholderClicked(i, placeHolderName);
                        return;
                    }
                }
            }
        }

        /**
         * Rebuilds the whole content of the EditText; with a null time zone the formatters keep
         * whatever zone they already have.
         */
        public void setTemplateData(String template, TimeZone timeZone){
            if (timeZone != null){
                dateFormatter.setTimeZone(timeZone);
                timeFormatter.setTimeZone(timeZone);
            }

            // One Date is shared so Date and Time placeholders describe the same instant.
            Date date = new Date();
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // End of the previous match; text between matches is copied unchanged.
            int copyFrom = 0;
            Matcher placeholderMatcher = placeholderPattern.matcher(template);

            while (placeholderMatcher.find()){
                int placeholderStart = placeholderMatcher.start();
                int placeholderEnd = placeholderMatcher.end();
                ssb.append(template.substring(copyFrom, placeholderStart));

                String placeholder = placeholderMatcher.group();

                ClickableSpan placeholderSpan;
                ForegroundColorSpan colorSpan;
                String replacement;
                // Compared by exact string, so "{ Date }" falls to the default branch and is
                // treated as custom.
                switch (placeholder){
                    case DATE_PLACEHOLDER:
                        replacement = dateFormatter.format(date);
                        colorSpan = new ForegroundColorSpan(blue);
                        placeholderSpan = null;
                        break;
                    case TIME_PLACEHOLDER:
                        replacement = timeFormatter.format(date);
                        colorSpan = new ForegroundColorSpan(blue);
                        placeholderSpan = null;
                        break;
                    default:
                        replacement = placeholder;
                        colorSpan = new ForegroundColorSpan(red);
                        placeholderSpan = new CustomPlaceholderSpan(placeholder);
                        break;
                }

                // Point holds a start and end pair: if the builder already holds 6 characters and
                // the replacement is "{Name}", x is 6 and y is 12.
                Point replacementSpan = new Point();
                replacementSpan.x = ssb.length();
                replacementSpan.y = replacementSpan.x + replacement.length();

                // The colour span covers exactly the appended replacement.
                ssb.append(replacement, colorSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Only custom placeholders get the clickable span, over the same range as their
                // colour.
                if (placeholderSpan != null){
                    ssb.setSpan(placeholderSpan, replacementSpan.x, replacementSpan.y,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                copyFrom = placeholderEnd;
            }

            // append text after last placeholder
            ssb.append(template.substring(copyFrom));
            // Replaces the content, so earlier placeholder and highlight spans are gone after this
            // call.
            editText.setText(ssb);
        }
    }
}
