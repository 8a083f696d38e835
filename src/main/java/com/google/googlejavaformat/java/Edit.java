/*
 * Builds the edited text by copying the input between replacements, and records each replacement
 * as a span trimmed of any text it leaves unchanged. The spans are kept in input order, and map
 * and mapRanges walk them to turn input offsets into output offsets.
 */
package com.google.googlejavaformat.java;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.nio.CharBuffer;
import java.util.Collection;
import java.util.List;

/**
 * The result of applying a sequence of replacements to source text, together with the changed
 * spans, which are used to map offsets in the input onto offsets in the output.
 */
record Edit(String contents, ImmutableList<Edit.Span> spans) {

  /**
   * Half-open input range [inStart, inEnd) and the output range [outStart, outEnd) that replaced
   * it, both as absolute offsets.
   */
  record Span(int inStart, int inEnd, int outStart, int outEnd) {}

  static Edit apply(String contents, List<Replacement> replacements) {
    StringBuilder sb = new StringBuilder(contents.length());
    ImmutableList.Builder<Span> spans =
        ImmutableList.builderWithExpectedSize(replacements.size());
    int cursor = 0;
    for (Replacement replacement : replacements) {
      Range<Integer> range = replacement.replaceRange();
      int inStart = range.lowerEndpoint();
      int inEnd = range.upperEndpoint();
      // Replacements must come sorted by start, and ranges may touch but not overlap.
      Preconditions.checkArgument(
          inStart >= cursor,
          "Replacements must be sorted and non-overlapping, but %s overlaps previous end %s",
          range,
          cursor);
      sb.append(contents, cursor, inStart);
      String replacementString = replacement.replacementString();
      int outStart = sb.length();
      sb.append(replacementString);
      int outEnd = sb.length();
      // Trims the common prefix and suffix, so replacing "foo" with "for" records only the last
      // character. A replacement identical to its input records no span.
      int prefix =
          Strings.commonPrefix(CharBuffer.wrap(contents, inStart, inEnd), replacementString).length();
      int suffix = Strings.commonSuffix(
              CharBuffer.wrap(contents, inStart + prefix, inEnd),
              CharBuffer.wrap(replacementString, prefix, replacementString.length()))
          .length();
      if (inStart + prefix < inEnd - suffix || outStart + prefix < outEnd - suffix) {
        spans.add(new Span(inStart + prefix, inEnd - suffix, outStart + prefix, outEnd - suffix));
      }
      cursor = inEnd;
    }
    sb.append(contents, cursor, contents.length());
    return new Edit(sb.toString(), spans.build());
  }

  /**
   * Deleting [1,3) from "a;;b" gives Span(1,3,1,1): map(0)=0, map(2)=1, map(3)=1.
   */
  int map(int offset) {
    int shift = 0;
    for (Span span : spans) {
      if (offset < span.inStart()) {
        return offset + shift;
      }
      if (offset < span.inEnd()) {
        // An offset inside a changed span is clamped to that span's output end.
        return Math.min(offset + shift, span.outEnd());
      }
      // outEnd is absolute, so this is the total shift from all spans so far, not just this one.
      shift = span.outEnd() - span.inEnd();
    }
    return offset + shift;
  }

  ImmutableRangeSet<Integer> mapRanges(Collection<Range<Integer>> ranges) {
    RangeSet<Integer> result = TreeRangeSet.create();
    for (Range<Integer> range : ranges) {
      int start = map(range.lowerEndpoint());
      int end = map(range.upperEndpoint());
      // A range that collapses to nothing is dropped.
      if (start < end) {
        result.add(Range.closedOpen(start, end));
      }
    }
    return ImmutableRangeSet.copyOf(result);
  }
}
