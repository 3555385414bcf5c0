/*
 * Reports whether a path names an existing, readable, non-empty file; a null or empty path gives
 * false.
 */
package top.brinonor.imagescanner.core.utils

import android.text.TextUtils

import java.io.File

object FileUtils {
    fun judgeFileValid(path: String?): Boolean {
        if (!TextUtils.isEmpty(path)) {
            val file = File(path)
            val exists = file.exists()
            if (!exists) {
                return false
            }
            // A readable file of zero length still counts as invalid.
            if (file.canRead() && file.length() > 0) {
                // 文件存在并且可以读
                return true
            }
        }
        return false
    }
}
