/*
 * Runs Main.main on a temporary file with empty stdin and in-memory stdout and stderr. It checks
 * that a default run removes unused imports, sorts them, drops the stray ';' and orders modifiers,
 * printing the result to stdout. It also checks that bad arguments give exit statuses 1 and 2 with
 * text on stderr only.
 */
package com.google.googlejavaformat.java;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@link Main}, run on a file. */
class MainTest {
  /**
   * These buffers are fields so the tests can read what main printed; they accumulate over every
   * call in one test.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private int main(String... args) {
    // Autoflush is on so that bytes reach the buffers before main returns and the assertions read
    // them.
    return Main.main(
        new ByteArrayInputStream(new byte[0]),
        new PrintStream(out, true, UTF_8),
        new PrintStream(err, true, UTF_8),
        args);
  }

  @Test
  void cleansAFileWithEveryPass(@TempDir Path dir) throws IOException {
    Path file = dir.resolve("A.java");
    Files.writeString(
        file,
        """
        import java.util.Map;
        import java.util.List;
        import static java.lang.Math.max;

        class A {
          ;
          final static public List<String> l = List.of(max(1, 2));
        }
        """);
    // The cleaned text is checked on stdout: java.util.Map is gone, the static import leads its
    // own block, and the modifiers read "public static final".
    assertEquals(0, main(file.toString()));
    assertEquals(
        """
        import static java.lang.Math.max;

        import java.util.List;

        class A {
          public static final List<String> l = List.of(max(1, 2));
        }
        """,
        out.toString(UTF_8));
  }

  @Test
  void reportsErrorsWithTheirExitStatus(@TempDir Path dir) throws IOException {
    Path file = dir.resolve("A.java");
    Files.writeString(file, "class A {}\n");
    // An offset of 5 with a length of 20 gives [5..25), which runs past the 11 characters of
    // "class A {}\n", so main returns 1.
    assertEquals(1, main("--offset", "5", "--length", "20", file.toString()));
    assertEquals("error: invalid range [5..25) for input of length 11\n", err.toString(UTF_8));
    // An unknown flag returns 2 and appends usage text that ends with the --version line; err
    // still holds the first message, hence endsWith.
    assertEquals(2, main("--unknown", file.toString()));
    assertTrue(err.toString(UTF_8).endsWith("| --version\n"));
    // Neither failing run wrote anything to stdout.
    assertEquals("", out.toString(UTF_8));
  }
}
