/*
 * Binary min-heap stored in an array, where each element tracks its own heap and slot through
 * HeapNode so it can be removed from any position. add appends an item and sifts it up. removeAt
 * fills the gap with the last element and sifts that element up or down. swap keeps each element's
 * stored index in step with its slot. Only poll is synchronized; the other methods take no lock
 * themselves.
 */
package threadcontext

open class MinHeap<T> where T : HeapNode, T : Comparable<T> {
    @Volatile
    private var _size = 0
    var items: Array<T?>? = null

    fun add(item: T) {
        item.setHeap(this)
        // Storage starts with four slots and doubles when full, e.g. the fifth add grows it to
        // eight.
        val its = items ?: arrayOfNulls<HeapNode>(4) as Array<T?>
        val itemsExpanded = if (_size >= its.size) {
            its.copyOf(_size * 2)
        } else {
            its
        }
        items = itemsExpanded
        itemsExpanded[_size++] = item
        item.setIndex(_size - 1)
        siftUp(_size - 1)
    }

    /**
     * Slot 0 holds the smallest item. It is null when nothing has been added, and also after the
     * heap empties, because removeAt clears the vacated slot.
     */
    fun peek(): T? = items?.get(0)

    fun isEmpty(): Boolean = _size == 0

    /**
     * nodeIndex must be below the current size. The removed item is detached by setting its heap
     * to null and its index to -1.
     */
    fun removeAt(nodeIndex: Int): T {
        var index = nodeIndex
        val its = items!!
        --_size
        if (index < _size) {
            // The last element fills the hole. If it is smaller than its new parent it can only
            // move up; otherwise it is sifted down toward the smaller child.
            swap(index, _size)
            val parent = (index - 1) / 2
            if (index > 0 && its[index]!!.compareTo(its[parent]!!) < 0) {
                swap(index, parent)
                siftUp(parent)
            } else {
                while (true) {
                    var child = 2 * index + 1
                    if (child >= _size) {
                        break
                    }
                    if (child + 1 < _size && its[child + 1]!!.compareTo(its[child]!!) < 0) {
                        child++
                    }
                    if (its[index]!!.compareTo(its[child]!!) <= 0) {
                        break
                    }
                    swap(index, child)
                    index = child
                }
            }
        }

        // After the swap, the removed item sits in the old last slot, which is then cleared.
        val result = its[_size]!!
        result.setHeap(null)
        result.setIndex(-1)
        its[_size] = null

        return result
    }

    @Synchronized
    fun poll(): T? = if (_size > 0) removeAt(0) else null

    fun siftUp(index: Int) {
        var i = index
        while (i > 0) {
            val parent = (i - 1) / 2
            // Stops at the first parent that is not greater than the child, so equal keys stay
            // where they are.
            if (items!![parent]!!.compareTo(items!![i]!!) <= 0) {
                break
            }

            swap(i, parent)
            i = parent
        }
    }

    fun swap(index1: Int, index2: Int) {
        val its = items!!
        val elem1 = its[index1]!!
        val elem2 = its[index2]!!
        its[index2] = elem1
        its[index1] = elem2
        elem1.setIndex(index2)
        elem2.setIndex(index1)
    }
}
