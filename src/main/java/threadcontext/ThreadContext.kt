/*
 * Saves and restores thread-local state for the ThreadContextElements in a coroutine context.
 * prepareThreadState calls updateThreadContext on the elements and returns the state to hand later
 * to restoreThreadContext. That state is the marker when there are no elements, the single
 * element's old value when there is one, and a ContextSnapshot when there are several.
 * restoreThreadContext unwinds a snapshot in reverse order, so nested state is undone last-in,
 * first-out.
 */
package threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal val NO_ELEMENTS_MARKER = d.Symbol("NO_THREAD_ELEMENTS")

fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === NO_ELEMENTS_MARKER) return
    // A snapshot is unwound from the last element to the first, giving each element the value it
    // returned when updated.
    if (oldState is ContextSnapshot) {
        for (i in oldState.elements.indices.reversed()) {
            oldState.elements[i]!!.restoreThreadContext(context, oldState.values[i])
        }
    } else {
        // Single-element case: the element is found again by folding for the first
        // ThreadContextElement in the context.
        val element =
            context.fold<ThreadContextElement<*>?>(null) { acc, element ->
                acc ?: element as? ThreadContextElement<*>
            } as ThreadContextElement<Any?>
        element.restoreThreadContext(context, oldState)
    }
}

// Yields 0 when there is no element, the element itself when there is exactly one, else their count
fun countThreadElements(context: CoroutineContext): Any = context.fold<Any>(0) { acc, element ->
    if (element is ThreadContextElement<*>) {
        // After the first element, acc holds that element, which is not an Int, so the count
        // resumes at 1 and becomes 2. For example, three elements fold as 0, then the element,
        // then 2, then 3.
        val i = acc as? Int ?: 1
        if (i == 0) {
            element
        } else {
            i + 1
        }
    } else {
        acc
    }
}

fun prepareThreadState(context: CoroutineContext, oldState: Any?): Any? {
    // A caller can pass a precomputed count in oldState to skip counting.
    val state = oldState ?: countThreadElements(context)
    return when {
        state == 0 -> {
            NO_ELEMENTS_MARKER
        }

        state is Int -> {
            // The snapshot is sized by the count, so the count must match the number of elements
            // in this same context. Each element's returned old value is stored in its fold-order
            // slot.
            context.fold(
                ContextSnapshot(context, state),
                { snapshot, element ->
                    if (element is ThreadContextElement<*>) {
                        @Suppress("UNCHECKED_CAST") val el = element as ThreadContextElement<Any?>
                        val old = el.updateThreadContext(snapshot.context)
                        snapshot.values[snapshot.count] = old
                        snapshot.elements[snapshot.count] = el
                        snapshot.count++
                    }
                    snapshot
                })
        }

        else -> {
            @Suppress("UNCHECKED_CAST") (state as ThreadContextElement<Any?>).updateThreadContext(
                context
            )
        }
    }
}
