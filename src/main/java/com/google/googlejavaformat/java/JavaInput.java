/*
 * Turns source text into an ordered list of tokens and comments with javac's scanner. The scanner
 * reports only real tokens, so the gaps between them are searched for comments by hand. buildToks
 * drives the scanner and passes each gap to addComments, which uses commentEnd to find where each
 * comment stops. Errors are gathered through Trees.reportErrors and thrown only after the scan
 * ends. validateRanges separately checks that caller-supplied ranges fit the text.
 */
package com.google.googlejavaformat.java;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.googlejavaformat.Input;
import com.google.googlejavaformat.Newlines;
import com.sun.tools.javac.parser.Scanner;
import com.sun.tools.javac.parser.ScannerFactory;
import com.sun.tools.javac.parser.Tokens.Token;
import com.sun.tools.javac.parser.Tokens.TokenKind;
import com.sun.tools.javac.util.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/** Java source split into tokens and comments. */
final class JavaInput {
  private JavaInput() {}

  /** A token or a comment, with its exact text and its offset in the source. */
  record Tok(String text, int position, boolean isToken, boolean isComment) implements Input.Tok {
    String getText() {
      return text;
    }

    @Override
    public String getOriginalText() {
      return text;
    }

    @Override
    public int getPosition() {
      return position;
    }

    @Override
    public int length() {
      return text.length();
    }
  }

  /** Throws if a range does not lie within [0, length]. */
  static void validateRanges(Collection<Range<Integer>> ranges, int length)
      throws FormatterException {
    // Both endpoints are read, so each range must be bounded on both sides. [0, length) passes, as
    // does an empty range at length, while [-1, 0) fails.
    for (Range<Integer> range : ranges) {
      if (range.lowerEndpoint() < 0 || range.upperEndpoint() > length) {
        throw new FormatterException(
            String.format("error: invalid range %s for input of length %d", range, length));
      }
    }
  }

  /**
   * Splits {@code text} into its tokens and comments, in source order; the last token, which ends
   * the input, has empty text. The list ends before the first token of a kind in {@code
   * stopTokens}.
   */
  static ImmutableList<Tok> buildToks(String text, ImmutableSet<TokenKind> stopTokens)
      throws FormatterException {
    Context context = new Context();
    List<Diagnostic<? extends JavaFileObject>> errors = new ArrayList<>();
    // Errors reach the errors list through the listener installed here instead of interrupting the
    // scan; they are checked once the loop ends.
    Trees.reportErrors(context, errors, text);
    Scanner scanner = ScannerFactory.instance(context).newScanner(text, false);
    ImmutableList.Builder<Tok> toks = ImmutableList.builder();
    int end = 0;
    while (true) {
      scanner.nextToken();
      Token token = scanner.token();
      // A stop token ends the list before the comments that precede it are added; with an empty
      // set, the loop runs to EOF.
      if (stopTokens.contains(token.kind)) {
        break;
      }
      // end is where the previous token stopped, so [end, token.pos) is the whitespace and
      // comments between two tokens. On the first pass it starts at 0, which catches a comment
      // that opens the file.
      addComments(toks, text, end, token.pos);
      toks.add(new Tok(text.substring(token.pos, token.endPos), token.pos, true, false));
      end = token.endPos;
      // The EOF token is added before the loop exits, so a scan that meets no stop token always
      // ends with it.
      if (token.kind == TokenKind.EOF) {
        break;
      }
    }
    if (!errors.isEmpty()) {
      throw FormatterException.fromJavacDiagnostics(errors);
    }
    return toks.build();
  }

  /** Adds the comments in {@code [start, end)}, which holds only whitespace and comments. */
  private static void addComments(
      ImmutableList.Builder<Tok> toks, String text, int start, int end) {
    // Anything that does not open a comment is whitespace here and is skipped one character at a
    // time.
    int i = start;
    while (i < end) {
      if (text.startsWith("//", i) || text.startsWith("/*", i)) {
        int close = commentEnd(text, i, end);
        toks.add(new Tok(text.substring(i, close), i, false, true));
        i = close;
      } else {
        i++;
      }
    }
  }

  /** Returns the end of the comment at {@code start}; an unclosed one runs to {@code end}. */
  private static int commentEnd(String text, int start, int end) {
    if (text.startsWith("/*", start)) {
      int close = text.indexOf("*/", start + 2);
      return close < 0 ? end : close + 2;
    }
    // A line comment stops before its line break, which stays outside the comment. For "a // x\nb"
    // with start 2 and end 7, the break is at offset 4 of the gap, so 6 is returned.
    int lineBreak = Newlines.firstBreak(text.substring(start, end));
    return lineBreak < 0 ? end : start + lineBreak;
  }
}
