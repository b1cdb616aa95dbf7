/*
 * Names a type by package id, package name, module and entity; universalName uses the name, not
 * the id: #demo-pkg:Demo.Main:Asset.
 */
package com.fenrinia.transcode.schema

final case class Identifier(packageId: String, packageName: String, moduleName: String, entityName: String) {
  /** The template id string written into the TypeScript. */
  def universalName: String = s"#$packageName:$moduleName:$entityName"

  def withEntityName(name: String): Identifier = copy(entityName = name)

  def withSuffixEntityName(suffix: String): Identifier = copy(entityName = s"$entityName.$suffix")
}
