/*
 * A start equal to end makes an insertion and an empty string makes a deletion; create(4, 10, "x")
 * replaces the six characters at 4 through 9.
 */
package com.google.googlejavaformat.java;

import com.google.common.collect.Range;

/** Replaces the characters in {@code replaceRange} of a text with {@code replacementString}. */
record Replacement(Range<Integer> replaceRange, String replacementString) {
  static Replacement create(int start, int end, String replacementString) {
    return new Replacement(Range.closedOpen(start, end), replacementString);
  }
}
