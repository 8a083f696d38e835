/*
 * Walks the javac tree to find each modifier list that has a position and overlaps a target range.
 * For each one, it reads the keyword tokens from the token list and makes one replacement per
 * keyword slot holding the wrong word. Keywords are rearranged only among their own slots, so
 * whitespace and annotations between them keep their places. Replacements from all lists are
 * gathered in one list and sorted by start before being returned.
 */
package com.google.googlejavaformat.java;

import static java.util.Comparator.comparing;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.google.googlejavaformat.java.JavaInput.Tok;
import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.ModifiersTree;
import com.sun.source.util.TreeScanner;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Cleanup pass that puts the modifier keywords of each declaration within the target ranges in the
 * order that the Java Language Specification recommends. Annotations stay where they stand, and a
 * modifier list that holds a comment stays as it is.
 */
final class ReorderModifiers {
  private ReorderModifiers() {}

  /**
   * A keyword's index in this list is its sort key. A word missing from the list never reaches the
   * sort, because reorder returns early on it.
   */
  private static final ImmutableList<String> ORDER =
      ImmutableList.of(
          "public", "protected", "private", "abstract", "default", "static", "final", "sealed",
          "non-sealed", "transient", "volatile", "synchronized", "native", "strictfp");

  static ImmutableList<Replacement> findReplacements(Cleanups cleanups) throws FormatterException {
    JCCompilationUnit unit = cleanups.unit();
    ImmutableList<Tok> toks = JavaInput.buildToks(cleanups.contents(), ImmutableSet.of());
    RangeSet<Integer> targetRanges = TreeRangeSet.create(cleanups.ranges());
    List<Replacement> replacements = new ArrayList<>();
    new TreeScanner<@Nullable Void, @Nullable Void>() {
      @Override
      public @Nullable Void visitModifiers(ModifiersTree node, @Nullable Void unused) {
        int start = Trees.getStartPosition(node);
        int end = Trees.getEndPosition(node, unit);
        // A modifier list with a negative start has no source position and is skipped.
        if (start >= 0 && targetRanges.intersects(Range.closedOpen(start, end))) {
          reorder(node, start, end, unit, toks, replacements);
        }
        return super.visitModifiers(node, null);
      }
    }.scan(unit, null);
    // Replacements arrive in tree-scan order; sorting by start returns them ascending.
    replacements.sort(comparing(r -> r.replaceRange().lowerEndpoint()));
    return ImmutableList.copyOf(replacements);
  }

  /** Adds the replacements that put the keywords in {@code [start, end)} in order. */
  private static void reorder(
      ModifiersTree modifiers,
      int start,
      int end,
      JCCompilationUnit unit,
      ImmutableList<Tok> toks,
      List<Replacement> replacements) {
    // Annotation extents are collected so their tokens, such as names and arguments, are skipped
    // rather than stopping the list as non-keywords.
    RangeSet<Integer> annotations = TreeRangeSet.create();
    for (AnnotationTree annotation : modifiers.getAnnotations()) {
      annotations.add(
          Range.closedOpen(
              Trees.getStartPosition(annotation), Trees.getEndPosition(annotation, unit)));
    }
    List<String> keywords = new ArrayList<>();
    List<Range<Integer>> places = new ArrayList<>();
    // Every token in the file is visited and those outside [start, end) are skipped, so the work
    // for each list grows with the file's length.
    for (int i = 0; i < toks.size(); i++) {
      Tok tok = toks.get(i);
      int position = tok.getPosition();
      if (position < start || position >= end || annotations.contains(position)) {
        continue;
      }
      // `non-sealed` is three tokens.
      if (tok.getText().equals("non")
          && i + 2 < toks.size()
          && toks.get(i + 1).getText().equals("-")
          && toks.get(i + 2).getText().equals("sealed")) {
        // The place runs from "non" through the end of "sealed", and i += 2 moves past the "-" and
        // "sealed" tokens.
        Tok sealed = toks.get(i + 2);
        keywords.add("non-sealed");
        places.add(Range.closedOpen(position, sealed.getPosition() + sealed.length()));
        i += 2;
      } else if (ORDER.contains(tok.getText())) {
        keywords.add(tok.getText());
        places.add(Range.closedOpen(position, position + tok.length()));
      } else {
        // A comment, or anything else that is not a keyword, leaves the list as it is.
        return;
      }
    }
    List<String> sorted = new ArrayList<>(keywords);
    // List.sort is stable, so words with the same index keep their relative order.
    sorted.sort(comparing(ORDER::indexOf));
    // Slot i receives the i-th sorted word, and only slots whose word changes get a replacement.
    // "static public final" sorts to [public, static, final], so "static" becomes "public" and
    // "public" becomes "static", while "final" is left alone.
    for (int i = 0; i < keywords.size(); i++) {
      if (!keywords.get(i).equals(sorted.get(i))) {
        Range<Integer> place = places.get(i);
        replacements.add(
            Replacement.create(place.lowerEndpoint(), place.upperEndpoint(), sorted.get(i)));
      }
    }
  }
}
