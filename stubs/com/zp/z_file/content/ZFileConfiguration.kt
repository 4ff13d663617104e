// Stand-in for ZFileManager (com.zp.z_file), which no registry here serves. It keeps only what this
// app calls; it is not the library: files are picked with the system document picker.
package com.zp.z_file.content

/** Options of the file picker: which MIME types may be picked and how many files at most. */
class ZFileConfiguration {
    var mimeTypes: Array<String> = arrayOf("*/*")
    var maxLength: Int = 9
}
