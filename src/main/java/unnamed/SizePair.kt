package unnamed

/** Two values, read as fields from Java. */
class SizePair<A, B>(@JvmField val first: A, @JvmField val second: B)
