// Example that does sbt's part and no more: sets the plugin's source and target, applies its
// projectSettings and runs damlTypescriptGenerate. Usage: ExampleBuild <target dir> <dar>...
package sbt

import com.fenrinia.transcode.codegen.typescript.sbt.TypescriptCodegenPlugin
import com.fenrinia.transcode.codegen.typescript.sbt.TypescriptCodegenPlugin.autoImport.*

object ExampleBuild {
  def main(args: Array[String]): Unit = {
    val settings = Seq(
      damlTypescriptSource := args.toSeq.tail.map(new java.io.File(_)),
      damlTypescriptTarget := new java.io.File(args.head),
    ) ++ TypescriptCodegenPlugin.projectSettings
    println(Def.run(settings, damlTypescriptGenerate))
  }
}
