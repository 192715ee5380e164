package unnamed

/** Loads the starter boards (not used by this build's screens). */
class StarterBoardsLoader

/** Where loading the starter boards stands. */
enum class StarterBoardsState
