/*
 * Robolectric test of FileUtils.judgeFileValid in a temp directory: a two-byte file is valid. A
 * zero-length file, a path that does not exist, null and an empty string each give false.
 */
package top.brinonor.imagescanner.core.utils

import java.io.File
import java.nio.file.Files
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
  @Test
  fun judgeFileValid() {
    val dir = Files.createTempDirectory("scan").toFile()
    val image = File(dir, "a.jpg").apply { writeBytes(byteArrayOf(1, 2)) }
    val empty = File(dir, "b.jpg").apply { createNewFile() }
    assertTrue(FileUtils.judgeFileValid(image.path))
    assertFalse(FileUtils.judgeFileValid(empty.path))
    assertFalse(FileUtils.judgeFileValid(File(dir, "c.jpg").path))
    assertFalse(FileUtils.judgeFileValid(null))
    assertFalse(FileUtils.judgeFileValid(""))
  }
}
