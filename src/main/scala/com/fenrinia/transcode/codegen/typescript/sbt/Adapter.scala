package com.fenrinia.transcode.codegen.typescript.sbt

import com.fenrinia.transcode.codegen.typescript.Generator
import com.fenrinia.transcode.codegen.typescript.Generator.PathRead

object Adapter {
  /** Runs Generator's commands in this JVM; a failure throws instead of exiting the JVM. */
  def main(args: Array[String]): Unit =
    mainargs.ParserForMethods(Generator).runEither(args.toIndexedSeq).left.foreach(error => throw new RuntimeException(error))
}
