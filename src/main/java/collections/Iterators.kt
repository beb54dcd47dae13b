/*
 * Lets a for loop walk a SparseArrayCompat's values in index order, checking size() before each
 * step.
 */
package collections

import androidx.collection.SparseArrayCompat

operator fun <T> SparseArrayCompat<T>.iterator(): Iterator<T> = object: Iterator<T> {
    var index = 0

    override fun hasNext(): Boolean {
        return index < this@iterator.size()
    }

    override fun next(): T {
        return this@iterator.valueAt(index++)
    }
}
