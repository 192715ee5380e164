/*
 * STAND-IN for the board-image service: a server (a callable cloud function) that turns a photo of
 * a communication board into a board. That service is not part of this build. This plain stand-in
 * runs in the app instead: it reads the image; one it cannot decode fails as the server fails for
 * a photo that is not a board (code "failed-precondition", detail "not_aac_board"); any other gets
 * a board with the asked name and a grid of numbered buttons, in the asked locale's language, sized
 * from the image's proportions. It recognises nothing in the photo, and the share-sample choice is
 * accepted unused.
 */
package app.selralia.speakingbuttons.imageimport

import android.graphics.BitmapFactory
import app.selralia.speakingbuttons.db.ButtonData
import java.util.Locale
import unnamed.ImportException
import unnamed.LayoutModel
import kotlin.math.roundToInt

object BoardImageService {
    /** Converts [image] (the photo's bytes) into a new board (id 0: the repository gives it one). */
    @JvmStatic
    fun convert(image: ByteArray, name: String, locale: String, shareSample: Boolean): LayoutModel {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(image, 0, image.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw ImportException("failed-precondition", "not_aac_board")
        }
        // Three buttons along the shorter side; along the longer side as many as its proportion gives, up to 6.
        val ratio = bounds.outWidth.toDouble() / bounds.outHeight
        val cols = if (ratio > 1) (3 * ratio).roundToInt().coerceAtMost(6) else 3
        val rows = if (ratio < 1) (3 / ratio).roundToInt().coerceAtMost(6) else 3
        val buttons = (1..rows * cols).map { ButtonData(it, null, it.toString(), Locale.forLanguageTag(locale).language, null) }
        return LayoutModel(0L, name, null, true, rows, cols, buttons)
    }
}
