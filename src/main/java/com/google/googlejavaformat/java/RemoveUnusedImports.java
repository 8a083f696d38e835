/*
 * Collects every identifier outside import declarations from the javac tree, plus each type name
 * that follows a javadoc link or tag. Each import's last name segment is then checked against that
 * set. An unused import that overlaps a target range is deleted with its whole line when it stands
 * alone, or else only its own text is deleted. The deletions are kept in a RangeSet, so touching
 * ones merge into ascending, non-overlapping replacements.
 */
package com.google.googlejavaformat.java;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static java.lang.Math.min;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.google.googlejavaformat.Newlines;
import com.google.googlejavaformat.java.JavaInput.Tok;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.ImportTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.util.TreeScanner;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Cleanup pass that deletes the imports, within the target ranges, whose simple name nothing in
 * the file uses, outside the imports or in a javadoc reference. Wildcard and module imports stay,
 * and so does an import on a line with a comment.
 */
final class RemoveUnusedImports {
  private RemoveUnusedImports() {}

  /** {@code {@link C}}, {@code {@link C#m}}, {@code @see C} and {@code @throws C} name C. */
  private static final Pattern DOC_REFERENCE =
      Pattern.compile("(?:\\{@link(?:plain)?|@see|@throws|@exception)\\s+([\\w$]+)");

  static ImmutableList<Replacement> findReplacements(Cleanups cleanups) throws FormatterException {
    JCCompilationUnit unit = cleanups.unit();
    String contents = cleanups.contents();
    ImmutableList<Tok> toks = JavaInput.buildToks(contents, ImmutableSet.of());
    Set<String> used = new HashSet<>();
    // visitImport returns null without calling super, which skips the import's children, so an
    // import's own name never counts as a use.
    new TreeScanner<@Nullable Void, @Nullable Void>() {
      @Override
      public @Nullable Void visitImport(ImportTree node, @Nullable Void unused) {
        return null;
      }

      @Override
      public @Nullable Void visitIdentifier(IdentifierTree node, @Nullable Void unused) {
        used.add(node.getName().toString());
        return null;
      }
    }.scan(unit, null);
    for (Tok tok : toks) {
      if (tok.isComment() && tok.getText().startsWith("/**")) {
        Matcher matcher = DOC_REFERENCE.matcher(tok.getText());
        while (matcher.find()) {
          used.add(matcher.group(1));
        }
      }
    }
    RangeSet<Integer> targetRanges = TreeRangeSet.create(cleanups.ranges());
    RangeSet<Integer> deletions = TreeRangeSet.create();
    for (ImportTree imp : unit.getImports()) {
      // A module import, like a wildcard, names no single type.
      if (imp.isModule()) {
        continue;
      }
      // The last segment of the qualified name is the simple name, e.g. "List" for java.util.List,
      // or "*" for a wildcard import.
      String name = ((MemberSelectTree) imp.getQualifiedIdentifier()).getIdentifier().toString();
      int start = Trees.getStartPosition(imp);
      int end = Trees.getEndPosition(imp, unit);
      // An import wholly outside every target range stays, even when nothing uses it.
      if (name.equals("*")
          || used.contains(name)
          || !targetRanges.intersects(Range.closedOpen(start, end))) {
        continue;
      }
      // The import's line, from its start to its line end.
      int lineStart = Newlines.lastLineStart(contents.substring(0, start));
      int lineBreak = Newlines.firstBreak(contents.substring(end));
      int lineEnd = lineBreak < 0 ? contents.length() : end + lineBreak;
      Range<Integer> line = Range.closedOpen(lineStart, lineEnd);
      if (toks.stream().anyMatch(t -> t.isComment() && line.contains(t.getPosition()))) {
        continue;
      }
      // The whole line goes with its line end, unless something else stands on it.
      if (contents.substring(lineStart, start).isBlank()
          && contents.substring(end, lineEnd).isBlank()) {
        // The break after the line is deleted too, two characters for "\r\n". On a last line with
        // no break, next is one past the end, and min caps it. For "import a.B;\nclass C {}", the
        // import spans [0, 11) and [0, 12) is deleted.
        int next = contents.startsWith("\r\n", lineEnd) ? lineEnd + 2 : lineEnd + 1;
        deletions.add(Range.closedOpen(lineStart, min(next, contents.length())));
      } else {
        // Other code shares the line, so only the import's own characters go and the surrounding
        // whitespace stays.
        deletions.add(Range.closedOpen(start, end));
      }
    }
    // TreeRangeSet merges connected ranges, so adjacent deleted lines [0, 12) and [12, 24) become
    // one replacement [0, 24); asRanges iterates in ascending order.
    return deletions.asRanges().stream()
        .map(r -> Replacement.create(r.lowerEndpoint(), r.upperEndpoint(), ""))
        .collect(toImmutableList());
  }
}
