/*
 * Parses command-line flags into pass switches, a style, and paired offset and length lists. It
 * reads the named file or standard input as UTF-8, passes the text and target ranges to
 * Cleanups.apply, and prints the resulting contents. The exit status is 0 on success or --version,
 * 2 for a usage error, and 1 when reading or cleaning fails, with the message on err.
 */
package com.google.googlejavaformat.java;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.collect.Range;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The command line: runs the cleanup passes on a Java file and writes the result. */
public final class Main {
  private static final String USAGE =
      "usage: java -jar java-source-formatter.jar [--skip-cleanups]"
          + " [--skip-removing-unused-imports] [--skip-reordering-modifiers]"
          + " [--skip-sorting-imports] [--aosp] [--offset N --length M]..."
          + " <file or - for standard input> | --version";

  private Main() {}

  public static void main(String[] args) {
    // The wrapping stream encodes in UTF-8, matching how input is read below, and flushes
    // automatically.
    System.exit(main(System.in, new PrintStream(System.out, true, UTF_8), System.err, args));
  }

  /** Runs the command line and returns its exit status. */
  static int main(InputStream in, PrintStream out, PrintStream err, String... args) {
    boolean cleanup = true;
    boolean removeUnusedImports = true;
    boolean reorderModifiers = true;
    boolean sortImports = true;
    JavaFormatterOptions.Style style = JavaFormatterOptions.Style.GOOGLE;
    List<Integer> offsets = new ArrayList<>();
    List<Integer> lengths = new ArrayList<>();
    String file = null;
    try {
      for (int i = 0; i < args.length; i++) {
        switch (args[i]) {
          case "--version" -> {
            out.println(GoogleJavaFormatVersion.version());
            return 0;
          }
          case "--skip-cleanups" -> cleanup = false;
          case "--skip-removing-unused-imports" -> removeUnusedImports = false;
          case "--skip-reordering-modifiers" -> reorderModifiers = false;
          case "--skip-sorting-imports" -> sortImports = false;
          case "--aosp" -> style = JavaFormatterOptions.Style.AOSP;
          // The flag's value is the next argument. A missing value throws
          // IndexOutOfBoundsException and a non-number throws NumberFormatException, which is an
          // IllegalArgumentException, so both end in the usage message.
          case "--offset" -> offsets.add(Integer.parseInt(args[++i]));
          case "--length" -> lengths.add(Integer.parseInt(args[++i]));
          default -> {
            // A lone "-" names standard input. Any other word starting with a dash is an unknown
            // flag, and a second file name is rejected too.
            if (file != null || (args[i].startsWith("-") && !args[i].equals("-"))) {
              throw new IllegalArgumentException(args[i]);
            }
            file = args[i];
          }
        }
      }
      // Offsets and lengths pair up by position, so "--offset 10 --length 5" becomes [10, 15)
      // below; unequal counts cannot be paired.
      if (file == null || offsets.size() != lengths.size()) {
        throw new IllegalArgumentException();
      }
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      err.println(USAGE);
      return 2;
    }
    try {
      String contents =
          file.equals("-") ? new String(in.readAllBytes(), UTF_8) : Files.readString(Path.of(file));
      List<Range<Integer>> ranges = new ArrayList<>();
      for (int i = 0; i < offsets.size(); i++) {
        ranges.add(Range.closedOpen(offsets.get(i), offsets.get(i) + lengths.get(i)));
      }
      // With no offset and length pairs, the whole text [0, length) is the target.
      if (ranges.isEmpty()) {
        ranges.add(Range.closedOpen(0, contents.length()));
      }
      Cleanups.Result result =
          Cleanups.apply(
              contents,
              ranges,
              style,
              Cleanups.enabledPasses(cleanup, removeUnusedImports, reorderModifiers, sortImports));
      out.print(result.contents());
      out.flush();
      return 0;
    } catch (FormatterException e) {
      err.println(e.getMessage());
    } catch (IOException e) {
      err.println("error: cannot read " + file + ": " + e);
    }
    return 1;
  }
}
