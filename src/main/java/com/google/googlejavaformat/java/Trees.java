/*
 * Wraps javac's internal parser. parse configures a Context, installs error collection, parses
 * with end positions kept, and attaches the in-memory source file to the unit. The position
 * helpers read start and end offsets off the resulting trees. getEndPosition relies on the
 * end-position table that parse asks the parser to keep.
 */
package com.google.googlejavaformat.java;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.source.tree.Tree;
import com.sun.tools.javac.parser.JavacParser;
import com.sun.tools.javac.parser.ParserFactory;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.Options;

import java.net.URI;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/** Parses source with javac's own parser, and finds the positions of trees. */
final class Trees {
  private Trees() {}

  /**
   * Parses {@code source} at the JDK 25 language level, keeping end positions. Errors go to {@code
   * errors} instead of being printed.
   */
  static JCCompilationUnit parse(
      Context context,
      List<Diagnostic<? extends JavaFileObject>> errors,
      boolean allowStringFolding,
      String source) {
    Options options = Options.instance(context);
    // The language level is pinned rather than left to javac's default, so the accepted syntax
    // does not vary.
    options.put("--source", "25");
    options.put("allowStringFolding", String.valueOf(allowStringFolding));
    // The listener and source file are in place before the parser is created, so parse errors land
    // in errors.
    JavaFileObject file = reportErrors(context, errors, source);
    // The parser's set-up reads the file manager from the context.
    context.put(
        JavaFileManager.class,
        ToolProvider.getSystemJavaCompiler().getStandardFileManager(null, null, UTF_8));
    // keepEndPos fills unit.endPositions, which getEndPosition reads; without it, end offsets
    // could not be looked up.
    JavacParser parser =
        ParserFactory.instance(context)
            .newParser(source, /* keepDocComments= */ true, /* keepEndPos= */ true,
                /* keepLineMap= */ true);
    JCCompilationUnit unit = parser.parseCompilationUnit();
    // The unit is tied to the same in-memory file that the log reports against.
    unit.sourcefile = file;
    return unit;
  }

  /** Sends the errors that {@code context} reports on {@code source} to {@code errors}. */
  static JavaFileObject reportErrors(
      Context context, List<Diagnostic<? extends JavaFileObject>> errors, String source) {
    context.put(
        DiagnosticListener.class,
        (DiagnosticListener<JavaFileObject>)
            diagnostic -> {
              // Only errors are kept; warnings and notes are dropped.
              if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                errors.add(diagnostic);
              }
            });
    // The file object serves the given string as its contents, so nothing is read from disk.
    JavaFileObject file =
        new SimpleJavaFileObject(URI.create("source:///Source.java"), JavaFileObject.Kind.SOURCE) {
          @Override
          public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return source;
          }
        };
    // Diagnostics are reported against this file, which lets them carry the line and column
    // numbers that FormatterException prints.
    Log.instance(context).useSource(file);
    return file;
  }

  static int getStartPosition(Tree tree) {
    return TreeInfo.getStartPos((JCTree) tree);
  }

  static int getEndPosition(Tree tree, JCCompilationUnit unit) {
    // Looks the end offset up in the unit's end-position table rather than in the tree itself.
    return TreeInfo.getEndPos((JCTree) tree, unit.endPositions);
  }
}
