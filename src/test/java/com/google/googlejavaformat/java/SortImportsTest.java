/*
 * Checks that the import-sorting pass, run alone over the whole source, groups and orders imports
 * by style. Google style puts static imports in one block before the rest. AOSP style uses several
 * blank-line-separated groups and keeps the file's CRLF line ends. A sorted block is left
 * unchanged, and so is a block that contains a comment.
 */
package com.google.googlejavaformat.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import org.junit.jupiter.api.Test;

/** {@link CleanupPass#SORT_IMPORTS}, run through {@link Cleanups#apply}. */
class SortImportsTest {
  /**
   * Static and non-static imports from several root packages are mixed together so each style's
   * grouping shows.
   */
  private static final String SHUFFLED =
      """
      import org.b.B;
      import static java.lang.Math.max;
      import java.util.List;
      import android.app.A;
      import javax.inject.Inject;
      import static org.junit.Assert.assertEquals;
      import com.c.C;
      import java.io.File;
      class X {}
      """;

  private static String sortImports(String source, JavaFormatterOptions.Style style)
      throws FormatterException {
    return Cleanups.apply(
            source,
            ImmutableList.of(Range.closedOpen(0, source.length())),
            style,
            ImmutableSet.of(CleanupPass.SORT_IMPORTS))
        .contents();
  }

  @Test
  void sortsInGoogleStyle() throws FormatterException {
    String sorted =
        """
        import static java.lang.Math.max;
        import static org.junit.Assert.assertEquals;

        import android.app.A;
        import com.c.C;
        import java.io.File;
        import java.util.List;
        import javax.inject.Inject;
        import org.b.B;
        class X {}
        """;
    // Google style: all static imports sorted in one block, one blank line, then every non-static
    // import in a single sorted block, with no blank line added before the class.
    assertEquals(sorted, sortImports(SHUFFLED, JavaFormatterOptions.Style.GOOGLE));
    // A sorted block stays as it is.
    assertEquals(sorted, sortImports(sorted, JavaFormatterOptions.Style.GOOGLE));
  }

  @Test
  void sortsInAospStyleWithTheFilesLineEnds() throws FormatterException {
    String sorted =
        """
        import static org.junit.Assert.assertEquals;

        import static java.lang.Math.max;

        import android.app.A;

        import com.c.C;

        import org.b.B;

        import java.io.File;
        import java.util.List;

        import javax.inject.Inject;
        class X {}
        """;
    // AOSP style orders the groups as android, com, other roots such as org, java, then javax,
    // with a blank line between groups. Static imports follow the same group order. The inserted
    // blank lines use the input's CRLF.
    assertEquals(
        sorted.replace("\n", "\r\n"),
        sortImports(SHUFFLED.replace("\n", "\r\n"), JavaFormatterOptions.Style.AOSP));
  }

  @Test
  void leavesABlockWithACommentAlone() throws FormatterException {
    String source = "import b.B;\n// a comment\nimport a.A;\nclass X {}\n";
    // The comment between the imports keeps the block exactly as written, even though it is out of
    // order.
    assertEquals(source, sortImports(source, JavaFormatterOptions.Style.GOOGLE));
  }
}
