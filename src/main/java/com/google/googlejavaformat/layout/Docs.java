package com.google.googlejavaformat.layout;

import com.google.common.collect.ImmutableList;
import com.google.googlejavaformat.Indent;
import com.google.googlejavaformat.Output;

import java.util.Optional;

/**
 * Convenience factories for assembling {@link Doc} trees; {@link LayoutSolver} renders them within
 * a width budget.
 */
public final class Docs {
  private Docs() {}

  /** Literal text. */
  public static Doc text(String text) {
    return new Doc.Text(text);
  }

  /** A single space. */
  public static Doc space() {
    return Doc.Space.INSTANCE;
  }

  /** A group with no extra indent. */
  public static Doc group(Doc... docs) {
    return new Doc.Group(Indent.Const.ZERO, ImmutableList.copyOf(docs));
  }

  /** A group whose subtree is indented {@code plusIndent} further than the surrounding code. */
  public static Doc group(int plusIndent, Doc... docs) {
    // The extra indent applies only to lines broken inside this group; a flat group does not use
    // it.
    return new Doc.Group(Indent.Const.make(plusIndent, 1), ImmutableList.copyOf(docs));
  }

  /**
   * A unified break with flat text "{@code flat}"; it breaks when its enclosing group breaks.
   */
  public static Doc line(String flat) {
    // The flat text is emitted in place of the break when it is not taken.
    return new Doc.Break(Doc.BreakMode.UNIFIED, flat, Indent.Const.ZERO, Optional.empty());
  }

  /** A simple breaking space; flat text is a single " ". */
  public static Doc line() {
    return line(" ");
  }

  /** A unified break whose flat text is "". */
  public static Doc softline() {
    return line("");
  }

  /**
   * A "filling" break with flat text "{@code flat}"; in a broken group it breaks only when the
   * following segment does not fit.
   */
  public static Doc fill(String flat) {
    return new Doc.Break(Doc.BreakMode.FILL, flat, Indent.Const.ZERO, Optional.empty());
  }

  /** A forced break with empty flat text. */
  public static Doc hardline() {
    // In a broken group this always ends the line; when not taken it adds no text.
    return new Doc.Break(Doc.BreakMode.FORCED, "", Indent.Const.ZERO, Optional.empty());
  }

  /** A unified break that records in {@code tag} whether it was taken. */
  public static Doc taggedLine(String flat, Output.BreakTag tag) {
    // The tag is updated on every decision, including those made in trials, which are rolled back
    // afterwards.
    return new Doc.Break(Doc.BreakMode.UNIFIED, flat, Indent.Const.ZERO, Optional.of(tag));
  }
}
