package app.renvatia

/** 一条日志：时间、标签、内容。 */
data class LogLine(val time: String, val tag: String, val msg: String)
