package com.google.googlejavaformat.java;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.sun.tools.javac.tree.TreeInfo.flags;
import static java.lang.Character.isJavaIdentifierPart;
import static java.lang.Math.max;
import static java.lang.Math.min;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.google.googlejavaformat.Newlines;
import com.google.googlejavaformat.java.JavaInput.Tok;
import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.EmptyStatementTree;
import com.sun.source.tree.ImportTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePathScanner;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Cleanup pass that walks the AST with a {@link TreePathScanner} and records deletions of
 * redundant {@code ;} tokens, empty annotation parentheses and parentheses around a single lambda
 * parameter, limited to the target ranges. The deletions are returned as non-overlapping,
 * sorted {@code Replacement}s.
 */
final class CleanupScanner extends TreePathScanner<@Nullable Void, @Nullable Void> {
  private final String contents;
  private final JCCompilationUnit unit;
  private final ImmutableList<Tok> toks;
  private final RangeSet<Integer> targetRanges;
  private final RangeSet<Integer> activeDeletions;

  /**
   * Ranges are character offsets into contents, and no deletion is recorded outside them. The
   * deletions come back in ascending order. Touching deletions are merged by the range set, so a
   * single Replacement can cover several cleanups.
   */
  static ImmutableList<Replacement> scan(
      JCCompilationUnit unit, String contents, Collection<Range<Integer>> ranges)
      throws FormatterException {
    RangeSet<Integer> targetRanges = TreeRangeSet.create(ranges);
    // The unit must have been parsed from this same contents, because token positions and tree
    // positions are compared directly.
    ImmutableList<Tok> toks = JavaInput.buildToks(contents, ImmutableSet.of());
    RangeSet<Integer> activeDeletions = TreeRangeSet.create();
    new CleanupScanner(contents, unit, toks, targetRanges, activeDeletions).scan(unit, null);
    // Returning here skips re-tokenizing the text in verifyCommentsPreserved when nothing was
    // deleted.
    if (activeDeletions.isEmpty()) {
      return ImmutableList.of();
    }
    List<Replacement> replacements = new ArrayList<>();
    for (Range<Integer> del : activeDeletions.asRanges()) {
      int dStart = del.lowerEndpoint();
      int dEnd = del.upperEndpoint();
      // In `@A()int`, deleting `()` leaves `A` and `i` next to each other, so a single space is
      // put in, giving `@A int`.
      replacements.add(Replacement.create(dStart, dEnd, separator(contents, dStart, dEnd)));
    }
    // This throws instead of returning deletions that would drop or change a comment. It runs on
    // the merged deletions, so it checks exactly what the caller will apply.
    verifyCommentsPreserved(toks, contents, replacements);
    return ImmutableList.copyOf(replacements);
  }

  /**
   * Returns a single space if the characters immediately outside {@code [start, end)} are
   * identifier parts, so that deleting the range doesn't join two tokens; otherwise returns the
   * empty string.
   */
  private static String separator(String contents, int start, int end) {
    return start > 0
            && end < contents.length()
            && isJavaIdentifierPart(contents.charAt(start - 1))
            && isJavaIdentifierPart(contents.charAt(end))
        ? " "
        : "";
  }

  /**
   * The replacements must be sorted and must not overlap, since cursor only moves forward.
   * Comments are compared as an ordered list of their original text, so any loss, change or
   * reordering fails.
   */
  private static void verifyCommentsPreserved(
      ImmutableList<Tok> oldToks, String contents, List<Replacement> replacements)
      throws FormatterException {
    StringBuilder sb = new StringBuilder(contents.length());
    int cursor = 0;
    for (Replacement replacement : replacements) {
      Range<Integer> range = replacement.replaceRange();
      sb.append(contents, cursor, range.lowerEndpoint());
      sb.append(replacement.replacementString());
      cursor = range.upperEndpoint();
    }
    sb.append(contents, cursor, contents.length());
    String newContents = sb.toString();
    ImmutableList<String> expectedComments =
        oldToks.stream()
            .filter(JavaInput.Tok::isComment)
            .map(JavaInput.Tok::getOriginalText)
            .collect(toImmutableList());
    ImmutableList<String> actualComments =
        JavaInput.buildToks(newContents, ImmutableSet.of()).stream()
            .filter(JavaInput.Tok::isComment)
            .map(JavaInput.Tok::getOriginalText)
            .collect(toImmutableList());
    if (!expectedComments.equals(actualComments)) {
      // Defensive check: cleanups must never drop or alter a comment.
      throw new FormatterException("error: cleanups modified comments");
    }
  }

  CleanupScanner(
      String contents,
      JCCompilationUnit unit,
      ImmutableList<Tok> toks,
      RangeSet<Integer> targetRanges,
      RangeSet<Integer> activeDeletions) {
    this.contents = contents;
    this.unit = unit;
    this.toks = toks;
    this.targetRanges = targetRanges;
    this.activeDeletions = activeDeletions;
  }

  /** Returns true if {@code [startPos, endPos)} intersects any of the target ranges. */
  private boolean inRange(int startPos, int endPos) {
    return targetRanges.intersects(Range.closedOpen(startPos, endPos));
  }

  /**
   * Records the byte range of a single {@code ;} for deletion: the {@code ;}, any horizontal
   * whitespace immediately before it, and (if the {@code ;} is the only non-whitespace content on
   * its line(s)) the trailing newline. The caller guarantees the {@code ;} is inside {@link
   * #targetRanges}; {@code activeDeletions} prevents double-edits on overlapping calls.
   */
  private void deleteRedundantSemicolon(int semiPos) {
    int start = semiPos;
    // Spaces and tabs before the `;` go too, so `f(); ;` becomes `f();` with no trailing space.
    while (start > 0 && isHorizontalWhitespace(contents.charAt(start - 1))) {
      start--;
    }
    // lineBegin is used only to decide whether the `;` stands alone on its line.
    int lineBegin = start;
    while (!Newlines.isLineStart(contents, lineBegin)) {
      lineBegin--;
    }
    int end = semiPos + 1;
    while (end < contents.length() && isHorizontalWhitespace(contents.charAt(end))) {
      end++;
    }
    // If the region is the only content on its line(s), take the trailing "\r?\n" with it.
    boolean nothingBeforeOnLine = start == lineBegin
        || activeDeletions.encloses(Range.closedOpen(lineBegin, start));
    // Handles "\n", "\r\n" and a lone "\r" as the line end.
    if (nothingBeforeOnLine && end < contents.length()) {
      if (contents.charAt(end) == '\r') {
        end++;
        if (end < contents.length() && contents.charAt(end) == '\n') {
          end++;
        }
      } else if (contents.charAt(end) == '\n') {
        end++;
      }
    }
    // The range set merges overlapping or repeated deletions instead of recording them twice.
    activeDeletions.add(Range.closedOpen(start, end));
  }

  /**
   * Returns whether {@code c} is horizontal whitespace that can be safely scanned over when
   * extending a deletion across the whitespace between the redundant {@code ;} and the next
   * newline. Excludes vertical whitespace (see {@link Newlines}).
   */
  private static boolean isHorizontalWhitespace(char c) {
    // Only space and tab count. The scan stops at any other character, so a deletion crosses a
    // line only through the single line end added above.
    return c == ' ' || c == '\t';
  }

  @Override
  public @Nullable Void visitCompilationUnit(CompilationUnitTree node, @Nullable Void unused) {
    checkTopLevelSemicolons(node);
    return super.visitCompilationUnit(node, null);
  }

  /**
   * Checks each top-level {@code ;} token: if it's inside {@link #targetRanges} and not within
   * the package, module, import or type declaration spans, deletes it.
   */
  private void checkTopLevelSemicolons(CompilationUnitTree node) {
    // A `;` inside these spans belongs to a declaration, such as the one ending `import a.B;`, and
    // is kept. Only a `;` in the gaps between spans is removed.
    RangeSet<Integer> validSpans = TreeRangeSet.create();
    if (node.getPackage() != null) {
      addNodeSpan(validSpans, node.getPackage());
    }
    if (node.getModule() != null) {
      addNodeSpan(validSpans, node.getModule());
    }
    for (ImportTree imp : node.getImports()) {
      addNodeSpan(validSpans, imp);
    }
    for (Tree decl : node.getTypeDecls()) {
      // Class is implicitly declared -- walk its real members instead of adding the span
      // so that any redundant `;` inside the implicit class can be collected as a gap.
      switch (decl) {
        // Top-level empty statements get no span, so their `;` falls in a gap and is removed.
        case EmptyStatementTree ignored -> {}
        case ClassTree classTree
            when (flags((JCTree) classTree) & Flags.IMPLICIT_CLASS) == Flags.IMPLICIT_CLASS -> {
          for (Tree member : classTree.getMembers()) {
            // Skip members that javac marks as generated.
            if ((flags((JCTree) member) & Flags.GENERATED_MEMBER) == 0) {
              addNodeSpan(validSpans, member);
            }
          }
        }
        default -> addNodeSpan(validSpans, decl);
      }
    }
    // The gaps cover the whole file, including text before the package and after the last type.
    deleteSemicolonsInGaps(0, contents.length(), validSpans);
  }

  private void addNodeSpan(RangeSet<Integer> spans, Tree tree) {
    spans.add(
        Range.closedOpen(Trees.getStartPosition(tree), Trees.getEndPosition(tree, unit)));
  }

  @Override
  public @Nullable Void visitClass(ClassTree tree, @Nullable Void unused) {
    checkClassSemicolons(tree);
    return super.visitClass(tree, null);
  }

  /** Checks each {@code ;} token inside a class/enum/record declaration body. */
  private void checkClassSemicolons(ClassTree tree) {
    // An implicit class's members were already given spans at top level. Its body spans most of
    // the file, so scanning it here would repeat that work with the wrong spans.
    if ((flags((JCTree) tree) & Flags.IMPLICIT_CLASS) == Flags.IMPLICIT_CLASS) {
      return;
    }
    if (tree.getMembers() == null) {
      return;
    }
    int classStart = Trees.getStartPosition(tree);
    int classEnd = Trees.getEndPosition(tree, unit);
    // Collect member spans and enum-specific boundaries (last constant end, first non-constant
    // start) to identify the separator `;` between constants and non-constants.
    RangeSet<Integer> memberSpans = TreeRangeSet.create();
    // The constructor arguments of an anonymous class also lie within the class span.
    if (getCurrentPath().getParentPath().getLeaf() instanceof NewClassTree newClass) {
      for (Tree arg : newClass.getArguments()) {
        addNodeSpan(memberSpans, arg);
      }
    }
    // These defaults apply when a side has no members: the search starts at the class start or
    // runs to the class end. This way the `;` in `enum E { A; }` is still found and kept.
    int lastEnumConstantEnd = classStart;
    int firstNonEnumMemberStart = classEnd;
    for (Tree member : tree.getMembers()) {
      long flags = flags((JCTree) member);
      // Same skip of generated members as at top level; such members get no span.
      if ((flags & Flags.GENERATED_MEMBER) != 0) {
        continue;
      }
      int mStart = Trees.getStartPosition(member);
      int mEnd = Trees.getEndPosition(member, unit);
      memberSpans.add(Range.closedOpen(mStart, mEnd));
      if (tree.getKind() == Tree.Kind.ENUM) {
        // Enum constants are the VariableTrees that carry Flags.ENUM; ordinary fields declared in
        // an enum do not.
        if (member instanceof VariableTree && (flags & Flags.ENUM) != 0) {
          lastEnumConstantEnd = max(lastEnumConstantEnd, mEnd);
        } else {
          firstNonEnumMemberStart = min(firstNonEnumMemberStart, mStart);
        }
      }
    }
    // The enum constant/body separator `;` lies between the last constant and the first non-constant.
    if (tree.getKind() == Tree.Kind.ENUM && !memberSpans.isEmpty()) {
      // Only the first `;` after the last constant is kept. Any further `;` is an empty member and
      // falls in a gap.
      Tok enumSemi = findTokenAtOrAfter(lastEnumConstantEnd, firstNonEnumMemberStart, ";");
      if (enumSemi != null) {
        memberSpans.add(
            Range.closedOpen(enumSemi.getPosition(), enumSemi.getPosition() + enumSemi.length()));
      }
    }
    deleteSemicolonsInGaps(classStart, classEnd, memberSpans);
  }

  /**
   * Deletes redundant {@code ;} tokens whose positions fall in `[start, end)` but aren't part of
   * any region in {@code validSpans}. Gaps between spans are filtered to {@code ;} tokens inside
   * {@code targetRanges} and routed through {@link #deleteRedundantSemicolon}.
   */
  private void deleteSemicolonsInGaps(int start, int end, RangeSet<Integer> validSpans) {
    // The complement of the spans, clipped to [start, end), gives the gaps.
    for (Range<Integer> gap : validSpans.complement()
        .subRangeSet(Range.closedOpen(start, end)).asRanges()) {
      for (Tok semi : semicolonTokensInRange(gap.lowerEndpoint(), gap.upperEndpoint())) {
        int pos = semi.getPosition();
        // Only the `;` character itself must be in range. The deletion can still reach into
        // whitespace and the line end outside it.
        if (inRange(pos, pos + 1)) {
          deleteRedundantSemicolon(pos);
        }
      }
    }
  }

  /** Removes empty statements directly inside blocks and switch cases. */
  @Override
  public @Nullable Void visitEmptyStatement(EmptyStatementTree tree, @Nullable Void unused) {
    Tree parent = getCurrentPath().getParentPath().getLeaf();
    // Elsewhere (e.g. the body of `for (;;);`) the `;` is a required statement.
    if (parent instanceof BlockTree || parent instanceof CaseTree) {
      // An empty statement starts at its `;`.
      int pos = Trees.getStartPosition(tree);
      // Only edit inside the target ranges.
      if (inRange(pos, pos + 1)) {
        deleteRedundantSemicolon(pos);
      }
    }
    return null;
  }

  @Override
  public @Nullable Void visitAnnotation(AnnotationTree node, @Nullable Void unused) {
    // Children are visited first, so the nested `@B()` in `@A(@B())` is cleaned even though `@A`
    // keeps its arguments.
    super.visitAnnotation(node, null);
    if (!node.getArguments().isEmpty()) {
      return null;
    }
    // End of the annotation's name; any empty parentheses follow it.
    int typeEnd = Trees.getEndPosition(node.getAnnotationType(), unit);
    // End of the whole annotation, including any empty parentheses.
    int annoEnd = Trees.getEndPosition(node, unit);
    // Empty parentheses are present if the annotation extends past its name.
    if (typeEnd > 0
        && annoEnd > typeEnd
        && !hasCommentsInRange(typeEnd, annoEnd)
        && inRange(typeEnd, annoEnd)) {
      activeDeletions.add(Range.closedOpen(typeEnd, annoEnd));
    }
    return null;
  }

  @Override
  public @Nullable Void visitLambdaExpression(LambdaExpressionTree tree, @Nullable Void unused) {
    super.visitLambdaExpression(tree, null);
    // `() ->` and `(a, b) ->` need their parentheses.
    if (tree.getParameters().size() != 1) {
      return null;
    }
    int startPos = Trees.getStartPosition(tree);
    // A lambda that doesn't start with `(`, such as `x -> x`, has nothing to remove.
    int lparenIdx = nextTokenIndex(tokIndexAtOrAfter(startPos));
    if (lparenIdx < 0 || !toks.get(lparenIdx).getText().equals("(")) {
      return null;
    }
    // This requires exactly `( name )`. `(String s) ->` has another token before `)` and keeps its
    // parentheses.
    int paramIdx = nextTokenIndex(lparenIdx + 1);
    int rparenIdx = nextTokenIndex(paramIdx + 1);
    if (rparenIdx < 0 || !toks.get(rparenIdx).getText().equals(")")) {
      return null;
    }
    Tok lparen = toks.get(lparenIdx);
    Tok rparen = toks.get(rparenIdx);
    int lparenStart = lparen.getPosition();
    int rparenEnd = rparen.getPosition() + rparen.length();
    if (hasCommentsInRange(lparenStart, rparenEnd)) {
      return null;
    }
    // Both parentheses are deleted together or not at all; removing only one would leave an
    // unbalanced lambda.
    if (inRange(lparenStart, rparenEnd)) {
      activeDeletions.add(
          Range.closedOpen(lparenStart, lparenStart + lparen.length()));
      activeDeletions.add(
          Range.closedOpen(rparen.getPosition(), rparenEnd));
    }
    return null;
  }

  // ---- Token helpers ----

  /** Returns the lowest token index whose position is {@code >= pos}. */
  private int tokIndexAtOrAfter(int pos) {
    // Binary search that needs toks sorted by position. It returns toks.size() when pos is past
    // the last token.
    int lo = 0;
    int hi = toks.size();
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      if (toks.get(mid).getPosition() < pos) {
        lo = mid + 1;
      } else {
        hi = mid;
      }
    }
    return lo;
  }

  /** Returns the index of the first non-empty real token at or after {@code startIdx}, or -1. */
  private int nextTokenIndex(int startIdx) {
    for (int i = max(0, startIdx); i < toks.size(); i++) {
      Tok tok = toks.get(i);
      // Tokens with empty text are skipped, so they never match `(` or `)`.
      if (tok.isToken() && !tok.getText().isEmpty()) {
        return i;
      }
    }
    return -1;
  }

  /** Returns the first real token in {@code [startPos, endPos)} whose text equals {@code text}. */
  private @Nullable Tok findTokenAtOrAfter(int startPos, int endPos, String text) {
    for (int i = tokIndexAtOrAfter(startPos); i < toks.size(); i++) {
      Tok tok = toks.get(i);
      if (tok.getPosition() >= endPos) {
        break;
      }
      if (tok.isToken() && tok.getText().equals(text)) {
        return tok;
      }
    }
    return null;
  }

  /** Returns true if any comment token lies in {@code [startPos, endPos)}. */
  private boolean hasCommentsInRange(int startPos, int endPos) {
    for (int i = tokIndexAtOrAfter(startPos); i < toks.size(); i++) {
      Tok tok = toks.get(i);
      if (tok.getPosition() >= endPos) {
        break;
      }
      if (tok.isComment()) {
        return true;
      }
    }
    return false;
  }

  /** Returns all real {@code ;} tokens in {@code [startPos, endPos)}. */
  private List<Tok> semicolonTokensInRange(int startPos, int endPos) {
    List<Tok> result = new ArrayList<>();
    for (int i = tokIndexAtOrAfter(startPos); i < toks.size(); i++) {
      Tok tok = toks.get(i);
      if (tok.getPosition() >= endPos) {
        break;
      }
      if (tok.isToken() && tok.getText().equals(";")) {
        result.add(tok);
      }
    }
    return result;
  }
}
