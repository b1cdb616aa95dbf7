/*
 * Turns dar files into one Dictionary of templates and the types they reach, then hands it to a
 * Codegen and writes each file it returns. dictionary reads the packages and keeps one per id. The
 * mutually recursive descriptor and constructor then convert each template's payload and each
 * choice's argument and result from daml-lf Types into Descriptors. Constructor bodies are built
 * lazily, so data types that refer to themselves still end. A reference to a package or data type
 * that the dars lack raises IllegalArgumentException.
 */
package com.fenrinia.transcode.codegen

import com.fenrinia.transcode.schema.*
import com.fenrinia.transcode.schema.Descriptor.{Constructor, Record}
import daml.lf.{Dar, DataCons, Package, Type, TypeConRef, TypeHead}

object Generator {
  /** Reads every dar, runs codegen on their templates and writes its files under output. */
  def generate(codegen: Codegen, dars: Seq[os.Path], output: os.Path): Unit =
    // os.write.over replaces any existing file and createFolders makes missing parent folders;
    // files in output that the map doesn't name are not touched here.
    codegen.generate(dictionary(dars)).foreach((path, content) => os.write.over(output / path, content, createFolders = true))

  /** Every template of the dars' packages (each package once), with the types they reach. */
  def dictionary(dars: Seq[os.Path]): Dictionary[Descriptor] = {
    // A package found in several dars is kept once, as first read, so byId has exactly one entry
    // per id.
    val packages = dars.flatMap(dar => Dar.read(dar.toNIO)).distinctBy(_.id)
    val byId     = packages.map(p => p.id -> p).toMap

    def identifier(pkg: Package, module: String, name: String) = Identifier(pkg.id, pkg.name, module, name)

    def constructor(ref: TypeConRef, args: List[Descriptor]): Constructor = {
      // The message names the package id and the module:name that used it;
      // failsOnAPackageTheDarsDoNotHold checks this text.
      val pkg = byId.getOrElse(ref.packageId, throw new IllegalArgumentException(
        s"Package ${ref.packageId} (of ${ref.module}:${ref.name}) is not in the given dars"
      ))
      val dataType = pkg.modules.find(_.name == ref.module).flatMap(_.dataTypes.find(_.name == ref.name)).getOrElse(
        throw new IllegalArgumentException(s"No data type ${ref.module}:${ref.name} in package ${pkg.name} (${pkg.id})")
      )
      val id = identifier(pkg, ref.module, ref.name)
      // The match is a by-name argument, so a data type's fields are converted only when body is
      // first read; a self-referencing type therefore doesn't recurse forever here.
      new Constructor(id, dataType.params, args, dataType.cons match {
        case DataCons.Record(fields) => Record(fields.map((name, t) => name -> descriptor(t)))
        case DataCons.Variant(cases) =>
          Descriptor.Variant(cases.map { (name, t) =>
            name -> (descriptor(t) match {
              // A case whose type is a record named after the variant plus the case name (e.g.
              // Shape.Rect for case Rect of Shape) becomes Embedded, so generators inline its
              // fields; any other case type is kept as is.
              case Record.Ctor(caseId, _, fields) if caseId == id.withSuffixEntityName(name) => Record.Embedded(caseId, fields)
              case other                                                                  => other
            })
          })
        case DataCons.Enum(constructors) => Descriptor.Enumeration(constructors)
        // An interface has no fields, but ContractId of an interface needs a type to name.
        case DataCons.Interface => Record(Nil)
      })
    }

    def descriptor(t: Type): Descriptor = t match {
      case Type(TypeHead.Var(name), _)   => Descriptor.Variable(name)
      case Type(TypeHead.Con(ref), args) => constructor(ref, args.map(descriptor))
      // Matched before the general builtin case because its argument is a Nat, which descriptor
      // rejects, so args.map(descriptor) below would throw.
      case Type(TypeHead.Builtin(5), List(Type(TypeHead.Nat(scale), Nil))) => Descriptor.Numeric(scale.toInt)
      case Type(TypeHead.Builtin(code), args) =>
        (code, args.map(descriptor)) match {
          case (0, Nil)       => Descriptor.Unit
          case (1, Nil)       => Descriptor.Bool
          case (2, Nil)       => Descriptor.Int64
          case (3, Nil)       => Descriptor.Date
          case (4, Nil)       => Descriptor.Timestamp
          case (6, Nil)       => Descriptor.Party
          case (7, Nil)       => Descriptor.Text
          case (8, List(v))   => Descriptor.ContractId(v)
          case (9, List(v))   => Descriptor.Optional(v)
          case (10, List(v))  => Descriptor.List(v)
          case (11, List(k, v)) => Descriptor.GenMap(k, v)
          case (19, List(v))  => Descriptor.TextMap(v)
          case _              => throw new IllegalArgumentException(s"Unsupported type $t")
        }
      case _ => throw new IllegalArgumentException(s"Unsupported type $t")
    }

    // Each payload is the template's own data type used with no type arguments.
    val entities = for {
      pkg      <- packages
      module   <- pkg.modules
      template <- module.templates
    } yield Template(
      identifier(pkg, module.name, template.name),
      constructor(TypeConRef(pkg.id, module.name, template.name), Nil): Descriptor,
      template.choices.map(c => Choice(c.name, descriptor(c.argument), descriptor(c.result))),
    )
    // payloads holds each template's payload, arguments and results with duplicates kept;
    // Descriptor.collect dedupes constructors by id when walking them.
    Dictionary(entities, entities.flatMap(t => t.payload +: t.choices.flatMap(c => Seq(c.argument, c.result))))
  }
}
