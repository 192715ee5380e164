package unnamed

/** An icon drawn in place of a `[icon_…]` token of the guide: the drawable and its tint colour. */
class IconToken(@JvmField val drawableRes: Int, @JvmField val colorRes: Int)
