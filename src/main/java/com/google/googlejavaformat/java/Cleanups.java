package com.google.googlejavaformat.java;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeRangeSet;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.util.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import org.jspecify.annotations.Nullable;

/**
 * Source text and target character ranges that are rewritten by a sequence of cleanup passes.
 *
 * <p>The source is parsed lazily on request, and the parsed compilation unit is cached until the
 * next pass changes the text. After each pass the ranges are remapped onto the new text and
 * extended to cover the edited regions.
 */
final class Cleanups {
  /**
   * contents, ranges and parsed change together in applyReplacements. parsed must be cleared
   * whenever contents changes.
   */
  private String contents;
  private ImmutableRangeSet<Integer> ranges;
  private @Nullable Parsed parsed;
  private final JavaFormatterOptions.Style style;

  /** Result of running one or more cleanup passes. */
  record Result(String contents, Collection<Range<Integer>> characterRanges,
      JCTree.@Nullable JCCompilationUnit unit) {}

  /** Holds a parsed javac state: the {@code Context} and the resulting compilation unit. */
  private record Parsed(Context context, JCCompilationUnit unit) {}

  /** Returns the set of cleanup passes enabled by the given options. */
  static ImmutableSet<CleanupPass> enabledPasses(
      boolean cleanup,
      boolean removeUnusedImports,
      boolean reorderModifiers,
      boolean sortImports) {
    // Passes run in the set's iteration order. For this EnumSet that is CleanupPass declaration
    // order, whatever order the flags are checked in.
    EnumSet<CleanupPass> passes = EnumSet.noneOf(CleanupPass.class);
    if (removeUnusedImports) {
      passes.add(CleanupPass.REMOVE_UNUSED_IMPORTS);
    }
    if (cleanup) {
      passes.add(CleanupPass.AST_CLEANUPS);
    }
    if (reorderModifiers) {
      passes.add(CleanupPass.REORDER_MODIFIERS);
    }
    if (sortImports) {
      passes.add(CleanupPass.SORT_IMPORTS);
    }
    return Sets.immutableEnumSet(passes);
  }

  /**
   * Applies the given cleanup passes to {@code contents} within {@code characterRanges}, returning
   * an updated {@link Result} with the modified contents, remapped ranges, and the compilation unit
   * parsed from the final contents, if one is available.
   */
  static Result apply(
      String contents,
      Collection<Range<Integer>> characterRanges,
      JavaFormatterOptions.Style style,
      ImmutableSet<CleanupPass> passes)
      throws FormatterException {
    JavaInput.validateRanges(characterRanges, contents.length());
    if (passes.isEmpty()) {
      return new Result(contents, characterRanges, /* unit= */ null);
    }
    // An empty range such as [5, 5) would be ignored by the range set, so it is widened to [5, 6).
    // An empty range at the end of the text stays empty.
    RangeSet<Integer> normalized = TreeRangeSet.create();
    for (Range<Integer> range : characterRanges) {
      normalized.add(
          range.isEmpty() && range.lowerEndpoint() < contents.length()
              ? Range.closedOpen(range.lowerEndpoint(), range.lowerEndpoint() + 1)
              : range);
    }
    Cleanups cleanups = new Cleanups(contents, ImmutableRangeSet.copyOf(normalized), style);
    // Each pass sees the text and ranges left by the passes before it.
    for (CleanupPass pass : passes) {
      cleanups.applyReplacements(pass.findReplacements(cleanups));
    }
    // If everything was deleted, a single empty range at 0 is returned instead of none, so a
    // caller that asked for ranges still gets one.
    Collection<Range<Integer>> resultRanges =
        cleanups.contents.isEmpty() && !characterRanges.isEmpty()
            ? ImmutableList.of(Range.closedOpen(0, 0))
            : cleanups.ranges.asRanges();
    // The unit is returned only if a parse is still cached for the final text; a pass that changed
    // the text afterward leaves it null.
    return new Result(
        cleanups.contents, resultRanges, cleanups.parsed == null ? null : cleanups.parsed.unit());
  }

  private Cleanups(String contents, ImmutableRangeSet<Integer> ranges, JavaFormatterOptions.Style style) {
    this.contents = contents;
    this.ranges = ranges;
    this.style = style;
  }

  String contents() {
    return contents;
  }

  ImmutableSet<Range<Integer>> ranges() {
    return ranges.asRanges();
  }

  JavaFormatterOptions.Style style() {
    return style;
  }

  /**
   * Parsing happens only when a pass asks for the tree. The result is reused until the text
   * changes.
   */
  private Parsed parsed() throws FormatterException {
    if (parsed != null) {
      return parsed;
    }
    // Parse errors are collected and reported together.
    Context ctx = new Context();
    List<Diagnostic<? extends JavaFileObject>> errorDiagnostics = new ArrayList<>();
    JCCompilationUnit cu = Trees.parse(ctx, errorDiagnostics, false, contents);
    if (!errorDiagnostics.isEmpty()) {
      throw FormatterException.fromJavacDiagnostics(errorDiagnostics);
    }
    parsed = new Parsed(ctx, cu);
    return parsed;
  }

  JCCompilationUnit unit() throws FormatterException {
    return parsed().unit();
  }

  Context context() throws FormatterException {
    return parsed().context();
  }

  private void applyReplacements(List<Replacement> replacements) {
    if (replacements.isEmpty()) {
      return;
    }
    Edit edit = Edit.apply(contents, replacements);
    // Old ranges are mapped onto the new text first. Then every edited region is added, even one
    // outside the old ranges.
    RangeSet<Integer> newRanges = TreeRangeSet.create(edit.mapRanges(ranges.asRanges()));
    for (Edit.Span span : edit.spans()) {
      Range<Integer> r = reformatRange(span, edit.contents());
      if (!r.isEmpty()) {
        newRanges.add(r);
      }
    }
    contents = edit.contents();
    ranges = ImmutableRangeSet.copyOf(newRanges);
    parsed = null; // Invalidate the cache.
  }

  /**
   * For a replacement keep the output range; for a deletion, cover the surrounding whitespace plus
   * one character on each side, so that any whitespace or empty lines left behind get reformatted.
   */
  private static Range<Integer> reformatRange(Edit.Span span, String contents) {
    if (span.outStart() == span.outEnd()) {
      return deletionReformatRange(contents, span.outStart());
    }
    return Range.closedOpen(span.outStart(), span.outEnd());
  }

  /**
   * Deleting `;` from "a;  b" leaves pos 1 in "a  b". The whitespace scan covers [1, 3), widened
   * by one character on each side to [0, 4). With no whitespace around pos, the empty range is
   * returned and then dropped by the caller.
   */
  private static Range<Integer> deletionReformatRange(String contents, int pos) {
    int start = pos;
    while (start > 0 && CharMatcher.whitespace().matches(contents.charAt(start - 1))) {
      start--;
    }
    int end = pos;
    while (end < contents.length() && CharMatcher.whitespace().matches(contents.charAt(end))) {
      end++;
    }
    if (start == end) {
      return Range.closedOpen(0, 0);
    }
    return Range.closedOpen(Math.max(0, start - 1), Math.min(contents.length(), end + 1));
  }
}
