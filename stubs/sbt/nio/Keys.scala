// Stand-in for sbt's sbt.nio.Keys (sbt isn't served here): the two keys TypescriptCodegenPlugin sets.
package sbt.nio

import sbt.{Glob, SettingKey, settingKey}

object Keys {
  val fileInputs: SettingKey[Seq[Glob]]  = settingKey[Seq[Glob]]("input files of a task")
  val fileOutputs: SettingKey[Seq[Glob]] = settingKey[Seq[Glob]]("output files of a task")
}
