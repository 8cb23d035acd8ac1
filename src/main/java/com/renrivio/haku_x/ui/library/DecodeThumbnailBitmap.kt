package com.renrivio.haku_x.ui.library

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

fun decodeThumbnailBitmap(file: File): ImageBitmap? {
  // Directories and missing files yield null instead of a decode attempt.
  if (!file.isFile()) return null
  // Decode at a quarter of the size, enough for a thumbnail
  val options = BitmapFactory.Options().apply { inSampleSize = 4 }
  val path = file.path
  val decoded = BitmapFactory.decodeFile(path, options)
  // Null when the file cannot be decoded as an image.
  return decoded?.asImageBitmap()
}
