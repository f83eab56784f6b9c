package screen.awake

/** Thrown when the screen is read or changed while no activity is attached. */
class ActivityMissingException : RuntimeException("No activity is attached")
