/*
 * Turns a schema dictionary of descriptors into TypeScript source text keyed by relative output
 * path. generate builds one swc4j AST module for each record, variant and enumeration constructor.
 * enhanceWithMetadata then rewrites each template's module in place, adding interfaces that extend
 * the shared Template and Choice types and a companion constant. The modules are rendered with
 * toCode, skipping identifiers whose FQN has an override. A fixed base-types file goes under daml,
 * and per-directory index files re-export everything. The implicit Context carries the schema to
 * every builder, and the metadata step must run only after the whole definitions map exists.
 */
package com.fenrinia.transcode.codegen.typescript

import com.caoccao.javet.swc4j.ast.clazz.*
import com.caoccao.javet.swc4j.ast.enums.*
import com.caoccao.javet.swc4j.ast.expr.*
import com.caoccao.javet.swc4j.ast.expr.lit.*
import com.caoccao.javet.swc4j.ast.module.*
import com.caoccao.javet.swc4j.ast.pat.Swc4jAstBindingIdent
import com.caoccao.javet.swc4j.ast.program.Swc4jAstModule
import com.caoccao.javet.swc4j.ast.stmt.*
import com.caoccao.javet.swc4j.ast.ts.*
import com.fenrinia.transcode.codegen.Codegen
import com.fenrinia.transcode.codegen.typescript.Meta.meta
import com.fenrinia.transcode.codegen.typescript.Names.*
import com.fenrinia.transcode.schema.*
import com.fenrinia.transcode.schema.Descriptor.{List as _, *}
import os.{RelPath, up}

object TypescriptCodegen extends Codegen:

    /**
     * The result merges three maps left to right. On a key collision the right-hand entry wins, so
     * a generated index file replaces anything at the same path in the definitions or statics.
     */
    override def generate(schema: Dictionary[Descriptor]): Map[os.RelPath, String] =
        given ctx: Context = Context(schema)
        // mkDefinitions yields pairs, and toMap keeps the last module for a repeated identifier.
        val definitions = mkDefinitions.toMap

        // templates are enhanced once all definitions exist, since choices look up their argument definitions
        enhanceWithMetadata(definitions)

        // Override checks happen only after enhancement, so an overridden template is still
        // enhanced but never rendered. toCode turns each identifier and module into an output path
        // and its text.
        val allDefs = definitions
            .filterNot((id, _) => ctx.hasFqnOverride(toFqn(id)))
            .map((id, module) => toCode(id, module))

        // These base types are what the generated modules reference through the daml prefix:
        // Template, Choice and their companion interfaces, plus the branded ContractId and the
        // GenMap helpers.
        val statics: Map[RelPath, String] = Map(
          (os.rel / "daml" / s"index.$EXT") ->
              """// Copyright (c) 2025, Example Holdings and/or its affiliates. All rights reserved.

declare const __brand: unique symbol
type Brand<B> = { [__brand]: B }
type Branded<T, B> = T & Brand<B>;

export type Unit = {};
export type Text = string;
export type Bool = boolean;
export type Party = string;
export type Int64 = string | number;
export type Numeric = string | number;
export type Timestamp = string;
export type DamlDate = string;

export type Optional<a> = null | a;
export type OptionalWithOptional<a> = [] | [Exclude<a, null>];

export type List<a> = a[];

export type TextMap<v> = { [key: string]: v; };

export type GenMap<k, v> = [k, v][];
export namespace GenMap {
    export function use<k, v>(value: GenMap<k, v>): Use<k, v> {
        return {
            get: (k: k) => {
                return value.find(kv => kv[0] === k)?.[1];
            },
            has: (k: k) => {
                return value.find(kv => kv[0] === k) !== undefined
            },
            delete: (k: k) => {
                const ix = value.findIndex(kv => kv[0] === k);
                if (ix >= 0) {
                    value.splice(ix, 1);
                }
                return value;
            },
            set: (k, v) => {
                const ix = value.findIndex(kv => kv[0] === k);
                if (ix >= 0) {
                    value.splice(ix, 1);
                }
                value.push([k, v])
                return value;
            },
            entriesArray: () => {
                return value;
            },
        }
    }

    interface Use<K, V> {
        get(k: K): V | undefined
        has: (k: K) => boolean;
        set(k: K, v: V): GenMap<K, V>;
        delete: (k: K) => GenMap<K, V>;
        entriesArray(): [K, V][];
    }

    export function empty<K, V>(): GenMap<K, V> {
        return [] as GenMap<K, V>;
    }
}

export type ContractId<a> = Branded<string, a>;
export namespace ContractId {
    export function of<a>(value: string): ContractId<a> {
        return value as ContractId<a>
    }
}

//

export interface Template<_TemplateId extends string> {
}

export interface TemplateCompanion<T extends Template<TemplateId>, TemplateId extends string> {
    readonly templateId: TemplateId;
    readonly __dummy?: T // needed to avoid type erasure
}

export interface Choice<_T extends Template<TemplateId>, TemplateId extends string, _ChoiceName extends string> {
}

export interface ChoiceCompanion<_C extends Choice<T, TemplateId, ChoiceName>, _Result, T extends Template<TemplateId>, TemplateId extends string, ChoiceName extends string> {
    readonly templateId: TemplateId;
    readonly choiceName: ChoiceName;
}
"""
        )

        // Indexes are derived only from the rendered definition paths, so the static daml file
        // gets no parent index entry unless a definition also lives under that folder.
        val packageIndexes = mkIndexes(allDefs.keys)

        allDefs ++ statics ++ packageIndexes
    end generate

    /**
     * The partial function maps record, variant and enumeration constructors to modules, and any
     * other descriptor matches no case.
     */
    private def mkDefinitions(using ctx: Context): Seq[(Identifier, Swc4jAstModule)] =
        Descriptor.collect(ctx.schema.payloads) {
            case Record.Ctor(id, typeParams, fields)  => id -> mkRecord(id, typeParams, fields)
            case Variant.Ctor(id, typeParams, cases)  => id -> mkVariant(id, typeParams, cases)
            case Enumeration.Ctor(id, cases)          => id -> mkEnumeration(id, cases)
        }

    /**
     * Builds a module with a single exported interface named after the entity. Type parameters are
     * attached only when params is non-empty, so record Foo with param a and field x gives export
     * interface Foo<a> { x: ... }.
     */
    private def mkRecord(id: Identifier, params: List[String], fields: Seq[(String, Descriptor)])(using
        Context
    ): Swc4jAstModule =
        val base = Swc4jAstTsInterfaceDecl.create(
          Swc4jAstIdent.create(id.entityName),
          Swc4jAstTsInterfaceBody.create(mkRecordBody(fields)),
        )
        val tsParams = Swc4jAstTsTypeParamDecl
            .create(params.map(name => Swc4jAstTsTypeParam.create(Swc4jAstIdent.create(name))))
        Swc4jAstModule.create(
          List(Swc4jAstExportDecl.create(if params.isEmpty then base else base.setTypeParams(tsParams)))
        )

    /**
     * Field order is kept, and each type comes from meta(descriptor).typeReference. Embedded
     * variant payloads reuse this too, to build inline object types.
     */
    private def mkRecordBody(fields: Seq[(String, Descriptor)])(using Context): Seq[Swc4jAstTsPropertySignature] =
        fields.map((name, descriptor) =>
            Swc4jAstTsPropertySignature.create(
              Swc4jAstIdent.create(name),
              Swc4jAstTsTypeAnn.create(meta(descriptor).typeReference),
            )
        )

    /**
     * Emits a union type alias plus a namespace with the same entity name, holding one interface
     * per case. Variant Shape with cases Circle and Square gives a Shape alias over the two case
     * references and a Shape namespace with Circle and Square interfaces.
     */
    private def mkVariant(id: Identifier, params: List[String], cases: List[(String, Descriptor)])(using
        Context
    ): Swc4jAstModule =
        val tpeRefs = cases.map { (name, descriptor) =>
            // Each case reference is built from the variant id with the case name appended as a
            // suffix, so it points at the interface declared in the namespace below.
            val base = Swc4jAstTsTypeRef.create(qNameOf(toFqn(id.withSuffixEntityName(name))))
            val tsParams =
                Swc4jAstTsTypeParamInstantiation
                    .create(params.map(name => Swc4jAstTsTypeRef.create(Swc4jAstIdent.create(name))))
            if params.isEmpty then base else base.setTypeParams(tsParams)
        }
        val tpeBase = Swc4jAstTsTypeAliasDecl
            .create(Swc4jAstIdent.create(id.entityName), Swc4jAstTsUnionType.create(tpeRefs))
        val tsParams = Swc4jAstTsTypeParamDecl
            .create(params.map(name => Swc4jAstTsTypeParam.create(Swc4jAstIdent.create(name))))
        val tpe = if params.isEmpty then tpeBase else tpeBase.setTypeParams(tsParams)

        // Each case interface has a literal tag equal to the case name, which lets consumers
        // narrow the union on tag, and a value holding the payload.
        val decls = cases.map { (name, descriptor) =>
            val base = Swc4jAstTsInterfaceDecl.create(
              Swc4jAstIdent.create(name),
              Swc4jAstTsInterfaceBody.create(List(
                Swc4jAstTsPropertySignature.create(
                  Swc4jAstIdent.create("tag"),
                  Swc4jAstTsTypeAnn.create(Swc4jAstTsLitType.create(Swc4jAstStr.create(name))),
                ),
                Swc4jAstTsPropertySignature.create(
                  Swc4jAstIdent.create("value"),
                  descriptor match {
                      // An embedded record payload becomes an inline object type built from its
                      // fields rather than a reference to a separate named type.
                      case Record.Embedded(_, fields) =>
                          Swc4jAstTsTypeAnn.create(Swc4jAstTsTypeLit.create(mkRecordBody(fields)))
                      case _ => Swc4jAstTsTypeAnn.create(meta(descriptor).typeReference)
                  },
                ),
              )),
            )
            Swc4jAstExportDecl.create(if params.isEmpty then base else base.setTypeParams(tsParams))
        }

        // The alias and the namespace share one name, which TypeScript allows because one is a
        // type and the other a value-space namespace.
        Swc4jAstModule.create(
          List(
            Swc4jAstExportDecl.create(tpe),
            Swc4jAstExportDecl
                .create(Swc4jAstTsModuleDecl.create(Swc4jAstIdent.create(id.entityName), Swc4jAstTsModuleBlock.create(decls))),
          )
        )

    /**
     * An enumeration becomes a union of string literals, so cases Red and Green give export type
     * Color = "Red" | "Green".
     */
    private def mkEnumeration(id: Identifier, cases: List[String])(using Context): Swc4jAstModule =
        Swc4jAstModule.create(
          List(
            Swc4jAstExportDecl.create(
              Swc4jAstTsTypeAliasDecl.create(
                Swc4jAstIdent.create(id.entityName),
                Swc4jAstTsUnionType
                    .create(cases.map(name => Swc4jAstTsLitType.create(Swc4jAstStr.create(name)))),
              )
            )
          )
        )

    /**
     * Mutates the modules held in the definitions map, and generate later renders those same
     * module objects. A template id with no definition makes the map lookup throw.
     */
    private def enhanceWithMetadata(definitions: Map[Identifier, Swc4jAstModule])(using ctx: Context): Unit =
        ctx.schema.entities.foreach { entity =>
            val templateDefinition = definitions(entity.templateId)
            // Assumes the template's module came from mkRecord, whose first body element is an
            // exported interface. The declaration is read before the body is cleared so its
            // interface body can be moved into the new declaration.
            val decl = templateDefinition.getBody.get(0).as(classOf[Swc4jAstExportDecl])
            templateDefinition.getBody.clear()
            // The rebuilt interface keeps the record's fields and extends daml.Template with the
            // template's universal name as a string literal type.
            templateDefinition.getBody.addAll(
              List(
                // append interface with template string type param
                Swc4jAstExportDecl.create(
                  Swc4jAstTsInterfaceDecl.create(
                    Swc4jAstIdent.create(entity.templateId.entityName),
                    List(Swc4jAstTsExprWithTypeArgs.create(
                      Swc4jAstIdent.create("daml.Template"),
                      Swc4jAstTsTypeParamInstantiation
                          .create(List(Swc4jAstTsLitType.create(Swc4jAstStr.create(entity.templateId.universalName)))),
                    )),
                    decl.getDecl.as(classOf[Swc4jAstTsInterfaceDecl]).getBody,
                  )
                )
              )
            )
            // append namespace for choices
            templateDefinition.getBody.add(
              Swc4jAstExportDecl.create(
                Swc4jAstTsModuleDecl.create(
                  Swc4jAstIdent.create(entity.templateId.entityName),
                  Swc4jAstTsModuleBlock.create(entity.choices.map { choice =>
                      // The choice argument must be a Constructor, or the cast throws. Its own
                      // definition is used when present. The getOrElse default is evaluated only
                      // on a miss, and then looks for a definition named after the choice in the
                      // template's module, which throws if that is absent too.
                      val choiceDecl = definitions
                          .getOrElse(
                            choice.argument.asInstanceOf[Constructor].id,
                            definitions(entity.templateId.withEntityName(choice.name)),
                          ).getBody.get(0).as(classOf[Swc4jAstExportDecl]).getDecl.as(classOf[Swc4jAstTsInterfaceDecl])
                      // Each choice interface carries the argument's fields and extends
                      // daml.Choice, parameterised by the payload type, the template id literal
                      // and the choice name literal.
                      Swc4jAstExportDecl.create(
                        Swc4jAstTsInterfaceDecl.create(
                          Swc4jAstIdent.create(choice.name),
                          List(Swc4jAstTsExprWithTypeArgs.create(
                            Swc4jAstIdent.create("daml.Choice"),
                            Swc4jAstTsTypeParamInstantiation.create(List(
                              meta(entity.payload).typeReference,
                              Swc4jAstTsLitType.create(Swc4jAstStr.create(entity.templateId.universalName)),
                              Swc4jAstTsLitType.create(Swc4jAstStr.create(choice.name)),
                            )),
                          )),
                          choiceDecl.getBody,
                        )
                      )
                  }),
                )
              )
            )
            // Exports a companion constant named after the template. Its type intersects
            // TemplateCompanion with an object type holding one ChoiceCompanion property per
            // choice. Its value carries the template id plus a templateId and choiceName pair for
            // each choice.
            templateDefinition.getBody.add(
              Swc4jAstExportDecl.create(
                Swc4jAstVarDecl.create(
                  Swc4jAstVarDeclKind.Const,
                  false,
                  List(Swc4jAstVarDeclarator.create(
                    Swc4jAstBindingIdent.create(
                      Swc4jAstIdent.create(entity.templateId.entityName),
                      Swc4jAstTsTypeAnn.create(
                        Swc4jAstTsIntersectionType.create(
                          Seq(
                            Swc4jAstTsTypeRef.create(
                              qNameOf("daml.TemplateCompanion"),
                              Swc4jAstTsTypeParamInstantiation
                                  .create(Seq(
                                    Swc4jAstTsTypeRef.create(Swc4jAstIdent.create(entity.templateId.entityName)),
                                    Swc4jAstTsLitType.create(Swc4jAstStr.create(entity.templateId.universalName)),
                                  )),
                            ),
                            Swc4jAstTsTypeLit.create(entity.choices.map { choice =>
                                // For the Archive choice, the argument type refers to the template
                                // id with the Archive suffix instead of the argument descriptor's
                                // own type reference. Every other choice uses
                                // meta(choice.argument).
                                Swc4jAstTsPropertySignature.create(
                                  true,
                                  Swc4jAstIdent.create(choice.name),
                                  Swc4jAstTsTypeAnn.create(Swc4jAstTsTypeRef.create(
                                    qNameOf("daml.ChoiceCompanion"),
                                    Swc4jAstTsTypeParamInstantiation.create(List(
                                      if choice.name == ChoiceName.Archive
                                      then Swc4jAstTsTypeRef
                                          .create(qNameOf(toFqn(entity.templateId.withSuffixEntityName(ChoiceName.Archive))))
                                      else meta(choice.argument).typeReference,
                                      meta(choice.result).typeReference,
                                      meta(entity.payload).typeReference,
                                      Swc4jAstTsLitType.create(Swc4jAstStr.create(entity.templateId.universalName)),
                                      Swc4jAstTsLitType.create(Swc4jAstStr.create(choice.name)),
                                    )),
                                  )),
                                )
                            }),
                          )
                        )
                      ),
                    ),
                    Swc4jAstObjectLit.create(
                      List(Swc4jAstKeyValueProp.create(
                        Swc4jAstIdentName.create("templateId"),
                        Swc4jAstStr.create(entity.templateId.universalName),
                      )) ++ entity
                          .choices
                          .map { choice =>
                              // The runtime object for each choice holds only the two string
                              // fields, while its argument, result and payload types exist only in
                              // the declared type.
                              Swc4jAstKeyValueProp.create(
                                Swc4jAstIdentName.create(choice.name),
                                Swc4jAstObjectLit.create(
                                  List(
                                    Swc4jAstKeyValueProp.create(
                                      Swc4jAstIdentName.create("templateId"),
                                      Swc4jAstStr.create(entity.templateId.universalName),
                                    ),
                                    Swc4jAstKeyValueProp
                                        .create(Swc4jAstIdentName.create("choiceName"), Swc4jAstStr.create(choice.name)),
                                  )
                                ),
                              )
                          }
                    ),
                  )),
                )
              )
            )
        }

    end enhanceWithMetadata

    /**
     * Expands every path into its prefixes and drops the empty root prefix that scanLeft emits. It
     * groups the distinct prefixes by parent and writes one index file per parent. For a/b/X.EXT,
     * the root index imports and re-exports a as a namespace, a's index does the same for b, and
     * a/b's index has export * from './X'.
     */
    private def mkIndexes(paths: Iterable[RelPath]) =
        paths.toSeq.flatMap(path => path.segments.scanLeft(os.rel)(_ / _)).filterNot(_ == os.rel).distinct.groupBy(_ / up).map(
          (path, children) =>
              val content = children.flatMap { child =>
                  // The extension is stripped from the last segment, so an unchanged name means
                  // the child is a directory rather than a file.
                  val name = child.last.replace(s".$EXT", "")
                  if child.last != name
                  then List(s"export * from './$name';")
                  else
                      // Directories are exposed as namespaces, with hyphens turned into
                      // underscores so the binding is a valid identifier while the import path
                      // keeps the original folder name.
                      List(
                        s"import * as ${name.replace('-', '_')} from './$name';",
                        s"export { ${name.replace('-', '_')} };",
                      )
              }
              path / s"index.$EXT" -> content.mkString("\n")
        )
    end mkIndexes
end TypescriptCodegen
