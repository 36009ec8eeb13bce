/*
 * Strips markup tags shaped like "(#c attr)text(_c)" from a string and returns the plain text
 * together with what each tag held. subtractTagDatas repeatedly asks getFirstTagPositions for the
 * innermost tagged part, records its tag, inner text and attribute, and splices both tags out,
 * until none are left. Because inner parts are removed first, inner TagData entries come before
 * outer ones, and each entry's text is taken from the string as it stood at that step.
 */
package com.privonix.touch.android.utils;

import android.graphics.Point;

import java.util.ArrayList;

class TagDecoder {
    enum Tag {
        /**
         * In the source the start marker follows "(" and ends at the next ")"; the end marker is
         * written as "(_c)".
         */
        COLOR("#c", "_c"),
        TEXT_STYLE("#ts", "_ts"),
        TYPEFACE("#tf", "_tf");

        String start;
        String end;

        Tag(String start, String end) {
            this.start = start;
            this.end = end;
        }
    }

    static class TagData {
        Tag tag;
        String data;
        String attribute;
    }

    static class TagSubtractionResult{
        String noTagsSource;
        ArrayList<TagData> tagDatas;

    }

    /**
     * x is the "(" of the start tag and y is one past the first ")" after it; "a(#c red)b(_c)"
     * gives x 1 and y 9. A y of 0 means no ")" was found, and either end past the range gives
     * null.
     */
    private Point getStartPosition(Tag tag, String source, int from, int to){
        final char BRACKET_CLOSE = ')';
        Point result = new Point();
        result.x = source.indexOf("(" + tag.start, from);
        if (result.x == -1 || result.x >= to){
            return null;
        }
        result.y = source.indexOf(BRACKET_CLOSE, result.x) + 1;
        if (result.y > to || result.y == 0){
            return null;
        }
        return result;
    }

    /**
     * x is the "(" of the end tag and y is just past its ")"; in "a(#c red)b(_c)" that is 10 and
     * 14.
     */
    private Point getEndPosition(Tag tag, String source, int from, int to){
        Point result = new Point();
        String end = "(" + tag.end + ")";
        result.x = source.indexOf(end, from);
        if (result.x == -1 || result.x >= to){
            return null;
        }
        result.y = result.x + end.length();
        if (result.y > to){
            return null;
        }
        return result;
    }

    /**
     * Returns the text between the first space and the ")", so "(#c red)" gives "red" and "(#c)"
     * gives null.
     */
    private String getTagAttribute(Point tagStartPosition, String source){
        String start = source.substring(tagStartPosition.x, tagStartPosition.y);
        int attributeStart = start.indexOf(' ') + 1;
        if (attributeStart == 0){
            return null;
        }
        return start.substring(attributeStart, start.indexOf(')'));
    }

    private static class Positions{
        Tag tag;
        Point startTag;
        Point endTag;
    }

    // Looks for the innermost tagged part and returns its tag locations
    // returns null if not found
    private Positions getFirstTagPositions(String source, int from, int to){
        Positions result = new Positions();
        for (Tag tag : Tag.values()){
            Point startTag = getStartPosition(tag, source, from, to);
            if (startTag == null){
                continue;
            }
            // Keeps the earliest start tag among all tag kinds.
            if (result.tag == null || result.startTag.x > startTag.x){
                result.startTag = startTag;
                result.tag = tag;
            }
        }

        if (result.startTag == null){
            return null;
        }

        // A start tag with no matching end tag inside the range gives no tagged part.
        result.endTag = getEndPosition(result.tag, source, result.startTag.y, to);
        if (result.endTag == null){
            return null;
        }
        // Moves to the last start of the same tag before the end, so "(#c a)(#c b)x(_c)(_c)" pairs
        // "(#c b)" with the first "(_c)".
        while (true) {
            Point next = getStartPosition(result.tag, source, result.startTag.y, result.endTag.x);
            if (next != null){
                result.startTag = next;
            } else {
                break;
            }
        }

        // Searches between the chosen tags for other tagged parts nested inside; the innermost one
        // found is returned.
        Positions nested = getFirstTagPositions(source, result.startTag.y, result.endTag.x);
        if (nested != null) result = nested;
        return result;
    }

    TagSubtractionResult subtractTagDatas(String source){
        TagSubtractionResult result = new TagSubtractionResult();
        result.tagDatas = new ArrayList<>();

        while (true){
            // Every pass searches the whole string again, since the previous pass shortened it.
            Positions positions = getFirstTagPositions(source,0, source.length());
            if (positions != null){
                TagData tagdata = new TagData();
                tagdata.tag = positions.tag;
                tagdata.data = source.substring(positions.startTag.y, positions.endTag.x);
                tagdata.attribute = getTagAttribute(positions.startTag, source);
                result.tagDatas.add(tagdata);
                // Keeps the inner text and drops both tags: "a(#c red)b(_c)" becomes "ab", with
                // data "b" and attribute "red".
                source = source.substring(0, positions.startTag.x) +
                        tagdata.data +
                        source.substring(positions.endTag.y);
            } else {
                break;
            }
        }
        result.noTagsSource = source;
        return result;
    }
}
