/*
 * Scaling with filter true smooths the image, and the extra ARGB_8888 copy allocates a second
 * bitmap of the new size.
 */
package jp.co.jaldevik.japanguide.tw.utility

import android.graphics.Bitmap

object BitmapUtils {

    /** A mutable copy scaled to width x height, so that callers can draw on it. */
    fun resize(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        return Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true)
    }
}
