/*
 * Runs the plugin's damlTypescriptGenerate task through the stub Def.run with one dar and a target
 * set. It checks that the task returns the target and writes TypeScript into it, and that a
 * missing dar surfaces as a RuntimeException naming the file.
 */
package com.fenrinia.transcode.codegen.typescript.sbt

import com.fenrinia.transcode.codegen.typescript.sbt.TypescriptCodegenPlugin.autoImport.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import sbt.*

class TypescriptCodegenPluginTest {
  private def run(dar: java.io.File, target: java.io.File) =
    // The two assignments come before the plugin's own settings, and Def.run applies all of them
    // in order.
    Def.run(Seq(damlTypescriptSource := Seq(dar), damlTypescriptTarget := target) ++ TypescriptCodegenPlugin.projectSettings, damlTypescriptGenerate)

  @Test def generatesIntoTheTarget(): Unit = {
    val target = os.temp.dir() / "ts"
    assertEquals(target.toIO, run((os.pwd / "src" / "test" / "resources" / "demo_2_1.dar").toIO, target.toIO))
    assertTrue(os.read(target / "demo-pkg" / "Demo" / "Main" / "Asset.ts").contains("export const Asset"))
  }

  @Test def failsWithoutExitingOnAMissingDar(): Unit = {
    val error = assertThrows(classOf[RuntimeException], () => run(new java.io.File("missing.dar"), os.temp.dir().toIO))
    assertTrue(error.getMessage.contains("missing.dar"), error.getMessage)
  }
}
