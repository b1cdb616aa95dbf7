/*
 * Holds the schema for TypeScript generation and maps each template choice's fully qualified name
 * onto one nested under its template's name, falling back to the unchanged id.
 */
package com.fenrinia.transcode.codegen.typescript

import com.fenrinia.transcode.schema.Descriptor._
import com.fenrinia.transcode.schema._

class Context(val schema: Dictionary[Descriptor]) {
  // Choice fqns are remapped to live under their template's fqn
  private val fqnOverrides: Map[String, String] = schema
    .entities
    .flatMap(template =>
      template.choices.map(choice => {
        val originalFqn = toFqn(template.templateId.withEntityName(choice.name))
        // A choice named Foo ends up as the template's fqn plus ".Foo".
        val newFqn = toFqn(template.templateId) + "." + choice.name
        (originalFqn, newFqn)
      })
    )
    .toMap

  def hasFqnOverride(id: String): Boolean = fqnOverrides.contains(id)
  def effectiveFqn(id: String): String = fqnOverrides.getOrElse(id, id)

  val allIds = schema.payloads.collect { case Constructor(identifier, _, _) =>
    identifier
  }
}
