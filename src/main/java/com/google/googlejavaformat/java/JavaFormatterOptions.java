/*
 * Holds only the Style enum; the private constructor keeps the holder from being instantiated.
 */
package com.google.googlejavaformat.java;

/** Options for cleaning up Java source. */
final class JavaFormatterOptions {
  private JavaFormatterOptions() {}

  /** The style that decides the order of imports. */
  enum Style {
    GOOGLE,
    AOSP
  }
}
