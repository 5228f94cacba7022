// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft

class CrashReport(val title: String, val exception: Throwable) {
    val categories = mutableListOf<CrashReportCategory>()

    fun m_127514_(name: String) = CrashReportCategory(name).also(categories::add)

    companion object {
        // Always builds a new report in this stub, while the game reuses the report carried by a
        // ReportedException.
        fun m_127521_(exception: Throwable, title: String) = CrashReport(title, exception)
    }
}

class CrashReportCategory(val name: String) {
    val details = LinkedHashMap<String, String>()

    fun m_128159_(name: String, value: Any?) = apply { details[name] = value.toString() }
}

class ReportedException(val report: CrashReport) : RuntimeException(report.title, report.exception)
