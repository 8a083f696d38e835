/*
 * Checks that the modifier-reordering pass, run alone through Cleanups.apply, puts modifier
 * keywords in the expected order only for declarations inside the range. It treats non-sealed as a
 * single modifier and leaves a modifier list that holds a comment as written.
 */
package com.google.googlejavaformat.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import org.junit.jupiter.api.Test;

/** {@link CleanupPass#REORDER_MODIFIERS}, run through {@link Cleanups#apply}. */
class ReorderModifiersTest {
  private static String reorderModifiers(String source, Range<Integer> range)
      throws FormatterException {
    return Cleanups.apply(
            source,
            ImmutableList.of(range),
            JavaFormatterOptions.Style.GOOGLE,
            ImmutableSet.of(CleanupPass.REORDER_MODIFIERS))
        .contents();
  }

  @Test
  void ordersModifiersWithinTheRange() throws FormatterException {
    String source =
        """
        class A {
          final static public void f() {}
          static public @Deprecated final int x;
          private static final int y = 0;
          final static int outside = 0;
        }
        """;
    // The range ends just before "final static int", so that field keeps its order. Around the
    // annotation only the keywords trade places: @Deprecated and the trailing final stay where
    // they were. The already ordered y is unchanged.
    assertEquals(
        source
            .replace("final static public void", "public static final void")
            .replace("static public @Deprecated final", "public static @Deprecated final"),
        reorderModifiers(source, Range.closedOpen(0, source.indexOf("final static int"))));
  }

  @Test
  void movesNonSealedWholeAndLeavesListsWithComments() throws FormatterException {
    String source = "non-sealed public class A extends B {\n  static /* c */ public int x;\n}\n";
    assertEquals(
        source.replace("non-sealed public", "public non-sealed"),
        reorderModifiers(source, Range.closedOpen(0, source.length())));
  }
}
