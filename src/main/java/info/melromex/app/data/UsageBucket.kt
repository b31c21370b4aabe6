package info.melromex.app.data

/** Bytes moved through one server during one clock hour. */
data class UsageBucket(val hourStart: Long, val server: String, val down: Long, val up: Long)
