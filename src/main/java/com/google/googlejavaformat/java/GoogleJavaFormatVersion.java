package com.google.googlejavaformat.java;

/** The version of google-java-format. */
class GoogleJavaFormatVersion {
  /** Returns the version of google-java-format. */
  static String version() {
    // The version is a literal, so it changes only when this line is edited.
    return "2.0.0";
  }
}
