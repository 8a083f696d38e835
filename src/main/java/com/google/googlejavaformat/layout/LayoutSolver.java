package com.google.googlejavaformat.layout;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.googlejavaformat.CommentsHelper;
import com.google.googlejavaformat.Indent;
import com.google.googlejavaformat.Newlines;
import com.google.googlejavaformat.Output;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Lays out a {@link Doc} tree into text (or a sequence of {@link Output} actions), breaking lines
 * so each stays within {@code maxWidth}, honoring each break's {@link Doc.BreakMode}.
 *
 * <p>Indentation comes from the indents in the tree, and each {@link Doc.Group} resolves to flat
 * (one line) or broken (one decision per break).
 */
public final class LayoutSolver {
  private LayoutSolver() {}

  public static String format(Doc doc, int maxWidth) {
    StringBuilder sb = new StringBuilder();
    for (Action action : solve(doc, maxWidth, null)) {
      switch (action) {
        case Append a -> sb.append(a.text());
        case Newline n -> sb.repeat("\n", n.count());
        case IndentTo i -> sb.repeat(" ", i.spaces());
      }
    }
    return sb.toString();
  }

  /**
   * Emits output to an {@link Output} sink with original-source ranges attached; comment tokens
   * are rewritten by {@code commentsHelper}.
   */
  public static void format(
      Doc doc, int maxWidth, Output output, CommentsHelper commentsHelper) {
    for (Action action : solve(doc, maxWidth, commentsHelper)) {
      switch (action) {
        case Append a -> output.append(a.text(), a.range());
        // Newlines carry no source range, and indentation goes through the sink's indent call
        // instead of as text.
        case Newline n -> output.append("\n".repeat(n.count()), Doc.EMPTY_RANGE);
        case IndentTo i -> output.indent(i.spaces());
      }
    }
  }

  /** An action emitted during solving; mapped to text or styled output. */
  private sealed interface Action {}

  private record Append(String text, Range<Integer> range) implements Action {}

  private record Newline(int count) implements Action {
    Newline() {
      this(1);
    }
  }

  private record IndentTo(int spaces) implements Action {}

  /** Greedy left-to-right layout; chooses the flat-or-break behaviour at each break. */
  private static List<Action> solve(Doc doc, int maxWidth, CommentsHelper commentsHelper) {
    // Widths of 1000 or more are rejected.
    Preconditions.checkArgument(
        maxWidth < 1000,
        "maxWidth must be less than %s: %s",
        1000,
        maxWidth);
    // A non-group root is wrapped so layout always starts from a group at indent 0, column 0.
    Doc.Group root =
        doc instanceof Doc.Group group ? group : new Doc.Group(Indent.Const.ZERO, ImmutableList.of(doc));
    Solver solver = new Solver(maxWidth, commentsHelper);
    solver.group(root, new State(0, 0));
    return solver.actions;
  }

  /**
   * The solver state threaded through the doc tree: the enclosing <strong>block</strong> indent (the
   * accumulated {@code plusIndent} of the groups enclosing the current point), and the current
   * output column.
   *
   * <p>The block indent is updated only when a group breaks, since it is what broken lines indent
   * to.
   */
  private record State(int indent, int column) {
    State withColumn(int column) {
      return new State(indent, column);
    }
  }

  private static final class Solver {
    private final int maxWidth;
    private final CommentsHelper commentsHelper;
    private final List<Action> actions = new ArrayList<>();

    /**
     * Set inside a trial once the current line has ended; the remaining docs are then skipped. See
     * {@link #endLine}.
     */
    private boolean firstLineEnded = false;

    /** The column where the first line ended inside a trial. */
    private int firstLineEndColumn;

    /** The enclosing block indent for newlines emitted while rendering the current subtree. */
    private int lineIndent = 0;

    /** Line indents at currently-open {@link Doc.HeaderMark#START} regions. */
    private final Deque<Integer> headerIndents = new ArrayDeque<>();

    /** A {@link Output.BreakTag}'s state saved before a trial changed it. */
    private record SavedBreakTag(Output.BreakTag tag, boolean wasBroken) {
      void restore() {
        tag.recordBroken(wasBroken);
      }
    }

    private final Deque<List<SavedBreakTag>> trialTagsStack = new ArrayDeque<>();

    Solver(int maxWidth, CommentsHelper commentsHelper) {
      this.maxWidth = maxWidth;
      this.commentsHelper = commentsHelper;
    }

    /** Renders a group: flat as a single segment, or broken break-by-break from its own indent. */
    State group(Doc.Group group, State state) {
      int width = group.width();
      // A group that fits is emitted as one flat string; none of its breaks are visited, so their
      // tags are not recorded.
      if (state.column() + width <= maxWidth) {
        actions.add(new Append(group.flat(), group.range()));
        return state.withColumn(state.column() + width);
      }
      // Only a broken group adds its plusIndent; the outer state's indent is returned so it does
      // not leak to siblings.
      State broken = broken(group, new State(state.indent() + group.plusIndent().eval(), state.column()));
      return state.withColumn(broken.column());
    }

    /**
     * Renders a broken group against {@code state} (whose indent is this group's new block indent,
     * column its current column), one separator-segment at a time. Each break is followed by a
     * segment; {@link Doc.BreakMode#FILL} decides per the segment's fit.
     */
    private State broken(Doc.Group group, State state) {
      List<Doc> segment = new ArrayList<>();
      Doc.Break before = null;
      // The first segment has no break before it, so it is treated as fitting.
      boolean previousFits = true;
      for (Doc doc : group.docs()) {
        if (doc instanceof Doc.Break docBreak) {
          SegmentResult result = segment(before, segment, previousFits, state);
          state = result.state();
          if (firstLineEnded) {
            // The line ended inside a trial; the rest is not laid out.
            return state;
          }
          previousFits = result.fits();
          before = docBreak;
          segment = new ArrayList<>();
        } else {
          segment.add(doc);
        }
      }
      // The docs after the last break form the final segment.
      return segment(before, segment, previousFits, state).state();
    }

    private record SegmentResult(State state, boolean fits) {}

    private SegmentResult segment(
        Doc.Break before, List<Doc> segment, boolean previousFits, State state) {
      int segmentWidth = Doc.Group.totalWidth(segment);
      if (before != null) {
        boolean breakBefore =
            switch (before.mode()) {
              case UNIFIED, FORCED -> true;
              // A fill break is taken when the previous segment overflowed or when the flat text
              // plus this segment would; e.g. column 70, flat width 1, segment 10 and maxWidth 80
              // gives 81, so it breaks.
              case FILL -> !previousFits || state.column() + before.width() + segmentWidth > maxWidth;
            };
        state = breakOp(before, breakBefore, state);
        if (firstLineEnded) {
          return new SegmentResult(state, true);
        }
      }
      // Whether this segment fits on the current line.
      boolean fits = state.column() + segmentWidth <= maxWidth;
      for (Doc doc : segment) {
        state = leaf(doc, state);
        if (firstLineEnded) {
          // The line ended inside a trial; see broken().
          return new SegmentResult(state, fits);
        }
      }
      return new SegmentResult(state, fits);
    }

    private State breakOp(Doc.Break b, boolean taken, State state) {
      // The tag is recorded before the trial check, so a taken break that stops a trial is still
      // saved and later restored.
      b.tag().ifPresent(t -> recordTag(t, taken));
      if (taken) {
        endLine(state.column()); // a taken break ends the current line
        if (firstLineEnded) {
          return state;
        }
        // A negative plusIndent never indents below column 0.
        int indent = Math.max(state.indent() + b.plusIndent().eval(), 0);
        // Later Lines docs and header marks use the indent of the most recent taken break.
        lineIndent = indent;
        actions.add(new Newline());
        actions.add(new IndentTo(indent));
        return state.withColumn(indent);
      }
      actions.add(new Append(b.flatText(), Doc.EMPTY_RANGE));
      return state.withColumn(state.column() + b.flatText().length());
    }

    /** Renders a non-break doc at the segment level ({@link Doc.Break}s are handled by {@link #broken}). */
    private State leaf(Doc doc, State state) {
      switch (doc) {
        case Doc.Group g -> {
          return group(g, state);
        }
        case Doc.Choice c -> {
          return choice(c, state);
        }
        case Doc.Text t -> {
          int newline = Newlines.firstBreak(t.text());
          // In a trial this ends the line; the text is still appended but rolled back, and the
          // caller stops after this doc.
          if (newline >= 0) {
            // a preformatted token spanning a newline
            endLine(state.column() + newline);
          }
          actions.add(new Append(t.text(), t.range()));
          return state.withColumn(
              newline >= 0
                  ? t.text().length() - Newlines.lastLineStart(t.text())
                  : state.column() + t.width());
        }
        case Doc.Lines l -> {
          ImmutableList<String> lines = l.lines();
          endLine(state.column() + lines.get(0).length());
          if (firstLineEnded) {
            return state;
          }
          // Continuation lines indent to the most recent taken break, not to the current column.
          int indent = lineIndent;
          actions.add(new Append(lines.get(0), l.range()));
          int newlines = 0;
          // Blank lines only add to the next newline count, so they get no indentation; ["a", "",
          // "b"] emits a, Newline(2), the indent, then b.
          for (String line : lines.subList(1, lines.size())) {
            newlines++;
            if (line.isEmpty()) {
              continue;
            }
            actions.add(new Newline(newlines));
            newlines = 0;
            if (indent > 0) {
              actions.add(new IndentTo(indent));
            }
            actions.add(new Append(line, l.range()));
          }
          // Trailing blank lines become a final newline run with no indent.
          if (newlines > 0) {
            actions.add(new Newline(newlines));
          }
          return state.withColumn(
              lines.size() == 1
                  ? state.column() + l.width()
                  : newlines > 0 ? 0 : indent + lines.getLast().length());
        }
        case Doc.Space s -> {
          actions.add(new Append(" ", Doc.EMPTY_RANGE));
          return state.withColumn(state.column() + 1);
        }
        case Doc.HeaderMark m -> {
          switch (m) {
            case START:
              headerIndents.push(lineIndent);
              break;
            case END:
              // START and END must be paired; an END with no open START pops an empty deque, which
              // throws.
              headerIndents.pop();
              break;
            default:
              break;
          }
          return state;
        }
        case Doc.Tok token -> {
          // Without a comments helper, the token's flat text is used as is.
          String text =
              commentsHelper != null
                  ? commentsHelper.rewrite(token.tok(), maxWidth, state.column())
                  : token.flat();
          int newline = Newlines.firstBreak(text);
          if (newline >= 0) {
            // Text that contains a line break ends the line it is on.
            endLine(state.column() + newline);
          }
          actions.add(new Append(text, token.range()));
          // After a multi-line token, the column is the length of its last line.
          int lastLineLength = text.length() - Newlines.lastLineStart(text);
          return state.withColumn(newline >= 0 ? lastLineLength : state.column() + lastLineLength);
        }
        case Doc.Break b -> throw new AssertionError(b); // handled by broken()
      }
    }

    /** Picks a flat group if it fits, else the {@link Doc.Choice} preference. */
    private State choice(Doc.Choice choice, State state) {
      int width = choice.width();
      if (state.column() + width <= maxWidth) {
        actions.add(new Append(choice.flat(), choice.range()));
        return state.withColumn(state.column() + width);
      }
      if (choice.fallbackIfFlatOnNextLine() && fallbackFitsOnNextLine(choice.fallback(), state)) {
        // Prefer the fallback when everything after its single break fits on the next line.
        return group(choice.fallback(), state);
      }
      // Try the preferred shape first: its first line must fit. Otherwise, take the fallback.
      // On a line that is a header line, go directly to the fallback.
      State preferredState = new State(lineIndent, state.column());
      int prefixEnd = state.column() + choice.prefixWidth();
      // The line counts as a header line when the innermost open header region started at the
      // current line indent.
      boolean onHeaderLine = !headerIndents.isEmpty() && headerIndents.peek().intValue() == lineIndent;
      if (prefixEnd <= maxWidth && !onHeaderLine) {
        Trial trial = firstLineEnd(choice.preferred(), preferredState);
        int firstLineEnd = trial.column();
        // The prefix and the first line must both fit.
        if (prefixEnd <= firstLineEnd && firstLineEnd <= maxWidth) {
          // Inside a trial, a preferred shape that already ended its first line is taken as
          // decided: end the line here.
          if (!trialTagsStack.isEmpty() && trial.lineEnded()) {
            endLine(firstLineEnd);
            return state;
          } else {
            return state.withColumn(group(choice.preferred(), preferredState).column());
          }
        }
      }
      // The fallback is laid out from the unchanged state.
      return group(choice.fallback(), state);
    }

    /**
     * Whether the fallback has exactly one break, the docs before it fit on the current line, and
     * the docs after it fit on the next line.
     */
    private boolean fallbackFitsOnNextLine(Doc.Group fallback, State state) {
      ImmutableList<Doc> docs = fallback.docs();
      int breakIndex = -1;
      for (int i = 0; i < docs.size(); i++) {
        if (docs.get(i) instanceof Doc.Break) {
          if (breakIndex != -1) {
            return false; // more than one break
          }
          breakIndex = i;
        }
      }
      if (breakIndex == -1 || state.column() + Doc.Group.totalWidth(docs.subList(0, breakIndex)) > maxWidth) {
        return false; // no break, or the header line doesn't fit
      }
      Doc.Break theBreak = (Doc.Break) docs.get(breakIndex);
      // This matches the indent the fallback's break would take once broken; e.g. indent 4, group
      // +4, break 0 gives 8, so 70 columns of trailing docs fit a maxWidth of 80.
      int indent = Math.max(state.indent() + fallback.plusIndent().eval() + theBreak.plusIndent().eval(), 0);
      return indent + Doc.Group.totalWidth(docs.subList(breakIndex + 1, docs.size())) <= maxWidth;
    }

    /** A trial's verdict: the resolved column, plus whether the shape broke its first line. */
    private record Trial(int column, boolean lineEnded) {}

    /**
     * Lays out {@code group} as a trial to find where its first line ends, then rolls back the
     * output, indents and break tags. A shape that fits whole reports its resolved column.
     */
    private Trial firstLineEnd(Doc.Group group, State state) {
      int mark = actions.size();
      int savedLineIndent = lineIndent;
      // A copy is kept because the trial may push or pop header marks.
      ArrayDeque<Integer> savedHeaderIndents = new ArrayDeque<>(headerIndents);
      // A non-empty stack is what marks a trial as active for endLine and recordTag.
      trialTagsStack.push(new ArrayList<>());
      State end = group(group, state);
      Trial trial =
          firstLineEnded
              ? new Trial(firstLineEndColumn, true)
              : new Trial(end.column(), false);
      // Cleared so that rendering outside the trial continues normally.
      firstLineEnded = false;
      lineIndent = savedLineIndent;
      headerIndents.clear();
      headerIndents.addAll(savedHeaderIndents);
      // Everything emitted during the trial is discarded.
      actions.subList(mark, actions.size()).clear();
      // Restoring in reverse order means a tag recorded more than once in a trial ends up in the
      // state it had before the trial.
      for (SavedBreakTag saved : trialTagsStack.pop().reversed()) {
        saved.restore();
      }
      return trial;
    }

    /**
     * Inside a trial, records that the current line ended at {@code column} (see {@link
     * #firstLineEnded}); callers skip the rest of the enclosing rendering. Outside a trial this is
     * a no-op.
     */
    private void endLine(int column) {
      // Outside a trial, taken breaks are rendered directly, so nothing is recorded.
      if (!trialTagsStack.isEmpty()) {
        firstLineEnded = true;
        firstLineEndColumn = column;
      }
    }

    /**
     * Records whether the break of {@code tag} was taken. Inside a trial, the tag's prior state is
     * saved so it can be restored when the trial is rolled back.
     */
    private void recordTag(Output.BreakTag tag, boolean taken) {
      if (!trialTagsStack.isEmpty()) {
        // Prior state is saved only inside a trial, where it may need restoring.
        trialTagsStack.peek().add(new SavedBreakTag(tag, tag.wasBreakTaken()));
      }
      tag.recordBroken(taken);
    }
  }
}
