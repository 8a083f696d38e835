/*
 * Checks that the unused-import pass, run alone through Cleanups.apply, drops only imports with no
 * use in the file and only inside the given range. It keeps an import that has a comment on its
 * line, and it preserves the file's line ends.
 */
package com.google.googlejavaformat.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import org.junit.jupiter.api.Test;

/** {@link CleanupPass#REMOVE_UNUSED_IMPORTS}, run through {@link Cleanups#apply}. */
class RemoveUnusedImportsTest {
  private static String removeUnusedImports(String source, Range<Integer> range)
      throws FormatterException {
    return Cleanups.apply(
            source,
            ImmutableList.of(range),
            JavaFormatterOptions.Style.GOOGLE,
            ImmutableSet.of(CleanupPass.REMOVE_UNUSED_IMPORTS))
        .contents();
  }

  @Test
  void removesExactlyTheUnusedImports() throws FormatterException {
    String source =
        """
        import a.Used;
        import a.Unused;
        import a.Outer;
        import a.Linked;
        import a.Seen;
        import a.Thrown;
        import a.*;
        import static a.B.used;
        import static a.B.unused;

        /** {@link Linked#m}, @see Seen, @throws Thrown */
        class C extends Used {
          Outer.Inner x = used();
        }
        """;
    // The kept imports show what counts as a use: a supertype, the outer name of a qualified type,
    // {@link}, @see and @throws references in javadoc, and a static method call. The wildcard
    // import is kept as well.
    assertEquals(
        source.replace("import a.Unused;\n", "").replace("import static a.B.unused;\n", ""),
        removeUnusedImports(source, Range.closedOpen(0, source.length())));
  }

  @Test
  void keepsImportsOutsideTheRangeOrBesideAComment() throws FormatterException {
    String source = "import a.X;\r\nimport a.Y; // why\r\nimport a.Z;\r\nclass C {}\r\n";
    // Only Y and Z start inside the range. Z goes with its whole line and CRLF, Y stays because a
    // comment follows it on its line, and X lies before the range.
    assertEquals(
        "import a.X;\r\nimport a.Y; // why\r\nclass C {}\r\n",
        removeUnusedImports(source, Range.closedOpen(source.indexOf("a.Y"), source.indexOf("class"))));
    // An import that shares its line keeps the line.
    assertEquals(
        " import a.Y;\nclass C extends Y {}",
        removeUnusedImports("import a.X; import a.Y;\nclass C extends Y {}", Range.closedOpen(0, 1)));
  }
}
