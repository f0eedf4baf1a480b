/*
 * Carries the resolved path, header and param maps for one dispatch, plus a first-in first-out
 * queue of placeholder values that is filled while the route tree is walked.
 */
package cn.com.dravavia.utils.router.bean

data class BullRequest(val path: String, val header: MutableMap<String, Any?>, val param: MutableMap<String, Any?>) {
    private val placeholder: MutableList<String> = mutableListOf()
    fun putPlaceholder(placeholder: String) {
        this.placeholder.add(placeholder)
    }

    fun getPlaceholder(): String {
        // Removes from the front so values come out in the order they were queued; calling it on
        // an empty queue throws.
        return this.placeholder.removeAt(0)
    }

    class Build(val path: String) {
        private val header: MutableMap<String, Any?> = HashMap()
        private var param: MutableMap<String, Any?> = HashMap()
        fun setHeader(header: HashMap<String, *>): Build {
            this.header.putAll(header)
            return this
        }

        fun setParam(param: HashMap<String, *>): Build {
            this.param.putAll(param)
            return this
        }

        fun create(): BullRequest {
            // The builder's own maps are handed over, not copied.
            return BullRequest(path, header, param)
        }
    }
}
