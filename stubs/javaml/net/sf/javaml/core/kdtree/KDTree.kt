// Stand-in for net.sf.javaml.core.kdtree.KDTree (Java-ML): the library is not served. A k-d tree
// over k-dimensional keys with Euclidean distance: insert(key, value) and nearest(key, n). Equal
// keys are kept side by side.
package net.sf.javaml.core.kdtree

import java.util.PriorityQueue

class KDTree(private val k: Int) {

    private class Node(val key: DoubleArray, val value: Any, val axis: Int) {
        var left: Node? = null
        var right: Node? = null
    }

    private class Candidate(val value: Any, val distance: Double)

    private var root: Node? = null
    private var size = 0

    fun insert(key: DoubleArray, value: Any) {
        require(key.size == k) { "key must have $k dimensions" }
        val node = root
        if (node == null) {
            root = Node(key.copyOf(), value, 0)
        } else {
            var parent: Node = node
            while (true) {
                val goLeft = key[parent.axis] < parent.key[parent.axis]
                val child = if (goLeft) parent.left else parent.right
                if (child == null) {
                    val created = Node(key.copyOf(), value, (parent.axis + 1) % k)
                    if (goLeft) parent.left = created else parent.right = created
                    break
                }
                parent = child
            }
        }
        size++
    }

    /** The values of the n keys nearest to key (at most the number inserted), nearest first. */
    fun nearest(key: DoubleArray, n: Int): Array<Any> {
        require(key.size == k) { "key must have $k dimensions" }
        require(n >= 0) { "n must not be negative" }
        // An n above the number of keys is cut down to that number, unlike Java-ML, which throws
        // IllegalArgumentException when n exceeds the tree's size.
        val wanted = minOf(n, size)
        // Farthest candidate on top, so it is the one dropped when a closer key is found.
        val best = PriorityQueue<Candidate>(maxOf(1, wanted)) { a, b -> b.distance.compareTo(a.distance) }
        if (wanted > 0) search(root, key, wanted, best)
        return best.sortedBy { it.distance }.map { it.value }.toTypedArray()
    }

    private fun search(node: Node?, key: DoubleArray, wanted: Int, best: PriorityQueue<Candidate>) {
        if (node == null) return
        val distance = squaredDistance(node.key, key)
        if (best.size < wanted) {
            best.add(Candidate(node.value, distance))
        } else if (distance < best.peek()!!.distance) {
            best.poll()
            best.add(Candidate(node.value, distance))
        }
        val diff = key[node.axis] - node.key[node.axis]
        val near = if (diff < 0) node.left else node.right
        val far = if (diff < 0) node.right else node.left
        search(near, key, wanted, best)
        // The far side can only hold closer keys if the splitting plane is nearer than the worst kept.
        if (best.size < wanted || diff * diff < best.peek()!!.distance) {
            search(far, key, wanted, best)
        }
    }

    private fun squaredDistance(a: DoubleArray, b: DoubleArray): Double {
        var sum = 0.0
        for (i in a.indices) {
            val d = a[i] - b[i]
            sum += d * d
        }
        return sum
    }
}
