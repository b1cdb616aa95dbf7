/*
 * Checks that Utils.inlineContents returns the text of inlined.txt, trailing newline included.
 */
package com.fenrinia.transcode.codegen.typescript

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UtilsTest {
  @Test def inlinesAFileBesideTheCaller(): Unit =
    assertEquals("inlined at compile time\n", Utils.inlineContents("inlined.txt"))
}
