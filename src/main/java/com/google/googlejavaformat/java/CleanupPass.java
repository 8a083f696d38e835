/*
 * Ties each cleanup pass to the code that computes its edits. Each constant hands the shared
 * Cleanups object, or its unit, contents and ranges, to a static method and returns that list
 * unchanged. values() yields constants in declaration order, so moving a constant changes the
 * order for any caller that iterates them.
 */
package com.google.googlejavaformat.java;

import java.util.List;

/** The cleanup passes, declared in the order in which they run. */
enum CleanupPass {
  REMOVE_UNUSED_IMPORTS {
    @Override
    List<Replacement> findReplacements(Cleanups cleanups) throws FormatterException {
      return RemoveUnusedImports.findReplacements(cleanups);
    }
  },
  AST_CLEANUPS {
    @Override
    List<Replacement> findReplacements(Cleanups cleanups) throws FormatterException {
      return CleanupScanner.scan(cleanups.unit(), cleanups.contents(), cleanups.ranges());
    }
  },
  REORDER_MODIFIERS {
    @Override
    List<Replacement> findReplacements(Cleanups cleanups) throws FormatterException {
      return ReorderModifiers.findReplacements(cleanups);
    }
  },
  SORT_IMPORTS {
    @Override
    List<Replacement> findReplacements(Cleanups cleanups) throws FormatterException {
      return SortImports.findReplacements(cleanups);
    }
  };

  /** Returns the pass's edits to the text, sorted and non-overlapping. */
  abstract List<Replacement> findReplacements(Cleanups cleanups) throws FormatterException;
}
