package com.fenrinia.transcode.codegen.typescript

import com.caoccao.javet.swc4j.ast.enums.Swc4jAstImportPhase
import com.caoccao.javet.swc4j.ast.expr.Swc4jAstIdent
import com.caoccao.javet.swc4j.ast.expr.lit.Swc4jAstStr
import com.caoccao.javet.swc4j.ast.module.{Swc4jAstImportDecl, Swc4jAstImportStarAsSpecifier}
import com.caoccao.javet.swc4j.ast.program.Swc4jAstModule
import com.caoccao.javet.swc4j.ast.ts.Swc4jAstTsQualifiedName
import com.caoccao.javet.swc4j.ast.visitors.{Swc4jAstVisitor, Swc4jAstVisitorResponse}

import scala.collection.immutable.Seq
import scala.collection.mutable

/**
 * Rewrites a module so that each namespace used as the left-most part of a qualified type name
 * gets its own star import. It adds one import per distinct prefix, sorted, placed ahead of the
 * module's own statements. Prefixes are collected before dashes are replaced, so the import path
 * keeps the dashes while the local identifier uses underscores. The path's depth sets the relative
 * import path.
 */
class ScriptReplacementVisitor(path: os.RelPath, module: Swc4jAstModule) extends Swc4jAstVisitor {
  override def visitModule(node: Swc4jAstModule): Swc4jAstVisitorResponse = {
    val imports = mutable.Buffer.empty[String]

    // First pass: record the root identifier of each qualified name found, duplicates included.
    module.visit(new Swc4jAstVisitor {
      override def visitTsQualifiedName(node: Swc4jAstTsQualifiedName): Swc4jAstVisitorResponse = {
        // Follows getLeft down nested qualified names until it reaches the root identifier, so the
        // prefix of a.b.c is a.
        def getPrefix(node: Swc4jAstTsQualifiedName): String = node.getLeft match {
          case n: Swc4jAstIdent        => n.getSym
          case n: Swc4jAstTsQualifiedName => getPrefix(n)
        }
        imports.addOne(getPrefix(node))
        Swc4jAstVisitorResponse.OkAndBreak
      }
    })

    // Second pass: replace dashes in that root identifier, since a dash is not allowed in a
    // TypeScript identifier.
    module.visit(new Swc4jAstVisitor {
      override def visitTsQualifiedName(node: Swc4jAstTsQualifiedName): Swc4jAstVisitorResponse = {
        def replaceDashes(node: Swc4jAstTsQualifiedName): Unit = node.getLeft match {
          case n: Swc4jAstIdent                                       => if (n.getSym.contains('-')) n.setSym(n.getSym.replace('-', '_'))
          case n: Swc4jAstTsQualifiedName                             => replaceDashes(n)
        }
        replaceDashes(node)
        Swc4jAstVisitorResponse.OkAndBreak
      }
    })

    val importStatements = imports.toSeq.distinct
      .sorted
      .map(prefix => Swc4jAstImportDecl.create(
        Seq(Swc4jAstImportStarAsSpecifier.create(Swc4jAstIdent.create(prefix.replace('-', '_')))),
        Swc4jAstStr.create((path.segments.drop(1).map(_ => "..") :+ prefix).mkString("/")),
        false,
        Swc4jAstImportPhase.Evaluation,
      ))

    // The new body holds the generated imports first, then the module's statements in their
    // original order.
    node.getBody.clear()
    node.getBody.addAll(importStatements)
    node.getBody.addAll(module.getBody)
    Swc4jAstVisitorResponse.OkAndBreak
  }
}
