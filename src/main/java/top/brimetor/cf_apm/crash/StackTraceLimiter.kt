/*
 * Shortens long trace strings before they are reported, truncating them to LIMIT_LENGTH characters
 * and then collapsing runs of repeated lines.
 */
package top.brimetor.cf_apm.crash

const val LIMIT_LENGTH = 4096

internal object StackTraceLimiter {
    fun limitStackTrace(s: String?) = limitStackTraceLength(s)

    private fun limitStackTraceLength(s: String?): String? {
        // Null and strings of at most 4096 characters come back unchanged; only longer ones are
        // truncated to 4096 and collapsed.
        return s?.takeIf { it.length > LIMIT_LENGTH }?.take(LIMIT_LENGTH)?.let { collapseRepeatedLines(it) }
                ?: s
    }

    // Once a line has repeated more than three times, marks the cut and appends the text
    // from that line's first occurrence onwards.
    private fun collapseRepeatedLines(s: String): String {
        val lines = s.split("\n")
        val sb = StringBuilder()
        val lineCount = HashMap<String, Int>()
        for (line in lines) {
            // Matches substrings of the output built so far, so a line seen earlier or contained
            // in an earlier line counts as repeated; a line's count reaches 4 on its fourth
            // sighting, and the fifth sighting triggers the cut.
            if (sb.indexOf(line) > -1) {
                if (lineCount.containsKey(line)) {
                    val count = lineCount[line]
                    if (count != null) {
                        if (count > 3) {
                            sb.append("\t……\n")
                            val index = s.indexOf(line)
                            val tail = s.substring(index)
                            sb.append(tail)
                            break
                        } else {
                            lineCount[line] = count + 1
                        }
                    }
                }
            } else {
                lineCount[line] = 1
            }
            sb.append(line).append("\n")
        }
        return sb.toString()
    }
}
