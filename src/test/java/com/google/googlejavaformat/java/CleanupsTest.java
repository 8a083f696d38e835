/*
 * Checks that the AST cleanup pass, run through a helper that passes one range, Google style and
 * only that pass to Cleanups.apply, removes redundant syntax only inside the given character
 * range. It also checks that the reported range is mapped onto the cleaned text, and that a parse
 * failure becomes a FormatterException whose message lists each error by line and column.
 */
package com.google.googlejavaformat.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import org.junit.jupiter.api.Test;

/** The AST cleanups, run through {@link Cleanups#apply}. */
class CleanupsTest {
  private static Cleanups.Result astCleanups(String source, Range<Integer> range)
      throws FormatterException {
    return Cleanups.apply(
        source,
        ImmutableList.of(range),
        JavaFormatterOptions.Style.GOOGLE,
        ImmutableSet.of(CleanupPass.AST_CLEANUPS));
  }

  @Test
  void removesRedundantSyntaxWithinTheRange() throws FormatterException {
    String source =
        """
        class A {
          int x;
          ;
          @Deprecated()
          void f() {
            g();;
            run((x) -> x);
          }
        }
        """;
    assertEquals(
        """
        class A {
          int x;
          @Deprecated
          void f() {
            g();
            run(x -> x);
          }
        }
        """,
        astCleanups(source, Range.closedOpen(0, source.length())).contents());

    // Only the method body is in range: the `;` member and `@Deprecated()` stay.
    int start = source.indexOf("g();");
    // Adding 3 moves the end just past "x);", so the half-open range spans the method body's
    // statements and leaves out the stray member and the annotation above.
    int end = source.indexOf("x);") + 3;
    Cleanups.Result result = astCleanups(source, Range.closedOpen(start, end));
    String expected = source.replace("g();;", "g();").replace("(x) ->", "x ->");
    assertEquals(expected, result.contents());
    // The start is unchanged because nothing before "g();" was edited. The end shifts left by 3,
    // one for the dropped ';' and two for the lambda's parentheses, so it again lands just past
    // "x);" in the output.
    assertEquals(
        ImmutableSet.of(Range.closedOpen(start, expected.indexOf("x);") + 3)),
        ImmutableSet.copyOf(result.characterRanges()));
  }

  @Test
  void reportsParseErrorsWithLineAndColumn() {
    FormatterException e =
        assertThrows(
            FormatterException.class,
            () -> astCleanups("class A {\n  void f() {\n    int = 1;\n  }\n}\n", Range.closedOpen(0, 1)));
    // Each error is given as 1-based line and column, and errors are joined by a newline with no
    // trailing one.
    assertEquals("3:5: error: not a statement\n3:8: error: ';' expected", e.getMessage());
  }
}
