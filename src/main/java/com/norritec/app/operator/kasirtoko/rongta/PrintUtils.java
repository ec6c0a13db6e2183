/*
 * Pads text with spaces to fit a fixed-width line, counted in characters: one method centers a
 * single string and the other pushes two strings to opposite ends of the line.
 */
package com.norritec.app.operator.kasirtoko.rongta;

public class PrintUtils {

	public static String center(String before, int len) {
		String after = "";
		// Text longer than len comes back unchanged. Only the left side is padded, with spaces / 2
		// rounded down, so "ab" with len 7 gets 2 spaces, giving "  ab", and no trailing spaces.
		int spaces = len - before.length();
		int i;
		if (before.length() <= len) {
			for (i = 0; i < spaces / 2; i++)
				after += " ";
			after += before;
		} else
			after = before;
		return after;
	}

	public static String leftRight(String left_text, String right_text,
								   int len) {
		String output_text = "";
		int left_text_len = left_text.length();
		int right_text_len = right_text.length();
		int total_text_len = left_text_len + right_text_len;

		// When both fit, the gap fills the line exactly: "A" and "9" with len 5 give "A   9".
		if ((left_text_len + right_text_len) <= len) {
			output_text += left_text;

			int spaces = len - total_text_len;
			for (int i = 0; i < spaces; i++)
				output_text += " ";

			output_text += right_text;
		} else {

			// Too long for one line: left goes on its own line and right is right-aligned on the
			// next. If right alone exceeds len, the loop adds no spaces.
			output_text += left_text + "\n";
			for (int i = 0; i < len - right_text_len; i++)
				output_text += " ";
			output_text += right_text;
		}

		return output_text;
	}
}
