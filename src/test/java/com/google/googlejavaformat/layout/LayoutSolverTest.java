/*
 * Runs LayoutSolver's two format entry points on Doc trees built with the Docs helpers: one
 * returns a string for a width, the other writes to an Output with a token rewriter. The tests
 * cover groups that stay flat when they fit and otherwise break with their own indent; unified,
 * fill and forced breaks; Choice between a preferred and a fallback shape; break tags, whose trial
 * marks are rolled back; and the column after multi-line text, which decides whether later groups
 * fit.
 */
package com.google.googlejavaformat.layout;

import static com.google.googlejavaformat.layout.Docs.fill;
import static com.google.googlejavaformat.layout.Docs.group;
import static com.google.googlejavaformat.layout.Docs.hardline;
import static com.google.googlejavaformat.layout.Docs.line;
import static com.google.googlejavaformat.layout.Docs.softline;
import static com.google.googlejavaformat.layout.Docs.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.googlejavaformat.Indent;
import com.google.googlejavaformat.Input;
import com.google.googlejavaformat.Output;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** {@link LayoutSolver} over each kind of {@link Doc}. */
class LayoutSolverTest {
  /** A source token at {@code position}. */
  private record Tok(String text, int position) implements Input.Tok {
    @Override
    public int getPosition() {
      return position;
    }

    @Override
    public int length() {
      return text.length();
    }

    @Override
    public String getOriginalText() {
      return text;
    }

    @Override
    public boolean isComment() {
      return text.startsWith("/*");
    }
  }

  /**
   * Wraps a fake source token so tests can mix real-position tokens with plain text.
   */
  private static Doc tok(String text, int position) {
    return new Doc.Tok(new Tok(text, position));
  }

  @Test
  void formatsFlatWhenItFitsElseBrokenWithTheGroupsIndent() {
    Doc doc =
        group(
            text("x = "),
            group(4, text("f("), softline(), text("a,"), line(), text("b)")),
            text(";"),
            line(),
            text("y;"));
    // At width 80 the 15 characters fit, so every break prints flat: a softline as nothing, a line
    // as a space.
    assertEquals("x = f(a, b); y;", LayoutSolver.format(doc, 80));
    // At width 8 the outer group breaks. The inner group, starting at column 4, would end its ';'
    // at column 12, so it breaks too; its breaks indent by 4, while the outer break before "y;"
    // returns to column 0.
    assertEquals("x = f(\n    a,\n    b);\ny;", LayoutSolver.format(doc, 8));
  }

  @Test
  void formatsToOutputWithRangesAndRewrittenToks() {
    // Source "f(a, /*b*/)".
    Doc doc =
        group(
            tok("f", 0),
            tok("(", 1),
            group(4, softline(), tok("a", 2), tok(",", 3), line(), tok("/*b*/", 5)),
            tok(")", 10));
    // Records each append with its non-empty range and each indent, in call order.
    List<String> events = new ArrayList<>();
    Output output =
        new Output() {
          @Override
          public void append(String text, Range<Integer> range) {
            events.add(text + (range.isEmpty() ? "" : " " + range));
          }

          @Override
          public void indent(int spaces) {
            events.add("indent " + spaces);
          }
        };
    LayoutSolver.format(
        doc, 6, output, (t, maxWidth, column) -> t.isComment() ? "/* b */" : t.getOriginalText());
    // Each taken break appends "\n" with an empty range, then indent 4. Each token's range runs
    // from its position over its original length, so the comment keeps [5..10) although its
    // rewritten text is 7 characters.
    assertEquals(
        List.of(
            "f [0..1)", "( [1..2)", "\n", "indent 4", "a [2..3)", ", [3..4)", "\n", "indent 4",
            "/* b */ [5..10)", ") [10..11)"),
        events);
  }

  @Test
  void breakModes() {
    // Unified breaks all break with their group, though "b c" would fit.
    assertEquals("aaaa\nb\nc", LayoutSolver.format(group(text("aaaa"), line(), text("b"), line(), text("c")), 5));
    // A fill break breaks only where the next segment doesn't fit...
    assertEquals(
        "aaa bbb\nccc ddd",
        LayoutSolver.format(
            group(text("aaa"), fill(" "), text("bbb"), fill(" "), text("ccc"), fill(" "), text("ddd")), 8));
    // ...or where the segment before it overflowed, here by breaking.
    assertEquals(
        "xxxxxx\n    yy\nz",
        LayoutSolver.format(group(group(4, text("xxxxxx"), line(), text("yy")), fill(" "), text("z")), 8));
    // A forced break breaks its group, though the text fits.
    assertEquals("a\nb", LayoutSolver.format(group(text("a"), hardline(), text("b")), 80));
  }

  /** "call(xxxx, yyyy)", preferring to break after the first argument. */
  private static Doc.Choice call(boolean fallbackIfFlatOnNextLine) {
    // The first group breaks after the first argument; the second, the fallback, breaks after
    // "call(".
    return new Doc.Choice(
        new Doc.Group(Indent.Const.ZERO, ImmutableList.of(text("call(xxxx,"), line(), text("yyyy)"))),
        new Doc.Group(Indent.Const.ZERO, ImmutableList.of(text("call("), softline(), text("xxxx, yyyy)"))),
        5,
        fallbackIfFlatOnNextLine);
  }

  @Test
  void choices() {
    // At width 20 the 16-character call fits flat.
    assertEquals("call(xxxx, yyyy)", LayoutSolver.format(call(false), 20));
    // At 12 the flat call doesn't fit, but the preferred first line "call(xxxx," is 10 and fits.
    // At 8 that first line is too wide, so the fallback is used.
    assertEquals("call(xxxx,\nyyyy)", LayoutSolver.format(call(false), 12));
    // The preferred shape's first line doesn't fit.
    assertEquals("call(\nxxxx, yyyy)", LayoutSolver.format(call(false), 8));
    // Never the preferred shape on a header line.
    assertEquals(
        "call(\nxxxx, yyyy)",
        LayoutSolver.format(group(Doc.HeaderMark.START, call(false), Doc.HeaderMark.END), 12));
    // The fallback's rest fits on the next line.
    assertEquals("call(\nxxxx, yyyy)", LayoutSolver.format(call(true), 12));
  }

  @Test
  void tagsRecordTakenBreaksAndTrialsRollThemBack() {
    Output.BreakTag taken = new Output.BreakTag();
    // "aaaa b" is 6, over 5, so the tagged break is taken and its tag records it.
    LayoutSolver.format(group(text("aaaa"), Docs.taggedLine(" ", taken), text("b")), 5);
    assertTrue(taken.wasBreakTaken());

    // The trial of the preferred shape takes the tagged break; the fallback is laid out instead.
    Output.BreakTag tried = new Output.BreakTag();
    // The preferred shape's "aaaaaaaaaa" alone is 10, over 8, so its trial layout is rejected and
    // the fallback prints.
    Doc.Choice choice =
        new Doc.Choice(
            new Doc.Group(
                Indent.Const.ZERO,
                ImmutableList.of(text("aaaaaaaaaa"), Docs.taggedLine(" ", tried), text("b"))),
            new Doc.Group(Indent.Const.ZERO, ImmutableList.of(text("aaaaaaaaaa"), line(), text("b"))),
            0,
            false);
    assertEquals("aaaaaaaaaa\nb", LayoutSolver.format(choice, 8));
    // The tag set during the rejected trial is reset, so tags reflect only the layout that was
    // printed.
    assertFalse(tried.wasBreakTaken());
  }

  @Test
  void linesIndentToTheLastTakenBreakAndLeaveBlankLinesUnindented() {
    // Each line of the Lines doc gets the indent 4 of the preceding taken break, but the empty
    // line gets no spaces.
    Doc doc = group(4, text("{"), line(), new Doc.Lines(ImmutableList.of("/* a", "", "   b */")));
    assertEquals("{\n    /* a\n\n       b */", LayoutSolver.format(doc, 80));
  }

  @Test
  void columnAfterMultiLineTokTextOrLinesIsItsLastLinesLength() {
    // After "*/" the column is 2, so " y z" fits within 8.
    Doc doc = group(text("int x = "), tok("/*\n*/", 8), group(text(" y"), line(), text("z")));
    assertEquals("int x = /*\n*/ y z", LayoutSolver.format(doc, 8));
    doc = group(text("int x = "), text("/*\n*/"), group(text(" y"), line(), text("z")));
    // Plain text with a newline tracks the column the same way.
    assertEquals("int x = /*\n*/ y z", LayoutSolver.format(doc, 8));
    // Lines end at the indent plus the last line, or at 0 after a trailing blank line.
    ImmutableList<String> lines = ImmutableList.of("/* a", "*/");
    doc = group(4, text("{"), line(), new Doc.Lines(lines), group(text(" y"), line(), text("z")));
    assertEquals("{\n    /* a\n    */ y z", LayoutSolver.format(doc, 10));
    lines = ImmutableList.of("/* a", "*/", "");
    // A trailing empty line leaves the column at 0, so "y z" fits in width 3.
    doc = group(4, text("{"), line(), new Doc.Lines(lines), group(text("y"), line(), text("z")));
    assertEquals("{\n    /* a\n    */\ny z", LayoutSolver.format(doc, 3));
  }
}
