/*
 * Tree turns each level call into one prepared line and hands it to its own log. Forest is the
 * Tree that forwards every line to all planted trees. Tagged is a throwaway Tree that stamps a tag
 * and forwards to Forest the same way. So Logger.tag("x").w(...) formats once in Tagged, then
 * Forest.dispatchAll hands the finished line to each planted tree. The planted list is a
 * CopyOnWriteArrayList, so planting or uprooting during a dispatch does not change the loop
 * already running.
 */
package logging

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Timber-shaped logging facade used across the app (tag/forTag chains, planted trees).
 * Nothing is written until a Tree is planted (LogBridge.plantTrees plants LogTree and,
 * in debuggable builds, DebugTree).
 */
class Logger private constructor() {

    abstract class Tree {
        /**
         * Every short and long level name funnels into prepare: d and debug, i and info, w and
         * warn, e and error are identical.
         */
        fun v(message: String?, vararg args: Any?) = prepare(Log.VERBOSE, null, message, args)
        fun d(message: String?, vararg args: Any?) = prepare(Log.DEBUG, null, message, args)
        fun d(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.DEBUG, t, message, args)
        fun i(message: String?, vararg args: Any?) = prepare(Log.INFO, null, message, args)
        fun i(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.INFO, t, message, args)
        fun w(message: String?, vararg args: Any?) = prepare(Log.WARN, null, message, args)
        fun w(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.WARN, t, message, args)
        fun e(message: String?, vararg args: Any?) = prepare(Log.ERROR, null, message, args)
        fun e(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.ERROR, t, message, args)
        fun debug(message: String?, vararg args: Any?) = prepare(Log.DEBUG, null, message, args)
        fun debug(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.DEBUG, t, message, args)
        fun info(message: String?, vararg args: Any?) = prepare(Log.INFO, null, message, args)
        fun info(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.INFO, t, message, args)
        fun warn(message: String?, vararg args: Any?) = prepare(Log.WARN, null, message, args)
        fun warn(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.WARN, t, message, args)
        fun error(message: String?, vararg args: Any?) = prepare(Log.ERROR, null, message, args)
        fun error(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.ERROR, t, message, args)
        /** Level-less form used by push/wechat code: INFO (same as LogBridge for plain strings). */
        fun log(message: String?, vararg args: Any?) = prepare(Log.INFO, null, message, args)
        /**
         * priority goes through unchecked to the tree's log and, for DebugTree, to Log.println.
         */
        fun log(priority: Int, message: String?, vararg args: Any?) = prepare(priority, null, message, args)
        fun log(priority: Int, t: Throwable?, message: String?, vararg args: Any?) = prepare(priority, t, message, args)

        /**
         * This is null for plain trees, so lines logged straight on them carry a null tag; Tagged
         * overrides it.
         */
        internal open val fixedTag: String? get() = null

        /**
         * For example, "%d items" with args (3) becomes "3 items", while "50%" with an arg fails
         * to format and is kept as written.
         */
        private fun prepare(priority: Int, t: Throwable?, message: String?, args: Array<out Any?>) {
            var msg = message ?: ""
            // Format only when args are given: Dart-side messages may contain '%'.
            if (msg.isNotEmpty() && args.isNotEmpty()) msg = runCatching { msg.format(*args) }.getOrDefault(msg)
            // An empty message alone is dropped, but with a throwable it still goes out so the
            // stack can be logged.
            if (msg.isEmpty() && t == null) return
            // The stack trace is NOT appended here: LogTree appends t itself.
            log(priority, fixedTag, msg, t)
        }

        /**
         * Lets Forest hand an already prepared line to another tree's log, skipping the formatting
         * in prepare.
         */
        internal fun dispatch(priority: Int, tag: String?, message: String, t: Throwable?) = log(priority, tag, message, t)

        protected abstract fun log(priority: Int, tag: String?, message: String, t: Throwable?)
    }

    open class DebugTree : Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // A null tag becomes "Logger"; with an empty message only the stack trace is printed.
            val full = when {
                t == null -> message
                message.isEmpty() -> Log.getStackTraceString(t)
                else -> message + "\n" + Log.getStackTraceString(t)
            }
            Log.println(priority, tag ?: "Logger", full)
        }
    }

    /** A view of the forest that stamps one tag on every line. */
    private class Tagged(private val tagValue: String?) : Tree() {
        override val fixedTag: String? get() = tagValue
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) =
            Forest.dispatchAll(priority, tag, message, t)
    }

    object Forest : Tree() {
        private val trees = CopyOnWriteArrayList<Tree>()
        fun trees(): List<Tree> = trees.toList()
        /**
         * Planting Forest into itself would make dispatchAll call itself. The same tree may be
         * planted twice, and it then gets each line twice.
         */
        fun plant(tree: Tree) { require(tree !== this) { "Cannot plant Forest into itself" }; trees.add(tree) }
        fun uproot(tree: Tree) { trees.remove(tree) }
        fun uprootAll() = trees.clear()
        /**
         * Each call builds a new Tagged; nothing is cached.
         */
        fun tag(tag: String?): Tree = Tagged(tag)
        fun forTag(tag: String?): Tree = Tagged(tag)
        internal fun dispatchAll(priority: Int, tag: String?, message: String, t: Throwable?) {
            for (tree in trees) tree.dispatch(priority, tag, message, t)
        }
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = dispatchAll(priority, tag, message, t)
    }

    companion object {
        /** Logger.forest.trees()/plant()/tag() */
        @JvmStatic val forest: Forest get() = Forest
        /** Logger.instance.tag()/forTag() */
        @JvmStatic val instance: Forest get() = Forest
        @JvmStatic fun tag(tag: String?): Tree = Forest.tag(tag)
        @JvmStatic fun forTag(tag: String?): Tree = Forest.tag(tag)
    }
}
