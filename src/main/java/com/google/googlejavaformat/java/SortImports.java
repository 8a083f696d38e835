/*
 * Computes at most one replacement: the span from the first import's start to the last import's
 * end, rebuilt from each import's own source text in sorted order. It returns nothing for files
 * without imports, for blocks outside every target range or holding a comment, and when the
 * rebuilt text equals the original. Whatever stood between imports, such as extra blank lines, is
 * replaced by the generated separators.
 */
package com.google.googlejavaformat.java;

import static java.util.Comparator.comparing;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.TreeRangeSet;
import com.google.googlejavaformat.Newlines;
import com.sun.source.tree.ImportTree;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;

import java.util.List;

/**
 * Cleanup pass that rewrites the import block, from the first import to the last, in the order of
 * the style, when the block intersects the target ranges and holds no comment. Imports are sorted
 * by group, then by name in ASCII order, with one blank line between groups. GOOGLE has two groups:
 * the static imports, then the others. AOSP divides both by the first segment of the name, in the
 * order of {@link #AOSP_GROUPS}.
 */
final class SortImports {
  private SortImports() {}

  /** The first segments that AOSP groups by; the empty string stands for any other. */
  private static final ImmutableList<String> AOSP_GROUPS =
      ImmutableList.of("android", "com", "junit", "net", "org", "", "java", "javax");

  /** An import: its name, whether it is static, and its text. */
  private record Import(String name, boolean isStatic, String text) {}

  static ImmutableList<Replacement> findReplacements(Cleanups cleanups) throws FormatterException {
    JCCompilationUnit unit = cleanups.unit();
    List<? extends ImportTree> trees = unit.getImports();
    if (trees.isEmpty()) {
      return ImmutableList.of();
    }
    String contents = cleanups.contents();
    int start = Trees.getStartPosition(trees.getFirst());
    int end = Trees.getEndPosition(trees.getLast(), unit);
    // The block is tokenized on its own, so only comments between the first and last import stop
    // the pass.
    if (!TreeRangeSet.create(cleanups.ranges()).intersects(Range.closedOpen(start, end))
        || JavaInput.buildToks(contents.substring(start, end), ImmutableSet.of()).stream()
            .anyMatch(JavaInput.Tok::isComment)) {
      return ImmutableList.of();
    }
    // text is each import's exact source from "import" through ";". Ties within a group are broken
    // by String.compareTo on the qualified name, and the stream sort is stable.
    List<Import> imports =
        trees.stream()
            .map(
                tree ->
                    new Import(
                        tree.getQualifiedIdentifier().toString(),
                        tree.isStatic(),
                        contents.substring(
                            Trees.getStartPosition(tree), Trees.getEndPosition(tree, unit))))
            .sorted(
                comparing((Import i) -> group(i, cleanups.style())).thenComparing(Import::name))
            .toList();
    // Separators copy the file's first line break: "\r\n" for a CRLF pair, otherwise the single
    // character. With no break at all, newline is "\n" and lineBreakEnd goes unused.
    int lineBreak = Newlines.firstBreak(contents);
    int lineBreakEnd = contents.startsWith("\r\n", lineBreak) ? lineBreak + 2 : lineBreak + 1;
    String newline = lineBreak < 0 ? "\n" : contents.substring(lineBreak, lineBreakEnd);
    StringBuilder block = new StringBuilder(imports.getFirst().text());
    for (int i = 1; i < imports.size(); i++) {
      block.append(newline);
      // A change of group adds a second line break, which leaves one blank line between groups.
      if (group(imports.get(i), cleanups.style()) != group(imports.get(i - 1), cleanups.style())) {
        block.append(newline);
      }
      block.append(imports.get(i).text());
    }
    // An unchanged block yields no replacement, so an already sorted file produces no edit.
    return block.toString().equals(contents.substring(start, end))
        ? ImmutableList.of()
        : ImmutableList.of(Replacement.create(start, end, block.toString()));
  }

  /** Returns the import's group; groups are laid out in ascending order. */
  private static int group(Import i, JavaFormatterOptions.Style style) {
    // statics is 0 for static imports, so they sort ahead of the rest in both styles.
    int statics = i.isStatic() ? 0 : 1;
    if (style == JavaFormatterOptions.Style.GOOGLE) {
      return statics;
    }
    // Under AOSP each static flag spans eight group numbers. "static
    // org.junit.Assert.assertEquals" gets 0*8+4 = 4 and "java.util.List" gets 1*8+6 = 14. An
    // unlisted first segment such as "foo" takes the slot of "", giving 1*8+5 = 13.
    int segment = AOSP_GROUPS.indexOf(i.name().split("\\.", 2)[0]);
    return statics * AOSP_GROUPS.size() + (segment < 0 ? AOSP_GROUPS.indexOf("") : segment);
  }
}
