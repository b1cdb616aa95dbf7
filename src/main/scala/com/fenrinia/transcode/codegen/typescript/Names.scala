/*
 * Splits a dotted name into a left-nested qualified-name node, so "a.b.c" becomes ((a).b).c, and a
 * name without dots becomes a plain identifier.
 */
package com.fenrinia.transcode.codegen.typescript

import com.caoccao.javet.swc4j.ast.expr.{Swc4jAstIdent, Swc4jAstIdentName}
import com.caoccao.javet.swc4j.ast.interfaces.ISwc4jAstTsEntityName
import com.caoccao.javet.swc4j.ast.ts.Swc4jAstTsQualifiedName

object Names {
  def qNameOf(name: String): ISwc4jAstTsEntityName = {
    val root :: rest = name.split('.').toList
    rest.foldLeft[ISwc4jAstTsEntityName](Swc4jAstIdent.create(root))((a, b) => Swc4jAstTsQualifiedName.create(a, Swc4jAstIdentName.create(b)))
  }
}
