package com.fenrinia.transcode.codegen

import com.fenrinia.transcode.schema.{Descriptor, Dictionary}

trait Codegen {
  /** The files to write, by path relative to the output directory. */
  def generate(schema: Dictionary[Descriptor]): Map[os.RelPath, String]
}
