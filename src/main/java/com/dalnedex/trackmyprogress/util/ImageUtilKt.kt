/*
 * Turns the result Intent of a camera capture or image picker into local paths of downscaled,
 * upright JPEG copies. prepareToSendImages drives the chain: getSelectedPhotoListFromIntent
 * collects image URIs, and getPathForContentUri resolves each one to a file path. Files that no
 * longer exist are dropped with a toast. Each remaining file is decoded by getProcessedBitmap and
 * rewritten into the app cache by saveBitmapToTemporaryFolder. Decoding first reads only the
 * bounds, so large photos are subsampled before any pixels are allocated.
 */
package com.dalnedex.trackmyprogress.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.dalnedex.trackmyprogress.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.util.regex.Pattern
import org.jetbrains.anko.runOnUiThread

object ImageUtilKt {

    /**
     * Pattern.matches tests the whole extension against this group and is case-sensitive, so
     * "jpeg" passes but "JPG" or "webp" do not.
     */
    private val IMAGE_PATTERN = "(jpg|png|jpeg|bmp)"
    private val IMAGE_MAX_PX = 2048 // max number of pixels in any direction (width or height)
    /**
     * JPEG quality, on the 0–100 scale of Bitmap.compress, used for the cached copies.
     */
    private val IMAGE_QUALITY = 50

    /**
     * All decoding and file writing happen on the calling thread. The listener is invoked once,
     * with cache paths in the same order as the surviving source files.
     */
    fun prepareToSendImages(context: Context, data: Intent?, desiredPath: String,
                            imagesReadyListener: (List<String>) -> Unit) {
        val selectedImages = getSelectedPhotoListFromIntent(context, data, desiredPath)

        // URIs whose path cannot be resolved are dropped here silently, so they count neither as
        // found nor as missing.
        val paths: ArrayList<String> = ArrayList()
        selectedImages.forEach {
            val path = getPathForContentUri(context, it)
            if (path != null) {
                paths.add(path)
            }
        }

        val foundPaths: ArrayList<String> = ArrayList()
        paths.forEach {
            if (File(it).exists()) {
                foundPaths.add(it)
            }
        }
        if (foundPaths.size < paths.size) {
            // Toast must be shown on the main thread, so it is posted there. The plural quantity
            // is the number of resolved paths, not the number missing.
            context.runOnUiThread {
                Toast.makeText(context,
                        context.resources.getQuantityText(R.plurals.image_not_found_text, paths.size),
                        Toast.LENGTH_LONG).show()
            }
        }

        imagesReadyListener.invoke(foundPaths.map {
            val bitmap = getProcessedBitmap(it)
            saveBitmapToTemporaryFolder(context, bitmap, it)
        })
    }

    /**
     * The copy is named after the source file inside cacheDir, so two sources with the same file
     * name overwrite each other. If the stream cannot be opened, the error is only printed and the
     * path is still returned. The bitmap is recycled either way, so callers must not touch it
     * afterwards.
     */
    private fun saveBitmapToTemporaryFolder(context: Context, bitmap: Bitmap, bitmapPath: String): String {
        val origFile = File(bitmapPath)
        var out: FileOutputStream
        val destFile = File(context.cacheDir, origFile.name)

        try {
            out = FileOutputStream(destFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, out)
            out.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        bitmap.recycle()

        return destFile.absolutePath
    }

    private fun getProcessedBitmap(imagePath: String): Bitmap {
        val options = BitmapFactory.Options()

        // A bounds-only decode fills outWidth and outHeight without allocating pixels, which
        // calculateInSampleSize needs.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)

        options.inSampleSize = calculateInSampleSize(options)

        val imageRotation = getImageRotation(imagePath)

        options.inJustDecodeBounds = false

        // A rotated image is decoded and then copied through a rotation matrix. The unrotated
        // original is recycled after the copy, so only one bitmap is returned.
        if (imageRotation == 0) {
            val fis = FileInputStream(File(imagePath))
            return fis.use { decodeBitmapFile(it, options)!! }
        } else {
            val fis = FileInputStream(File(imagePath))
            val bm = fis.use { decodeBitmapFile(it, options)!! }

            val matrix = Matrix()
            matrix.postRotate(imageRotation.toFloat())

            val newBitmap = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
            bm.recycle()

            return newBitmap
        }
    }

    /**
     * On a null result or an OutOfMemoryError, this retries with inSampleSize doubled. It mutates
     * the caller's options along the way. Starting from 1, it tries 1, 2, 4 … 64; reaching 128
     * exceeds 100 and throws, so a null bitmap is never returned.
     */
    private fun decodeBitmapFile(inputStream: FileInputStream, options: BitmapFactory.Options): Bitmap? {
        if (options.inSampleSize > 100) {
            throw RuntimeException("Max inSampleSize")
        }

        var bitmap: Bitmap? = null
        try {
            // Every try, retries included, reads the file from its start.
            inputStream.channel.position(0)
            bitmap = BitmapFactory.decodeStream(inputStream, null, options)
            if (bitmap == null) {
                options.inSampleSize = options.inSampleSize * 2
                bitmap = decodeBitmapFile(inputStream, options)
            }
        } catch (e: OutOfMemoryError) {
            options.inSampleSize = options.inSampleSize * 2
            bitmap = decodeBitmapFile(inputStream, options)
        }
        return bitmap
    }

    /**
     * Finds the smallest power of two that brings both sides to IMAGE_MAX_PX or less, using
     * integer division. For a 5000×3000 image: 2 gives 2500, still too wide, and 4 gives 1250×750,
     * so the result is 4. If the bounds pass failed, both sizes are -1 and the result stays 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > IMAGE_MAX_PX || width > IMAGE_MAX_PX) {
            while (true) {
                if (height / inSampleSize <= IMAGE_MAX_PX && width / inSampleSize <= IMAGE_MAX_PX) {
                    break
                }

                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Undefined, normal and mirrored or
     * transposed orientations all give 0, so mirroring is never undone.
     */
    private fun getImageRotation(imagePath: String): Int {
        val exifInterface = FileInputStream(File(imagePath)).use { ExifInterface(it) }

        var rotation = 0
        val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
        }

        return rotation
    }

    /**
     * A null Intent, or one with no action or ACTION_IMAGE_CAPTURE and neither data nor clipData,
     * is treated as a camera result. The camera is expected to have written to imagePath inside
     * the external cache dir. With no external cache dir, the list comes back empty.
     */
    private fun getSelectedPhotoListFromIntent(context: Context, data: Intent?, imagePath: String): List<Uri> {
        val imagesList: MutableList<Uri> = ArrayList()

        val fromCamera: Boolean
        if (data != null) {
            val action = data.action
            fromCamera = (action == null || action == MediaStore.ACTION_IMAGE_CAPTURE)
                    && (data.data == null && data.clipData == null)
        } else {
            fromCamera = true
        }

        if (fromCamera) {
            var imageUri: Uri? = null
            val externalCacheDir = context.externalCacheDir
            if (externalCacheDir != null) {
                val file = File(externalCacheDir.path, imagePath)
                imageUri = Uri.fromFile(file)
            }

            if (imageUri != null && isImageFile(context, imageUri)) {
                imagesList.add(imageUri)
            }

        } else {
            if (data == null) {
                throw NullPointerException()
            }

            // A multi-selection arrives as clipData and takes priority over the single data URI.
            // Items without a URI or that fail the image check are skipped.
            if (data.clipData != null) {

                val clipData = data.clipData!!
                for (i in 0 until clipData.itemCount) {
                    val item = clipData.getItemAt(i)
                    val uri = item.uri
                    if (uri != null && isImageFile(context, uri)) {
                        imagesList.add(uri)
                    }
                }
            } else {
                if (data.data != null) {
                    val uri = data.data

                    if (isImageFile(context, uri)) {
                        imagesList.add(data.data)
                    }
                }
            }
        }

        return imagesList
    }

    /**
     * The MIME type reported by the content resolver is tried first. Only when it maps to no
     * extension is the extension taken from the URI string itself.
     */
    private fun isImageFile(context: Context, fileUri: Uri): Boolean {
        var extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(context.contentResolver.getType(fileUri))
        if (extension == null) {
            extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString())
        }
        return Pattern.matches(IMAGE_PATTERN, extension)
    }

    private fun getPathForContentUri(context: Context, uri: Uri): String? {
        val uriStr = uri.toString()
        var path: String? = null

        if (uriStr.contains("file://")) {
            path = uriStr.replace("file://", "")
        } else {
            path = getUrlForContent(context, uri)
        }

        if (path == null) {
            val newUri = getImageUrlWithAuthority(context, uri)
            return getUrlForContent(context, newUri)
        }

        return path
    }

    /**
     * Returns the DATA column of the first row. Yields null for a null URI, no cursor, an empty
     * cursor, or a missing column, whose exception is caught. The cursor is closed on every path.
     */
    private fun getUrlForContent(context: Context, uri: Uri?): String? {
        var result: String? = null

        if (uri == null) {
            return result
        }

        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.contentResolver.query(uri, proj, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst()

            try {
                val columnIndex = cursor.getColumnIndexOrThrow(proj[0])
                result = cursor.getString(columnIndex)
                cursor.close()
            } catch (e: Exception) {
                cursor.close()
            }
        } else {
            cursor?.close()
        }
        return result
    }

    /**
     * Only URIs with an authority are handled; the whole stream is decoded at full size. A
     * FileNotFoundException leads to null.
     */
    private fun getImageUrlWithAuthority(context: Context, uri: Uri): Uri? {
        var inputStream: InputStream?
        if (uri.authority != null) {
            try {
                inputStream = context.contentResolver.openInputStream(uri)
                val bmp = inputStream.use { BitmapFactory.decodeStream(it) }
                return writeToTempImageAndGetPath(context, bmp)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }
        return null
    }

    /**
     * insertImage adds the bitmap to the device's media store under the title "Title" and returns
     * its content URI as a string, which is parsed back into a Uri.
     */
    private fun writeToTempImageAndGetPath(context: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media
                .insertImage(context.contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }
}
