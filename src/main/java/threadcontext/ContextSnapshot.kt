/*
 * Fixed-size record of thread-context elements and the values they replaced; prepareThreadState
 * fills it in order and restoreThreadContext undoes it.
 */
package threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

class ContextSnapshot(val context: CoroutineContext, size: Int) {
    var count = 0
    val values: Array<Any?> = arrayOfNulls(size)
    val elements: Array<ThreadContextElement<Any?>?> = arrayOfNulls(size)
}
