/*
 * Defines the layout tree as a sealed family of records and enums. Each one reports the width it
 * takes on one line, its text when laid out flat, and its source range. Containers derive all
 * three from children: Group sums widths, concatenates flat text and spans child ranges, while
 * Choice answers from its preferred group alone. Any text holding a line break reports width 1000,
 * so a group holding one is at least that wide.
 */
package com.google.googlejavaformat.layout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.googlejavaformat.Indent;
import com.google.googlejavaformat.Input;
import com.google.googlejavaformat.Newlines;
import com.google.googlejavaformat.Output;

import java.util.List;
import java.util.Optional;

/**
 * A node of the tree that {@link LayoutSolver} lays out. Each kind has the width it takes on one
 * line, its flat text and the range of the source it came from.
 */
public sealed interface Doc {
  /** The range of a doc that came from no source. */
  Range<Integer> EMPTY_RANGE = Range.closedOpen(-1, -1);

  /** The width of the doc when laid out flat. */
  int width();

  /** The doc's text when laid out flat. */
  String flat();

  /** The source range the doc came from, or {@link #EMPTY_RANGE}. */
  default Range<Integer> range() {
    return EMPTY_RANGE;
  }

  /** The width of {@code text}; text that spans lines never fits, so its width is 1000. */
  private static int textWidth(String text) {
    // Both '\n' and '\r' count as breaks; "ab" has width 2 and "a\nb" has width 1000.
    return Newlines.firstBreak(text) >= 0 ? 1000 : text.length();
  }

  /** Docs laid out together: flat when they fit, else broken at their breaks. */
  record Group(Indent plusIndent, ImmutableList<Doc> docs) implements Doc {
    /**
     * Children's widths add up, so Text("ab"), Space and Text("c") give 4, and several 1000-wide
     * children exceed 1000.
     */
    public static int totalWidth(List<Doc> docs) {
      int width = 0;
      for (Doc doc : docs) {
        width += doc.width();
      }
      return width;
    }

    @Override
    public int width() {
      return totalWidth(docs);
    }

    @Override
    public String flat() {
      StringBuilder sb = new StringBuilder();
      docs.forEach(doc -> sb.append(doc.flat()));
      return sb.toString();
    }

    @Override
    public Range<Integer> range() {
      // Children with an empty range are ignored and the rest are spanned, gaps included, so [0,
      // 7) and [9, 12) give [0, 12). When no child has a range, EMPTY_RANGE is returned.
      Range<Integer> range = EMPTY_RANGE;
      for (Doc doc : docs) {
        Range<Integer> r = doc.range();
        if (!r.isEmpty()) {
          range = range.isEmpty() ? r : range.span(r);
        }
      }
      return range;
    }
  }

  /**
   * A group laid out in its preferred shape when the first {@code prefixWidth} columns and its
   * first line fit, else as its fallback.
   */
  record Choice(Group preferred, Group fallback, int prefixWidth, boolean fallbackIfFlatOnNextLine)
      implements Doc {
    @Override
    public int width() {
      // Width, flat text and range come from preferred alone; fallback never affects them.
      return preferred.width();
    }

    @Override
    public String flat() {
      return preferred.flat();
    }

    @Override
    public Range<Integer> range() {
      return preferred.range();
    }
  }

  /** Literal text. */
  record Text(String text) implements Doc {
    @Override
    public int width() {
      return textWidth(text);
    }

    @Override
    public String flat() {
      return text;
    }
  }

  /** Preformatted lines. */
  record Lines(ImmutableList<String> lines) implements Doc {
    @Override
    public int width() {
      // The lines are joined with "\n" first, so one line has its own length, two or more give
      // 1000, and an empty list gives 0.
      return textWidth(flat());
    }

    @Override
    public String flat() {
      return String.join("\n", lines);
    }
  }

  /** A single space. */
  enum Space implements Doc {
    INSTANCE;

    @Override
    public int width() {
      return 1;
    }

    @Override
    public String flat() {
      return " ";
    }
  }

  /** Marks the start and end of a header, such as a class declaration's first line. */
  enum HeaderMark implements Doc {
    START,
    END;

    @Override
    public int width() {
      // Header marks take no width and add no text, so they change neither a group's width nor its
      // flat text.
      return 0;
    }

    @Override
    public String flat() {
      return "";
    }
  }

  /** A token of the source. */
  record Tok(Input.Tok tok) implements Doc {
    @Override
    public int width() {
      // A token spanning lines, such as a multi-line block comment, has width 1000.
      return textWidth(flat());
    }

    @Override
    public String flat() {
      return tok.getOriginalText();
    }

    @Override
    public Range<Integer> range() {
      // The range covers exactly the token's characters; a token of length 13 at position 8 gives
      // [8, 21).
      return Range.closedOpen(tok.getPosition(), tok.getPosition() + tok.length());
    }
  }

  /** How a break decides whether to be taken. */
  enum BreakMode {
    /** Taken when its group breaks. */
    UNIFIED,
    /**
     * Taken when its group breaks and the text before it overflowed or the text after it doesn't
     * fit.
     */
    FILL,
    /** Always taken. */
    FORCED
  }

  /** A place to end the line, else {@code flatText}. */
  record Break(BreakMode mode, String flatText, Indent plusIndent, Optional<Output.BreakTag> tag)
      implements Doc {
    @Override
    public int width() {
      // A forced break never fits, so its group always breaks.
      return mode == BreakMode.FORCED ? 1000 : flatText.length();
    }

    @Override
    public String flat() {
      // This is the text printed when the break is not taken, e.g. " " for width 1 or "" for width
      // 0.
      return flatText;
    }
  }
}
