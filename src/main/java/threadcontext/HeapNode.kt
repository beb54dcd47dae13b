/*
 * Lets a heap element record which heap holds it and its current array slot.
 */
package threadcontext

interface HeapNode {
    fun getHeap(): MinHeap<*>?

    fun setHeap(heap: MinHeap<*>?)

    fun getIndex(): Int

    fun setIndex(index: Int)
}
