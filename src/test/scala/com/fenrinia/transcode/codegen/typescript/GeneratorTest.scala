/*
 * Checks the TypeScript generator end to end by running its generate command on dars from test
 * resources into a temporary folder and asserting on the trimmed lines of the files it writes.
 * With JUnit's default per-method instances, the lazy out is generated afresh in each test that
 * reads it, so cleanupClearsTheOutputFirst rewriting it affects no other test.
 */
package com.fenrinia.transcode.codegen.typescript

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class GeneratorTest {
  /**
   * Resolved against the working directory, so the tests must run from the project root.
   */
  private def dar(name: String) = (os.pwd / "src" / "test" / "resources" / name).toString

  private def generate(dars: String*): os.Path = {
    val out = os.temp.dir()
    // Each dar gets its own --dar flag, so the option repeats once per file.
    Generator.main((Array("generate", "--output", out.toString) ++ dars.flatMap(d => Seq("--dar", dar(d)))))
    out
  }

  /**
   * acme-meta.dar is included because demo_2_2.dar refers to acme_meta types; without it
   * generation fails, as failsOnAPackageTheDarsDoNotHold shows.
   */
  private lazy val out = generate("demo_2_2.dar", "acme-meta.dar")

  private def lines(path: os.RelPath) = os.read.lines(out / path).map(_.trim)

  @Test def generatesTemplatesWithChoicesAndCompanion(): Unit = {
    val main = os.rel / "demo-pkg" / "Demo" / "Main"
    // Sorted because os.list order depends on the file system.
    assertEquals(Seq("Asset.ts", "Color.ts", "Pair.ts", "Shape.ts", "index.ts"), os.list(out / main).map(_.last).sorted)
    assertTrue(os.exists(out / "daml" / "index.ts"))
    val asset = lines(main / "Asset.ts")
    assertTrue(asset.contains("""export interface Asset extends daml.Template<"#demo-pkg:Demo.Main:Asset"> {"""))
    assertTrue(asset.contains("pair: demo_pkg.Demo.Main.Pair<daml.Party, daml.Numeric>;"))
    // The choice argument record Transfer lives in the template's namespace, not in a file of its own.
    assertTrue(asset.contains("""export interface Transfer extends daml.Choice<demo_pkg.Demo.Main.Asset, "#demo-pkg:Demo.Main:Asset", "Transfer"> {"""))
    assertTrue(asset.contains("""readonly Transfer: daml.ChoiceCompanion<demo_pkg.Demo.Main.Asset.Transfer, daml.ContractId<demo_pkg.Demo.Main.Asset>, demo_pkg.Demo.Main.Asset, "#demo-pkg:Demo.Main:Asset", "Transfer">;"""))
    assertTrue(asset.contains("""readonly Archive: daml.ChoiceCompanion<demo_pkg.Demo.Main.Asset.Archive, daml.Unit, demo_pkg.Demo.Main.Asset, "#demo-pkg:Demo.Main:Asset", "Archive">;"""))
    assertTrue(asset.contains("""export const Asset: daml.TemplateCompanion<Asset, "#demo-pkg:Demo.Main:Asset"> & {"""))
  }

  @Test def dashedPackageNamesBecomeUnderscoredNamespaces(): Unit = {
    val asset = lines(os.rel / "demo-pkg" / "Demo" / "Main" / "Asset.ts")
    assertTrue(asset.contains("""import * as acme_meta from "../../../acme-meta";"""))
    assertTrue(asset.contains("meta: acme_meta.Acme.Api.Meta.MetadataV1.Metadata;"))
    // The first two lines of the root index.ts import acme-meta under its underscored name and
    // re-export it.
    assertEquals(Seq("import * as acme_meta from './acme-meta';", "export { acme_meta };"), lines(os.rel / "index.ts").take(2))
  }

  @Test def embedsRecordSyntaxVariantCases(): Unit = {
    val shape = lines(os.rel / "demo-pkg" / "Demo" / "Main" / "Shape.ts")
    assertTrue(shape.contains("export type Shape = demo_pkg.Demo.Main.Shape.Circle | demo_pkg.Demo.Main.Shape.Rect;"))
    // dropWhile finds the Rect tag line; the next four lines must be its inlined w and h fields
    // rather than a reference to a separate type.
    assertEquals(Seq("value: {", "w: daml.Int64;", "h: daml.Int64;", "};"), shape.dropWhile(_ != "tag: \"Rect\";").slice(1, 5))
  }

  @Test def readsInterfacesAndMaps(): Unit = {
    val metadata = lines(os.rel / "acme-meta" / "Acme" / "Api" / "Meta" / "MetadataV1" / "Metadata.ts")
    assertTrue(metadata.contains("labels: daml.GenMap<daml.Text, daml.Int64>;"))
    assertTrue(metadata.contains("holding: daml.ContractId<acme_meta.Acme.Api.Meta.MetadataV1.Holding>;"))
    assertTrue(os.exists(out / "acme-meta" / "Acme" / "Api" / "Meta" / "MetadataV1" / "Holding.ts"))
  }

  @Test def onlyInnerOptionalsAreOptionalWithOptional(): Unit = {
    val metadata = lines(os.rel / "acme-meta" / "Acme" / "Api" / "Meta" / "MetadataV1" / "Metadata.ts")
    // Only the outermost Optional stays daml.Optional; each one nested inside becomes
    // OptionalWithOptional.
    assertTrue(metadata.contains("note: daml.Optional<daml.OptionalWithOptional<daml.Int64>>;"))
    assertTrue(metadata.contains("deep: daml.Optional<daml.OptionalWithOptional<daml.OptionalWithOptional<daml.Int64>>>;"))
  }

  @Test def readsLf21AndLf22Alike(): Unit = {
    val path = os.rel / "demo-pkg" / "Demo" / "Main"
    val lf21 = generate("demo_2_1.dar")
    for (file <- Seq("Asset.ts", "Shape.ts", "Pair.ts", "Color.ts"))
      // Lines mentioning acme_meta are dropped from the two-dar output; every other line of each
      // file must match the output from demo_2_1.dar alone.
      assertEquals(lines(path / file).filterNot(_.contains("acme_meta")), os.read.lines(lf21 / path / file).map(_.trim))
  }

  @Test def cleanupClearsTheOutputFirst(): Unit = {
    val stale = out / "stale.ts"
    os.write(stale, "")
    // --cleanup must empty the output folder before writing, since stale.ts is not among the
    // generated files.
    Generator.main(Array("generate", "--dar", dar("demo_2_1.dar"), "--output", out.toString, "--cleanup"))
    assertFalse(os.exists(stale))
  }

  @Test def failsOnAPackageTheDarsDoNotHold(): Unit = {
    val error = assertThrows(classOf[IllegalArgumentException], () =>
      com.fenrinia.transcode.codegen.Generator.generate(TypescriptCodegen, Seq(os.Path(dar("demo_2_2.dar"))), os.temp.dir())
    )
    assertTrue(error.getMessage.contains("of Acme.Api.Meta.MetadataV1:Metadata) is not in the given dars"), error.getMessage)
  }

  @Test def printsTheVersion(): Unit = {
    val printed = new java.io.ByteArrayOutputStream()
    Console.withOut(printed)(Generator.main(Array("version")))
    // Console.withOut captures what the version command prints; the regex accepts a three-part
    // dotted version with any suffix.
    assertTrue(printed.toString.trim.matches("""\d+\.\d+\.\d+.*"""), printed.toString)
  }
}
