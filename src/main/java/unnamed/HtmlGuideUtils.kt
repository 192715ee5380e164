/*
 * Turns guide string resources into HTML fragments for a printable guide. The section builders
 * escape the title, and htmlBody replaces each icon token in the body with an inline base64 PNG
 * drawn from a tinted drawable. appendSection and appendSubSection write into the StringBuilder
 * the caller passes, so the output order is the call order.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.TextUtils
import android.util.Base64
import app.selralia.speakingbuttons.R
import java.io.ByteArrayOutputStream

/** Builds the printable HTML of the user guide. */
object HtmlGuideUtils {
    /** The guide's icon tokens, as the screen draws them. */
    private val ICONS = mapOf(
        Pair("[icon_settings]", IconToken(R.drawable.ic_settings, R.color.sb_secondary)),
        Pair("[icon_search]", IconToken(R.drawable.ic_search_white, R.color.sb_secondary)),
        Pair("[icon_delete]", IconToken(R.drawable.ic_delete, R.color.sb_error)),
        Pair("[icon_share]", IconToken(R.drawable.ic_share, R.color.sb_secondary)),
        Pair("[icon_launch]", IconToken(R.drawable.ic_launch, R.color.sb_secondary)),
        Pair("[icon_compose_mode]", IconToken(R.drawable.ic_compose_mode, R.color.sb_secondary)),
        Pair("[icon_keyboard]", IconToken(R.drawable.ic_keyboard, R.color.sb_secondary)),
        Pair("[icon_undo]", IconToken(R.drawable.ic_backspace_filled, R.color.sb_secondary)),
        Pair("[icon_cancel_presentation]", IconToken(R.drawable.ic_cancel_presentation, R.color.sb_error)),
        Pair("[icon_content_copy]", IconToken(R.drawable.ic_content_copy, R.color.sb_secondary)),
        Pair("[icon_speaker_3]", IconToken(R.drawable.ic_speaker_3, R.color.sb_secondary)),
        Pair("[icon_speaker]", IconToken(R.drawable.ic_speaker, R.color.sb_secondary)),
        Pair("[icon_narrow_right]", IconToken(R.drawable.ic_table_narrow_right, R.color.sb_secondary)),
        Pair("[icon_expand_right]", IconToken(R.drawable.ic_table_expand_right, R.color.sb_secondary))
    )

    /**
     * htmlEncode escapes <, >, & and both quote marks, so a title can hold them without breaking
     * the markup.
     */
    @JvmStatic
    fun escapeHtml(text: String): String = TextUtils.htmlEncode(text)

    /**
     * Uses the same entity encoding as escapeHtml; it makes a URL fit inside an attribute value
     * but does not percent-encode it.
     */
    @JvmStatic
    fun escapeUrl(url: String): String = TextUtils.htmlEncode(url)

    /** A body string (HTML) with each icon token as an inline PNG image of [iconPx]. */
    @JvmStatic
    fun htmlBody(context: Context, bodyRes: Int, iconPx: Int): String {
        // The body resource is already HTML and is not escaped, so its own tags pass through.
        var html = context.getString(bodyRes)
        for ((token, icon) in ICONS) {
            // Each token that is present is drawn once and replaced everywhere it occurs; the
            // contains check skips drawing icons for tokens the body lacks.
            if (html.contains(token)) html = html.replace(token, iconImage(context, icon, iconPx))
        }
        return html
    }

    @JvmStatic
    fun appendSection(context: Context, sb: StringBuilder, titleRes: Int, bodyRes: Int, iconPx: Int) {
        // A section is a div.section holding an h2 title and a div.body. A sub-section writes an
        // h3 and a body with no wrapping div of its own.
        sb.append("<div class=\"section\"><h2>").append(escapeHtml(context.getString(titleRes))).append("</h2>")
            .append("<div class=\"body\">").append(htmlBody(context, bodyRes, iconPx)).append("</div></div>")
    }

    @JvmStatic
    fun appendSubSection(context: Context, sb: StringBuilder, titleRes: Int, bodyRes: Int, iconPx: Int) {
        sb.append("<h3>").append(escapeHtml(context.getString(titleRes))).append("</h3>")
            .append("<div class=\"body\">").append(htmlBody(context, bodyRes, iconPx)).append("</div>")
    }

    private fun iconImage(context: Context, icon: IconToken, iconPx: Int): String {
        // mutate gives this drawable its own state, so the tint does not carry over to other uses
        // of the same resource; the !! throws if the resource cannot be loaded.
        val drawable = context.getDrawable(icon.drawableRes)!!.mutate()
        drawable.setTint(context.getColor(icon.colorRes))
        // The icon is drawn into an iconPx square whatever the drawable's own size; for example,
        // 48 gives a 48x48 ARGB bitmap.
        val bitmap = Bitmap.createBitmap(iconPx, iconPx, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, iconPx, iconPx)
        drawable.draw(Canvas(bitmap))
        val png = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        // NO_WRAP keeps the base64 text on one line, so the data: URI has no line breaks.
        val data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        return "<img class=\"inline-icon\" alt=\"\" src=\"data:image/png;base64,$data\"/>"
    }
}
