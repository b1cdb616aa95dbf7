/*
 * Holds templates with their payload and choices, plus a flat list of all payload values, generic
 * in value type.
 */
package com.fenrinia.transcode.schema

final case class Dictionary[A](entities: Seq[Template[A]], payloads: Seq[A])

final case class Template[A](templateId: Identifier, payload: A, choices: Seq[Choice[A]])

final case class Choice[A](name: String, argument: A, result: A)

object ChoiceName {
  val Archive = "Archive"
}
