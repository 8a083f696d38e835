/*
 * Carries the message for source that cannot be processed, either given directly or built from
 * javac diagnostics.
 */
package com.google.googlejavaformat.java;

import static java.util.stream.Collectors.joining;

import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/** Source that can't be cleaned up, such as source that does not parse. */
public final class FormatterException extends Exception {
  public FormatterException(String message) {
    super(message);
  }

  /** One message line per error: its line, column and javac's text. */
  static FormatterException fromJavacDiagnostics(
      List<Diagnostic<? extends JavaFileObject>> diagnostics) {
    // Each diagnostic becomes a "line:column: error: text" line. Locale.ENGLISH keeps the text in
    // English whatever the default locale is. Lines are joined with "\n" and no trailing break, so
    // an empty list gives an empty message.
    return new FormatterException(
        diagnostics.stream()
            .map(
                d ->
                    d.getLineNumber()
                        + ":"
                        + d.getColumnNumber()
                        + ": error: "
                        + d.getMessage(Locale.ENGLISH))
            .collect(joining("\n")));
  }
}
