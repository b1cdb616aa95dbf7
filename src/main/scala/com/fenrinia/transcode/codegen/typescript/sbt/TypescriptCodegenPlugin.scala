/*
 * An sbt AutoPlugin whose damlTypescriptGenerate task builds a command line from the configured
 * dar files and output directory. It runs Adapter.main with that command line and returns the
 * output directory.
 */
package com.fenrinia.transcode.codegen.typescript.sbt

import sbt._
import sbt.nio.Keys._

object TypescriptCodegenPlugin extends AutoPlugin {
  object autoImport {
    val damlTypescriptSource   = settingKey[Seq[java.io.File]]("source dar")
    val damlTypescriptTarget   = settingKey[java.io.File]("output dir")
    val damlTypescriptGenerate = taskKey[java.io.File]("Generates typescript")
  }

  import autoImport._

  /**
   * The dar files are declared as task inputs and everything under the target as outputs, so sbt
   * can track both.
   */
  override lazy val projectSettings: Seq[Def.Setting[_]] = Seq(
    damlTypescriptGenerate := generateTask.value,
    damlTypescriptGenerate / fileInputs ++= damlTypescriptSource.value.map(_.toGlob),
    damlTypescriptGenerate / fileOutputs += damlTypescriptTarget.value.toGlob / "**"
  )

  private def generateTask: Def.Initialize[Task[java.io.File]] =
    Def
      .task {
        // For sources x.dar and y.dar this gives generate --dar /abs/x.dar --dar /abs/y.dar
        // --output /abs/out --cleanup.
        val args = Seq("generate") ++
          damlTypescriptSource.value.flatMap(f => Seq("--dar", f.getCanonicalPath)) ++
          Seq("--output", damlTypescriptTarget.value.getCanonicalPath, "--cleanup")
        Adapter.main(args.toArray)
        damlTypescriptTarget.value
      }
}
