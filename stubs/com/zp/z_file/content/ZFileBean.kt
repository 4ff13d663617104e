// Stand-in for ZFileManager (com.zp.z_file), which no registry here serves. It keeps only what this
// app calls; it is not the library: files are picked with the system document picker.
package com.zp.z_file.content

/** One picked file: its display name, its content address and its size in bytes (-1 if unknown). */
data class ZFileBean(
    var fileName: String = "",
    var isFile: Boolean = true,
    var filePath: String = "",
    var originaSize: Long = -1L,
)
