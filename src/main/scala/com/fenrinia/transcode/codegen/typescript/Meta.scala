/*
 * Turns a schema Descriptor into a Meta whose typeReference builds a TypeScript type-reference
 * node, anew on each call. Type variables become bare identifiers. Built-in descriptors become
 * daml.<name> references, with any element, key or value descriptors passed as type arguments.
 * Applied types point at the context's effective fully qualified name. Nested optionals keep
 * daml.Optional outermost and use daml.OptionalWithOptional for every inner level, so
 * Optional(Optional(Optional(Text))) becomes
 * daml.Optional<daml.OptionalWithOptional<daml.OptionalWithOptional<T>>>, where T is Text's
 * reference.
 */
package com.fenrinia.transcode.codegen.typescript

import com.caoccao.javet.swc4j.ast.expr.Swc4jAstIdent
import com.caoccao.javet.swc4j.ast.interfaces.ISwc4jAstTsType
import com.caoccao.javet.swc4j.ast.ts.{Swc4jAstTsTypeParamInstantiation, Swc4jAstTsTypeRef}
import com.fenrinia.transcode.codegen.typescript.Names.qNameOf
import com.fenrinia.transcode.schema.Descriptor
import com.fenrinia.transcode.schema.Descriptor.Constructor.Applied
import com.fenrinia.transcode.schema.Descriptor.{ContractId, GenMap, List, Numeric, Optional, TextMap, Variable}

import scala.collection.immutable.Seq

/**
 * Gives the TypeScript type node for one descriptor; meta builds it on demand.
 */
trait Meta {
  def typeReference: ISwc4jAstTsType
}

object Meta {
  def meta(d: Descriptor)(implicit ctx: Context): Meta = {
    // Optionals nested inside another Optional are wrapped in OptionalWithOptional
    def go(descriptor: Descriptor): ISwc4jAstTsType = descriptor match {
      // Recursing through go keeps the OptionalWithOptional wrapper for each deeper Optional; the
      // first non-Optional descriptor goes back to meta.
      case Optional(value)    => Swc4jAstTsTypeRef.create(qNameOf("daml.OptionalWithOptional"))
        .setTypeParams(Swc4jAstTsTypeParamInstantiation.create(Seq(go(value))))
      case other => meta(other).typeReference
    }

    d match {
      case Variable(name) =>
        new Meta {
          override def typeReference: ISwc4jAstTsType = Swc4jAstTsTypeRef.create(Swc4jAstIdent.create(name))
        }
      case List(value)   => builtIn(d, value)
      // Must stay above the plain Optional case, which would otherwise catch nested optionals and
      // emit a builtIn Optional wrapping another.
      // The outermost level stays daml.Optional, whose None is null.
      case Optional(inner @ Optional(_)) => new Meta {
        override def typeReference: ISwc4jAstTsType = Swc4jAstTsTypeRef.create(qNameOf("daml.Optional"))
          .setTypeParams(Swc4jAstTsTypeParamInstantiation.create(Seq(go(inner))))
      }
      case Optional(value)    => builtIn(d, value)
      case TextMap(value)     => builtIn(d, value)
      case GenMap(key, value) => builtIn(d, key, value)
      case Descriptor.Unit | Descriptor.Bool | Descriptor.Text | Descriptor.Int64 => builtIn(d)
      // The scale is not passed on, so every Numeric gives the same reference with no type
      // argument.
      case Numeric(scale) => builtIn(d)
      case Descriptor.Timestamp | Descriptor.Date | Descriptor.Party => builtIn(d)
      case ContractId(value) => builtIn(d, value)
      // Type arguments follow varMap's iteration order and ignore its keys, so that order must
      // match the generic's declared parameters.
      case Applied(id, varMap, adt) =>
        new Meta {
          override def typeReference: ISwc4jAstTsType = {
            val base = Swc4jAstTsTypeRef.create(qNameOf(ctx.effectiveFqn(toFqn(id))))
            if (varMap.isEmpty) base
            else
              base.setTypeParams(
                Swc4jAstTsTypeParamInstantiation.create(varMap.map { case (_, d) => meta(d).typeReference })
              )
          }
        }
    }
  }

  /**
   * Builds daml.<name> with each extra descriptor turned into a type argument through meta, so
   * nested types recurse fully.
   */
  private def builtIn(d: Descriptor, args: Descriptor*)(implicit ctx: Context) = new Meta {
    override def typeReference: ISwc4jAstTsType = {
      // Date is the only descriptor whose TypeScript name differs from its descriptorName.
      val baseName = if (d == Descriptor.Date) "DamlDate" else d.descriptorName
      val base = Swc4jAstTsTypeRef.create(qNameOf(s"daml.${baseName}"))
      if (args.isEmpty) base
      else
        base.setTypeParams(
          Swc4jAstTsTypeParamInstantiation.create(args.map(meta(_).typeReference))
        )
    }
  }
}
