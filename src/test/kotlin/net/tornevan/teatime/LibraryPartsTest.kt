/*
 * Checks small library-level classes on their own. Guidelines are laid out in an 800 by 600
 * container, and their positions are compared with offsets worked out by hand. A widget group's
 * reset, solver reset and layout reach its children. Thread-context elements are installed in
 * order and restored in reverse. A min-heap keeps each node's index equal to its slot. A sparse
 * array iterates in key order, and the bottom-sheet state setter and animator listener act on
 * their behavior.
 */
package net.tornevan.teatime

import android.animation.ValueAnimator
import android.view.View
import androidx.collection.SparseArrayCompat
import androidx.constraintlayout.core.Cache
import androidx.constraintlayout.core.widgets.ConstraintAnchor
import androidx.constraintlayout.core.widgets.ConstraintWidget
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer
import androidx.constraintlayout.core.widgets.Optimizer
import bottomsheet.SheetStateSetter
import collections.iterator
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.SheetAnimatorListener
import com.google.android.material.shape.MaterialShapeDrawable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.ThreadContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import r.Guideline
import r.WidgetContainer
import threadcontext.HeapNode
import threadcontext.MinHeap
import threadcontext.prepareThreadState
import threadcontext.restoreThreadContext

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    private fun guideline(vertical: Boolean, set: Guideline.() -> Unit): Guideline {
        // Solved by the linear system: the container's direct pass knows only its own Guideline.
        val root = ConstraintWidgetContainer(0, 0, 800, 600).apply { optimizationLevel = Optimizer.OPTIMIZATION_NONE }
        // set() runs after setOrientation(), so it acts on the anchor of the chosen orientation.
        val guide = Guideline().apply { setOrientation(if (vertical) ConstraintWidget.VERTICAL else ConstraintWidget.HORIZONTAL); set() }
        root.add(guide)
        root.layout()
        return guide
    }

    @Test
    fun guidelineSitsAtItsOffsetFractionOrFinalValue() {
        // Vertical with begin 100 yields x = 0 + 100.
        assertEquals(100, guideline(true) { mRelativeBegin = 100 }.x)
        // End 100 counts back from the right edge at 800, so 800 - 100 = 700.
        assertEquals(700, guideline(true) { mRelativeEnd = 100 }.x)
        // 0.25 of the width 800 is 200.
        assertEquals(200, guideline(true) { mRelativePercent = 0.25f }.x)
        // A horizontal guideline takes the fraction of the height: 0.25 of 600 is 150.
        assertEquals(150, guideline(false) { mRelativePercent = 0.25f }.y)
        // The fixed value 300 is used in place of the begin offset 50.
        assertEquals(300, guideline(false) { mRelativeBegin = 50; setFinalValue(300) }.y)

        val vertical = Guideline().apply { setOrientation(ConstraintWidget.VERTICAL) }
        // Left and right both return the single anchor mLeft, while top gives null.
        assertEquals(vertical.mLeft, vertical.getAnchor(ConstraintAnchor.Type.RIGHT))
        assertNull(vertical.getAnchor(ConstraintAnchor.Type.TOP))
        assertEquals(listOf(vertical.mLeft), vertical.anchors)
    }

    @Test
    fun widgetGroupResetsItsChildrenAndLaysOutChildGroups() {
        var laidOut = false
        val inner = object : WidgetContainer() { override fun layout() { laidOut = true } }
        val leaf = ConstraintWidget()
        val group = WidgetContainer().apply { mChildren.add(leaf); mChildren.add(inner) }
        // The cache reaches the group itself and, through it, the leaf child.
        group.resetSolverVariables(Cache())
        assertNotNull(leaf.mLeft.solverVariable)
        assertNotNull(group.mLeft.solverVariable)
        group.layout()
        // layout() recurses only into children that are containers, so the overridden inner
        // layout() must be the one that ran.
        assertTrue(laidOut)
        group.reset()
        assertTrue(group.mChildren.isEmpty())
    }

    /** Installs its name in [current]; each element has a key of its own. */
    private inner class Element(val name: String, val log: MutableList<String>) : ThreadContextElement<String?> {
        /**
         * A new key object per element keeps the three elements combined below from replacing one
         * another in the context.
         */
        override val key = object : CoroutineContext.Key<Element> {}
        /**
         * The value returned is the previous one, which restoreThreadContext later puts back.
         */
        override fun updateThreadContext(context: CoroutineContext): String? = current.get().also { current.set(name) }
        override fun restoreThreadContext(context: CoroutineContext, oldState: String?) {
            log += name
            current.set(oldState)
        }
    }

    private val current = ThreadLocal<String?>()

    @Test
    fun threadStateInstallsEveryElementAndRestoresTheLastFirst() {
        val log = mutableListOf<String>()
        current.set("before")
        // With no elements, preparing and then restoring must leave the thread value unchanged.
        restoreThreadContext(EmptyCoroutineContext, prepareThreadState(EmptyCoroutineContext, null))
        assertEquals("before", current.get())

        val one = Element("a", log)
        val state = prepareThreadState(one, null)
        assertEquals("a", current.get())
        restoreThreadContext(one, state)
        assertEquals("before", current.get())

        // Installed in the order a, b, c, so c is the value left in place afterwards.
        val several = Element("a", log) + Element("b", log) + Element("c", log)
        val snapshot = prepareThreadState(several, null)
        assertEquals("c", current.get())
        log.clear()
        restoreThreadContext(several, snapshot)
        // Restoring walks backwards, so the log reads c, b, a and "before" comes back last.
        assertEquals(listOf("c", "b", "a"), log)
        assertEquals("before", current.get())
    }

    /**
     * A node records the heap and slot the heap assigns to it, so removal and index checks can
     * read them back.
     */
    private class Node(val value: Int) : HeapNode, Comparable<Node> {
        private var heap: MinHeap<*>? = null
        private var slot = -1
        override fun getHeap() = heap
        override fun setHeap(heap: MinHeap<*>?) { this.heap = heap }
        override fun getIndex() = slot
        override fun setIndex(index: Int) { slot = index }
        override fun compareTo(other: Node) = value.compareTo(other.value)
    }

    @Test
    fun heapKeepsTheSmallestFirstAndEveryIndexAtItsSlot() {
        val heap = MinHeap<Node>()
        val nodes = listOf(7, 3, 9, 1, 8, 2, 6).map { Node(it) }
        nodes.forEach { heap.add(it) }
        assertEquals(1, heap.peek()!!.value)
        // items is the heap's backing array, which can hold null slots past the last node.
        val slots = { (heap as MinHeap<*>).items!! }
        val middle = slots()[2] as Node
        // removeAt(2) returns the node that sat in slot 2, and the next lines check that it no
        // longer points at the heap and that its index is back to -1.
        assertEquals(middle, heap.removeAt(2))
        assertNull(middle.getHeap())
        assertEquals(-1, middle.getIndex())
        // After the removal reshuffles the heap, each remaining node's index must still match its
        // slot.
        slots().forEachIndexed { slot, node -> node?.let { assertEquals(slot, (it as Node).getIndex()) } }
        // Polling until null drains the heap in ascending order.
        val polled = generateSequence { heap.poll()?.value }.toList()
        assertEquals(nodes.map { it.value }.filter { it != middle.value }.sorted(), polled)
        assertTrue(heap.isEmpty())
    }

    @Test
    fun sparseArrayIteratesItsValuesInKeyOrder() {
        // The keys are put in as 30, 10, 20, but the array keeps them sorted, so walking by
        // position yields a, b, c.
        val array = SparseArrayCompat<String>().apply { put(30, "c"); put(10, "a"); put(20, "b") }
        val values = mutableListOf<String>()
        for (value in array) values += value
        assertEquals(listOf("a", "b", "c"), values)
    }

    @Test
    fun bottomSheetStateAndShapeFollowTheirListeners() {
        val behavior = BottomSheetBehavior<View>()
        // perform() returns true and sets the requested state on the behavior.
        assertTrue(SheetStateSetter(behavior, BottomSheetBehavior.STATE_EXPANDED).perform(View(Home.app), null))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)

        val animator = ValueAnimator.ofFloat(0f, 1f).apply { setCurrentFraction(0.25f) }
        // The first update runs while the behavior has no shape drawable yet.
        SheetAnimatorListener(behavior).onAnimationUpdate(animator)
        val shape = MaterialShapeDrawable()
        ReflectionHelpers.setField(behavior, "materialShapeDrawable", shape)
        SheetAnimatorListener(behavior).onAnimationUpdate(animator)
        // Once a shape drawable is set, its interpolation follows the animator's value at fraction
        // 0.25.
        assertEquals(animator.animatedValue as Float, shape.interpolation, 0f)
    }
}
