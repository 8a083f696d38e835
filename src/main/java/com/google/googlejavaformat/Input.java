package com.google.googlejavaformat;

/** The source that is laid out, seen as its tokens. */
public interface Input {
  /** A token or comment of the source. */
  interface Tok {
    /** Returns the offset of the token in the source. */
    int getPosition();

    /** Returns the length of the token's text. */
    int length();

    /** Returns the token's text as it stands in the source. */
    String getOriginalText();

    /** Returns whether the token is a comment. */
    boolean isComment();
  }
}
