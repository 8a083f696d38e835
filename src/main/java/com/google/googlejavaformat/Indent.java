/*
 * Models indentation as a sealed interface with one fixed-size record. make multiplies units by
 * spaces per unit up front, so Const.make(2, 2) holds n = 4 and eval returns 4 as stored.
 */
package com.google.googlejavaformat;

/** An amount of indentation, in spaces, that a {@code Doc} adds to the lines broken inside it. */
public sealed interface Indent permits Indent.Const {
  /** Returns the number of spaces. */
  int eval();

  /** A fixed indentation. */
  record Const(int n) implements Indent {
    public static final Const ZERO = new Const(0);

    /** An indentation of {@code n} units of {@code indentMultiplier} spaces each. */
    public static Const make(int n, int indentMultiplier) {
      return new Const(n * indentMultiplier);
    }

    @Override
    public int eval() {
      return n;
    }
  }
}
