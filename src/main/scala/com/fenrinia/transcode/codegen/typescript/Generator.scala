/*
 * Command-line entry point that parses arguments with mainargs and either runs the shared code
 * generator with the TypeScript backend or prints the implementation version.
 */
package com.fenrinia.transcode.codegen.typescript

import com.fenrinia.transcode.codegen

object Generator {
  import mainargs.{Flag, arg, main, ParserForMethods, TokensReader}

  implicit object PathRead extends TokensReader.Simple[os.Path] {
    def shortName                            = "path"
    /**
     * Only the first token is read, and relative paths resolve against the working directory.
     */
    def read(strs: Seq[String]): Either[String, os.Path] = Right(os.Path(strs.head, os.pwd))
  }

  @main(doc = "Generate Typescript representation of Daml models given precompiled dar files as input.")
  def generate(
      @arg(doc = "Dar file with Daml models. For multiple dar files repeat this argument.") dar: Seq[os.Path],
      @arg(doc = "Output directory") output: os.Path,
      @arg(doc = "Cleanup output directory before generating the code") cleanup: Flag = Flag(false)
  ): Unit = {
    // Deletes the whole output directory before generation starts.
    if (cleanup.value) os.remove.all(output)

    codegen.Generator.generate(TypescriptCodegen, dar, output)
  }

  @main(doc = "Display current version")
  def version(): Unit = {
    println(codegen.ImplementationVersion)
  }

  def main(args: Array[String]): Unit = {
    ParserForMethods(this).runOrExit(args.toIndexedSeq)
  }
}
