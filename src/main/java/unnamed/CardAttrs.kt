package unnamed

import app.selralia.speakingbuttons.R

/** Styleables of the app's cards. */
object CardAttrs {
    @JvmField
    val squareCardView: IntArray = R.styleable.SquareCardView
}
