/*
 * Maps a schema Identifier to TypeScript naming (package, fully qualified name, relative .ts path)
 * and renders a module. The rendering runs a fixed TypeScript snippet through one shared swc
 * transformer, whose plugin visitor is given the target path and the module.
 */
package com.fenrinia.transcode.codegen

import com.caoccao.javet.swc4j.Swc4j
import com.caoccao.javet.swc4j.ast.program.Swc4jAstModule
import com.caoccao.javet.swc4j.enums.Swc4jSourceMapOption
import com.caoccao.javet.swc4j.options.Swc4jTransformOptions
import com.caoccao.javet.swc4j.plugins.{Swc4jPluginHost, Swc4jPluginVisitors}
import com.fenrinia.transcode.schema.Identifier

import scala.jdk.CollectionConverters.*

package object typescript {
  val EXT: String = "ts"

  val swc = new Swc4j()

  def toClassName(id: Identifier): String   = id.entityName
  def toPackageName(id: Identifier): String = com.fenrinia.transcode.codegen.canonicalPackageName(id)
  def toFqn(id: Identifier): String         = toPackageName(id) + "." + id.moduleName + "." + toClassName(id)
  /**
   * Each dot-separated segment of the FQN becomes one path level before setExtension adds EXT. For
   * example, a.b.M.T becomes a/b/M/T. A dot inside any name part therefore adds extra directories.
   */
  def toRelPath(id: Identifier): os.RelPath =
    com.fenrinia.transcode.codegen
      .setExtension(
        toFqn(id).split('.').foldLeft(os.rel: os.RelPath)((path, segment) => path / segment),
        EXT,
      )

  /**
   * Copies the elements into a fresh buffer and wraps it, so the Java side gets a mutable list.
   */
  given collectionConverter[A]: Conversion[Iterable[A], java.util.List[A]] =
    x => x.toBuffer.asJava

  def toCode(id: Identifier, module: Swc4jAstModule): (os.RelPath, String) = {
    val visitors = new Swc4jPluginVisitors().add(ScriptReplacementVisitor(toRelPath(id), module))
    val opts     = new Swc4jTransformOptions().setPluginHost(Swc4jPluginHost().add(visitors)).setSourceMap(Swc4jSourceMapOption.None).setMinify(false)
    // The output code is whatever the registered visitor produces from this fixed input.
    val s        = swc.transform("export type Foo = {}", opts)
    toRelPath(id) -> s.getCode
  }
}
