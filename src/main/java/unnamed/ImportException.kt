package unnamed

/** A failed board-image import: the service's error [code] (e.g. "failed-precondition") and its [detail]. */
class ImportException(@JvmField val code: String, @JvmField val detail: String?) :
    Exception(if (detail.isNullOrBlank()) code else "$code: $detail")
