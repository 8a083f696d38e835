/*
 * Splits SOURCE into tokens with a regular expression, wraps each one as a Doc.Tok, and nests them
 * in groups that shape one call statement. The tree is then handed to LayoutSolver.format three
 * times. The first two calls print the returned text at widths 80 and 30. The third sends its text
 * to a PrintingOutput and rewrites the trailing line comment through a CommentsHelper lambda.
 * SOURCE is 64 characters long, so it is shorter than 80 and longer than 30.
 */
import com.google.common.collect.Range;
import com.google.googlejavaformat.CommentsHelper;
import com.google.googlejavaformat.Input;
import com.google.googlejavaformat.Output;
import com.google.googlejavaformat.layout.Doc;
import com.google.googlejavaformat.layout.Docs;
import com.google.googlejavaformat.layout.LayoutSolver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lays out one method call at a wide and at a narrow width, then to an Output of its own. */
public class LayoutExample {
  static final String SOURCE = "compute(firstArgument, secondArgument, thirdArgument); //the sum";

  /** A token of SOURCE. */
  record Tok(String text, int position) implements Input.Tok {
    public int getPosition() {
      return position;
    }

    public int length() {
      return text.length();
    }

    public String getOriginalText() {
      return text;
    }

    /**
     * Only the trailing "//the sum" token starts with two slashes, so it is the one token that the
     * helper below rewrites.
     */
    public boolean isComment() {
      return text.startsWith("//");
    }
  }

  /** Prints the text it is sent, and keeps each piece's source range. */
  static class PrintingOutput implements Output {
    final StringBuilder text = new StringBuilder();
    final List<String> ranges = new ArrayList<>();

    public void append(String piece, Range<Integer> range) {
      text.append(piece);
      // Pieces sent with an empty range, such as Doc.EMPTY_RANGE, go into the text but are not
      // listed; a listed range prints in Guava's notation, e.g. "[8..21)", before the quoted
      // piece.
      if (!range.isEmpty()) {
        ranges.add(range + " \"" + piece + "\"");
      }
    }

    public void indent(int spaces) {
      text.append(" ".repeat(spaces));
    }
  }

  public static void main(String[] args) {
    List<Doc> t = new ArrayList<>();
    // The alternatives are tried in order, so a line comment takes the rest of the line before \w+
    // can split it. SOURCE yields ten tokens, with "firstArgument" at position 8 and "//the sum"
    // at position 55.
    Matcher m = Pattern.compile("//.*|\\w+|\\S").matcher(SOURCE);
    while (m.find()) {
      t.add(new Doc.Tok(new Tok(m.group(), m.start())));
    }
    // compute ( firstArgument , secondArgument , thirdArgument ) ; //the sum
    Doc call =
        Docs.group(
            t.get(0),
            t.get(1),
            Docs.group(4, Docs.softline(), t.get(2), t.get(3), Docs.line(), t.get(4), t.get(5),
                Docs.line(), t.get(6)),
            t.get(7),
            t.get(8),
            Docs.space(),
            t.get(9));
    System.out.println("width 80:\n" + LayoutSolver.format(call, 80));
    System.out.println("width 30:\n" + LayoutSolver.format(call, 30));

    // The helper puts a space after "//" in line comments.
    CommentsHelper helper =
        (tok, maxWidth, column) ->
            tok.isComment()
                ? "// " + tok.getOriginalText().substring(2).strip()
                : tok.getOriginalText();
    PrintingOutput output = new PrintingOutput();
    // Lays out the same tree at width 30 again, now with the helper: substring(2) drops the
    // slashes and strip trims the rest, so "//the sum" becomes "// the sum".
    LayoutSolver.format(call, 30, output, helper);
    System.out.println("width 30, to an Output:\n" + output.text);
    // Only pieces that carried a source range are printed here, one per line.
    output.ranges.forEach(System.out::println);
  }
}
