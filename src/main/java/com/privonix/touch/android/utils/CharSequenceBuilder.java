/*
 * Builds styled text by attaching color, typeface, bold and underline spans to substrings of a
 * fixed source string. Each setter finds its substring by its first occurrence in the source, so a
 * repeated substring is styled only once and the substring must occur in the source.
 * createFromEncodedString first has TagDecoder strip the inline tags, which leaves plain text and
 * a list of tag, attribute and data triples. It then applies an optional default color over the
 * whole text and a span per triple to that triple's data text. getResult returns the same
 * SpannableString the setters modify.
 */
package com.privonix.touch.android.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.privonix.touch.android.Font;

public class CharSequenceBuilder {
	/**
	 * Lies outside the Typeface style values 0 to 3, so setTextStyle can tell an underline request
	 * from a StyleSpan style.
	 */
	private static final int UNDERLINE_TEXT_STYLE = 4;
	private SpannableString spannableString;
	private String baseString;

	public CharSequenceBuilder(String source) {
		this.spannableString = new SpannableString(source);
		this.baseString = source;
	}
	
	public static CharSequence createSpannedText(String source, String valueToSpecify, int sourceTextColor, int valueToSpecifyColor) {
		CharSequenceBuilder messageBuilder = new CharSequenceBuilder(source);
		// The whole source is colored first, then the specified value gets its own color span.
		messageBuilder.setColor(sourceTextColor, source);
		messageBuilder.setColor(valueToSpecifyColor, valueToSpecify);
		return messageBuilder.getResult();
	}
	
	public static CharSequence createSpannedText(String source, String valueToSpecify, int valueToSpecifyColor) {
		CharSequenceBuilder messageBuilder = new CharSequenceBuilder(source);
		messageBuilder.setColor(valueToSpecifyColor, valueToSpecify);
		return messageBuilder.getResult();
	}
	
	public static CharSequence createFromEncodedResource(Context context, int resourceId, Integer defaultColor) {
		String encodedSource = context.getResources().getString(resourceId);
		return CharSequenceBuilder.createFromEncodedString(encodedSource, defaultColor);
	}
	
	public static CharSequence createFromEncodedString(String encodedSource, Integer defaultColor) {
		TagDecoder.TagSubtractionResult tagSubtractionResult = new TagDecoder().subtractTagDatas(encodedSource);
		CharSequenceBuilder charSequenceBuilder = new CharSequenceBuilder(tagSubtractionResult.noTagsSource);
		// Applied before any tag spans.
		if (defaultColor != null)
			charSequenceBuilder.setColor(defaultColor, tagSubtractionResult.noTagsSource);
		for (TagDecoder.TagData tagData : tagSubtractionResult.tagDatas) {
			switch (tagData.tag) {
				case COLOR:
					// The hex attribute is parsed as a long so that eight-digit ARGB values fit
					// before the cast; e.g. FF000000 parses to 4278190080 and casts to -16777216,
					// the int 0xFF000000.
					charSequenceBuilder.setColor((int) Long.parseLong(tagData.attribute, 16), tagData.data);
					break;
				case TYPEFACE:
					// Only the three listed attribute codes select a Font; any other leaves the
					// text unchanged, as does an unknown attribute in the text-style case.
					switch (tagData.attribute) {
						case "av":
							charSequenceBuilder.setTypeface(Font.AVENIR, tagData.data);
							break;
						case "avn":
							charSequenceBuilder.setTypeface(Font.AVENIR_NEXT, tagData.data);
							break;
						case "avnc":
							charSequenceBuilder.setTypeface(Font.AVENIR_NEXT_CONDENSED, tagData.data);
							break;
					}
					break;
				case TEXT_STYLE:
					switch (tagData.attribute) {
						case "b":
							charSequenceBuilder.setTextStyle(Typeface.BOLD, tagData.data);
							break;
						case "u":
							charSequenceBuilder.setTextStyle(CharSequenceBuilder.UNDERLINE_TEXT_STYLE, tagData.data);
							break;
					}
					break;
			}
		}
		return charSequenceBuilder.getResult();
	}
	
	/**
	 * Returns the start in x and the exclusive end in y; e.g. source Hello world and subString
	 * world give x 6 and y 11. An absent subString gives x -1.
	 */
	private Point findStringPositions(String subString) {
		Point result = new Point();
		result.x = this.baseString.indexOf(subString);
		result.y = result.x + subString.length();
		return result;
	}
	
	public void setColor(int color, String substring) {
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
		Point positions = this.findStringPositions(substring);
		this.spannableString.setSpan(foregroundColorSpan, positions.x, positions.y, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	}
	
	public void setTextStyle(int textStyle, String substring) {
		// Underline needs its own span type, so this value is routed away from StyleSpan.
		if (textStyle == CharSequenceBuilder.UNDERLINE_TEXT_STYLE)
			this.setUnderline(substring);
		else {
			StyleSpan styleSpan = new StyleSpan(textStyle);
			Point positions = this.findStringPositions(substring);
			this.spannableString.setSpan(styleSpan, positions.x, positions.y, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}
	
	public void setUnderline(String substring) {
		UnderlineSpan underlineSpan = new UnderlineSpan();
		Point positions = this.findStringPositions(substring);
		this.spannableString.setSpan(underlineSpan, positions.x, positions.y, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	}
	
	public void setTypeface(Font font, String substring) {
		TypefaceSpan typefaceSpan = new TypefaceSpan(font);
		Point positions = this.findStringPositions(substring);
		this.spannableString.setSpan(typefaceSpan, positions.x, positions.y, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	}
	
	public CharSequence getResult() {
		return this.spannableString;
	}
}
