package com.fenrinia.transcode.codegen.typescript

object Utils {
  inline def inlineContents(inline `of`: String): String = ${ contentsMacro('{ `of` }) }

  import scala.quoted.*

  /** Reads, at compile time, the file at `of` relative to the directory of the calling source file. */
  private def contentsMacro(`of`: Expr[String])(using quotes: Quotes): Expr[String] =
    import quotes.reflect.*
    // The macro resolves `of` against the directory of the source file that calls inlineContents.
    val path     = os.Path(SourceFile.current.path)
    val location = path / os.up / os.RelPath(
      `of`.valueOrAbort
    )
    // The file is read while compiling, so its text is embedded as a string constant.
    val contents = os.read(location)
    Expr(contents)
}
