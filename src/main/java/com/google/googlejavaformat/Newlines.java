/*
 * Finds line breaks of all three kinds in strings and treats "\r\n" as a single break.
 * lastLineStart takes the later of the last '\n' and the last '\r', plus one, so "ab\r\ncd" gives
 * 4 and text with no break gives 0.
 */
package com.google.googlejavaformat;

/** Line breaks in text: "\n", "\r\n" and a lone "\r". */
public final class Newlines {
  private Newlines() {}

  /** Returns whether a line starts at {@code index}; the middle of "\r\n" is not a line start. */
  public static boolean isLineStart(String text, int index) {
    if (index == 0) {
      return true;
    }
    char before = text.charAt(index - 1);
    // In "ab\r\ncd", index 3 has '\r' before it but '\n' at it, so it is not a line start; index 4
    // is.
    return before == '\n'
        || (before == '\r' && (index == text.length() || text.charAt(index) != '\n'));
  }

  /** Returns the index of the first line break in {@code text}, or -1. */
  public static int firstBreak(String text) {
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
        return i;
      }
    }
    return -1;
  }

  /** Returns the index where the last line of {@code text} starts. */
  public static int lastLineStart(String text) {
    return Math.max(text.lastIndexOf('\n'), text.lastIndexOf('\r')) + 1;
  }
}
