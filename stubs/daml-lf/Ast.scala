// Replacement for the Daml-LF archive library, which cannot be had here: the interface of the
// packages in a dar, as Dar.read gives it (format: ../shared/daml-lf/FORMAT.md).
package daml.lf

final case class Package(id: String, name: String, version: String, modules: List[Module])

final case class Module(name: String, dataTypes: List[DataType], templates: List[TemplateDef])

final case class DataType(name: String, params: List[String], cons: DataCons)

enum DataCons {
  case Record(fields: List[(String, Type)])
  case Variant(cases: List[(String, Type)])
  case Enum(constructors: List[String])
  case Interface
}

final case class TemplateDef(name: String, choices: List[ChoiceDef])

final case class ChoiceDef(name: String, argument: Type, result: Type)

final case class TypeConRef(packageId: String, module: String, name: String)

/** A type as head and arguments: LF 2.1 `args` and LF 2.2 `tapp` chains both end up here. */
final case class Type(head: TypeHead, args: List[Type] = Nil)

enum TypeHead {
  case Var(name: String)
  case Con(ref: TypeConRef)
  /** The number of the format's BuiltinType enum. */
  case Builtin(code: Int)
  case Nat(value: Long)
  /** forall, struct and synonym types, which are never serializable. */
  case Other
}
