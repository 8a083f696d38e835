package com.google.googlejavaformat;

/** Rewrites tokens, such as comments, as they are laid out; handed in by the caller. */
public interface CommentsHelper {
  /** Returns the text of {@code tok} to emit at {@code column}, within {@code maxWidth}. */
  String rewrite(Input.Tok tok, int maxWidth, int column);
}
