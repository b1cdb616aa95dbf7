/*
 * Models Daml types as a sealed Descriptor tree for code generators: builtins are case objects or
 * one-field wrappers, and named data types are Constructor nodes whose Record, Variant or
 * Enumeration body is computed lazily. The Ctor extractors match a Constructor by the shape of its
 * body and force that body when they run. collect walks the graph from given roots with one seen
 * set, so each named type's body is walked once while every use still visits its type arguments.
 */
package com.fenrinia.transcode.schema

import scala.collection.mutable

sealed trait Descriptor {
  /** The case's own name, which is also the name daml/index.ts declares for a builtin. */
  def descriptorName: String = getClass.getSimpleName.stripSuffix("$")
}

object Descriptor {
  final case class Variable(name: String)                  extends Descriptor
  final case class List(value: Descriptor)                 extends Descriptor
  final case class Optional(value: Descriptor)             extends Descriptor
  final case class TextMap(value: Descriptor)              extends Descriptor
  final case class GenMap(key: Descriptor, value: Descriptor) extends Descriptor
  final case class ContractId(value: Descriptor)           extends Descriptor
  final case class Numeric(scale: Int)                     extends Descriptor
  case object Unit      extends Descriptor
  case object Bool      extends Descriptor
  case object Text      extends Descriptor
  case object Int64     extends Descriptor
  case object Timestamp extends Descriptor
  case object Date      extends Descriptor
  case object Party     extends Descriptor

  final case class Record(fields: Seq[(String, Descriptor)])            extends Descriptor
  /**
   * scala.List is spelled out because Descriptor.List shadows List inside this object.
   */
  final case class Variant(cases: scala.List[(String, Descriptor)])     extends Descriptor
  final case class Enumeration(cases: scala.List[String])               extends Descriptor

  object Record {
    /** A variant case written with record syntax; mkVariant inlines its fields. */
    final case class Embedded(id: Identifier, fields: Seq[(String, Descriptor)]) extends Descriptor

    object Ctor {
      /**
       * Matching reads c.body, which forces the lazy body if it hasn't been computed yet.
       */
      def unapply(d: Descriptor): Option[(Identifier, scala.List[String], Seq[(String, Descriptor)])] = d match {
        case Constructor(id, typeParams, Record(fields)) => Some((id, typeParams, fields))
        case _                                           => None
      }
    }
  }

  object Variant {
    object Ctor {
      def unapply(d: Descriptor): Option[(Identifier, scala.List[String], scala.List[(String, Descriptor)])] = d match {
        case Constructor(id, typeParams, Variant(cases)) => Some((id, typeParams, cases))
        case _                                           => None
      }
    }
  }

  object Enumeration {
    object Ctor {
      def unapply(d: Descriptor): Option[(Identifier, scala.List[String])] = d match {
        case Constructor(id, _, Enumeration(cases)) => Some((id, cases))
        case _                                      => None
      }
    }
  }

  /**
   * A use of a named data type: its type parameters, the arguments of this use (in parameter order)
   * and its body, which is lazy so that recursive types end.
   */
  final class Constructor(val id: Identifier, val typeParams: scala.List[String], val args: scala.List[Descriptor], body0: => Descriptor)
      extends Descriptor {
    /**
     * The lazy val caches body0, so conversion runs at most once per instance; Generator makes a
     * new Constructor for each use, so two uses of one type each compute their own body.
     */
    lazy val body: Descriptor = body0
  }

  object Constructor {
    /**
     * Always returns Some, so the pattern can't fail for a Constructor; it drops args, which
     * Applied keeps.
     */
    def unapply(c: Constructor): Some[(Identifier, scala.List[String], Descriptor)] = Some((c.id, c.typeParams, c.body))

    object Applied {
      /** varMap pairs each type parameter with its argument, in parameter order. */
      def unapply(c: Constructor): Some[(Identifier, Seq[(String, Descriptor)], Descriptor)] =
        // zip stops at the shorter list, so a use with fewer args than parameters, such as a
        // payload built with Nil, pairs nothing.
        Some((c.id, c.typeParams.zip(c.args), c.body))
    }
  }

  /** Applies pf to every descriptor reachable from roots, visiting each Constructor once by id. */
  def collect[B](roots: Seq[Descriptor])(pf: PartialFunction[Descriptor, B]): Seq[B] = {
    // Keyed by Identifier, not by instance, since each use of a type is a separate Constructor
    // object.
    val seen = mutable.Set.empty[Identifier]
    val out  = mutable.Buffer.empty[B]
    def visit(d: Descriptor): Unit = d match {
      // A constructor already seen is neither passed to pf again nor walked into, but its args are
      // still visited: a second Pair<Party, Numeric> still reaches Party and Numeric.
      case c: Constructor if !seen.add(c.id) => c.args.foreach(visit)
      case _ =>
        // pf runs on a node before its children, so out is in pre-order of first visits.
        pf.lift(d).foreach(out += _)
        d match {
          case List(v)                    => visit(v)
          case Optional(v)                => visit(v)
          case TextMap(v)                 => visit(v)
          case ContractId(v)              => visit(v)
          case GenMap(k, v)               => visit(k); visit(v)
          case Record(fields)             => fields.foreach(f => visit(f._2))
          case Record.Embedded(_, fields) => fields.foreach(f => visit(f._2))
          case Variant(cases)             => cases.foreach(c => visit(c._2))
          // Args are visited before the body; Variable nodes in the body are not resolved against
          // args.
          case c: Constructor             => c.args.foreach(visit); visit(c.body)
          case _                          =>
        }
    }
    roots.foreach(visit)
    out.toSeq
  }
}
