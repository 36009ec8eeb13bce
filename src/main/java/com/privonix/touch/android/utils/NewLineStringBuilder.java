package com.privonix.touch.android.utils;

/**
 * Builds text one line per append: each appended value after the first starts on a new line, and
 * nothing appended gives an empty string.
 */
public class NewLineStringBuilder {
    private final StringBuilder builder = new StringBuilder();
    private boolean hasLines;

    public void append(String line) {
        // The separator goes before every line but the first, so the text never ends with a
        // newline. An empty line still counts: "a", "", "b" gives "a\n\nb".
        if (hasLines) {
            builder.append('\n');
        }
        builder.append(line);
        hasLines = true;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
