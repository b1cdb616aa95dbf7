package com.fenrinia.transcode

import com.fenrinia.transcode.schema.Identifier

package object codegen {
  /** The project version, which the build writes into version.txt. */
  lazy val ImplementationVersion: String =
    scala.io.Source.fromResource("com/fenrinia/transcode/codegen/version.txt").mkString.trim

  /** The package name: the first folder of the generated files and the root of their namespaces. */
  def canonicalPackageName(id: Identifier): String = id.packageName

  /** Appends `.ext` to the last segment of path. */
  def setExtension(path: os.RelPath, ext: String): os.RelPath = path / os.up / s"${path.last}.$ext"
}
