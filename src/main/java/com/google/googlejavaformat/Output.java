/*
 * Declares the sink that receives laid-out text and indentation, with each appended piece carrying
 * its source range. BreakTag is a mutable flag: one party sets it with recordBroken and another
 * reads it with wasBreakTaken, and it keeps the last value recorded.
 */
package com.google.googlejavaformat;

import com.google.common.collect.Range;

/** A sink for laid-out text, handed in by the caller of the layout. */
public interface Output {
  /** Appends {@code text}, which came from {@code range} of the source (empty if from none). */
  void append(String text, Range<Integer> range);

  /** Indents the current line, which is empty so far, by {@code spaces}. */
  void indent(int spaces);

  /** Records whether a tagged break was taken; a new tag reads false. */
  final class BreakTag {
    private boolean broken;

    public void recordBroken(boolean broken) {
      this.broken = broken;
    }

    public boolean wasBreakTaken() {
      return broken;
    }
  }
}
