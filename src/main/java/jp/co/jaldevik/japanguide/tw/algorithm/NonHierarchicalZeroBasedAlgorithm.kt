package jp.co.jaldevik.japanguide.tw.algorithm

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.algo.Algorithm
import com.google.maps.android.clustering.algo.StaticCluster
import com.google.maps.android.geometry.Bounds
import com.google.maps.android.geometry.Point
import com.google.maps.android.projection.SphericalMercatorProjection
import com.google.maps.android.quadtree.PointQuadTree

/**
 * Clusters either by exact projected position (isZeroBasedDistance true) or by a pixel distance
 * that depends on zoom. The choice is fixed at construction.
 */
class NonHierarchicalZeroBasedAlgorithm<T> (private var isZeroBasedDistance : Boolean = false): Algorithm<T> where T: ClusterItem {
    /**
     * The max distance (in pixels) between 2 clustered points.
     */
    var maxDistanceBetweenClusteredItems = DEFAULT_MAX_DISTANCE_AT_ZOOM

    /**
     * Projected points lie in the unit square because PROJECTION uses a world width of 1.0, so the
     * tree covers [0,1] on both axes.
     */
    private val mQuadTree: PointQuadTree<QuadItem<T>> =
        PointQuadTree(0.0, 1.0, 0.0, 1.0)
    private val mItems = HashSet<QuadItem<T>>()
    /**
     * Every access to mItems, mQuadTree and mClusters synchronizes on mQuadTree.
     */
    private val mClusters = HashSet<Cluster<T>>()

    companion object {
        private var DEFAULT_MAX_DISTANCE_AT_ZOOM = 100
        private val PROJECTION: SphericalMercatorProjection

        init {
            DEFAULT_MAX_DISTANCE_AT_ZOOM = 100
            PROJECTION = SphericalMercatorProjection(1.0)
        }
    }

    /**
     * Adds an item to the algorithm
     * @param item the item to be added
     */
    override fun addItem(item: T) {
        // A fresh wrapper is enough to find the stored one, because QuadItem equality and hash
        // come from the wrapped item.
        val quadItem =
            QuadItem<T>(
                item
            )
        synchronized(mQuadTree) {
            // mItems and mQuadTree must stay in step. Clustering iterates mItems but searches
            // mQuadTree.
            mItems.add(quadItem)
            mQuadTree.add(quadItem)
        }
    }

    /**
     * Adds a collection of items to the algorithm
     * @param items the items to be added
     */
    override fun addItems(items: Collection<T>) {
        for (item in items) {
            addItem(item)
        }
    }

    /**
     * Clears all the items from the algorithm
     */
    override fun clearItems() {
        synchronized(mQuadTree) {
            mItems.clear()
            mQuadTree.clear()
            mClusters.clear()
        }
    }

    /**
     * Removes an item from the algorithm
     * @param item the item to be removed
     */
    override fun removeItem(item: T) {
        val quadItem =
            QuadItem<T>(
                item
            )
        synchronized(mQuadTree) {
            mItems.remove(quadItem)
            mQuadTree.remove(quadItem)
        }
    }

    /**
     * calculates the clusters for the given zoom and returns them
     * @param zoom the zoom level for calculating the clusters
     * @return the set of clusters
     */
    override fun getClusters(zoom: Double): Set<Cluster<T>> {
        return if(isZeroBasedDistance) getClustersZeroBased(zoom)
                else getClustersDistanceBased(zoom)
    }

    private fun getClustersZeroBased(zoom: Double) : Set<Cluster<T>> {
        // Zoom is truncated, so 10.9 clusters like 10.
        val discreteZoom = zoom.toInt()
        val visitedCandidates = HashSet<QuadItem<T>>()
        val results = HashSet<Cluster<T>>()
        synchronized(mQuadTree) {
            val clusteringItems = getClusteringItems(mQuadTree, discreteZoom)
            for (candidate in clusteringItems) {
                if (visitedCandidates.contains(candidate)) {
                    // Candidate is already part of another cluster.
                    continue
                }

                val point = candidate.point

                // A zero span gives degenerate bounds that contain only points at this exact
                // position.
                val searchBounds = createBoundsFromSpan(point, 0.0)
                val clusterItems = mQuadTree.search(searchBounds)

                if (clusterItems.size == 1) {
                    // Only the current marker is in range. Just add the single item to the results.
                    results.add(candidate)
                    // Marking visited keeps an item from starting or joining a second cluster.
                    visitedCandidates.add(candidate)
                    continue
                }

                val cluster: StaticCluster<T> =
                    StaticCluster<T>(candidate.mClusterItem.position)
                results.add(cluster)

                for (clusterItem in clusterItems) {
                    val clusterItemPosition = clusterItem.point

                    // Check if marker exact same position
                    if(clusterItemPosition.x == point.x && clusterItemPosition.y == point.y){
                        cluster.add(clusterItem.mClusterItem)
                    }
                }

                // Every item found is marked visited, including the candidate.
                visitedCandidates.addAll(clusterItems)
            }
        }
        return results
    }

    private fun getClustersDistanceBased(zoom: Double): Set<Cluster<T>> {
        val discreteZoom = zoom.toInt()
        // The span is the pixel distance converted to world units, where the world is 256 * 2^zoom
        // pixels wide. For example, 100 px at zoom 10 gives 100 / 1024 / 256 ≈ 0.00038.
        val zoomSpecificSpan: Double =
            maxDistanceBetweenClusteredItems / Math.pow(
                2.0,
                discreteZoom.toDouble()
            ) / 256.0
        val visitedCandidates = HashSet<QuadItem<T>>()
        val results = HashSet<Cluster<T>>()
        // The map records the squared distance from each item to the centre of its current
        // cluster. Items are reassigned only to a cluster that is at least as close.
        val distanceToCluster = HashMap<QuadItem<T>, Double>()
        val itemToCluster = HashMap<QuadItem<T>, StaticCluster<T>>()
        synchronized(mQuadTree) {
            val clusteringItems = getClusteringItems(mQuadTree, discreteZoom)
            for (candidate in clusteringItems) {
                if (visitedCandidates.contains(candidate)) {
                    // Candidate is already part of another cluster.
                    continue
                }
                val searchBounds = createBoundsFromSpan(
                    candidate.point,
                    zoomSpecificSpan
                )
                val clusterItems = mQuadTree.search(searchBounds)
                if (clusterItems.size == 1) {
                    // Only the current marker is in range. Just add the single item to the results.
                    results.add(candidate)
                    visitedCandidates.add(candidate)
                    // A lone item records distance 0, so a later cluster takes it only from the
                    // same position.
                    distanceToCluster[candidate] = 0.0
                    continue
                }
                val cluster: StaticCluster<T> =
                    StaticCluster<T>(candidate.mClusterItem.position)
                results.add(cluster)
                for (clusterItem in clusterItems) {
                    val existingDistance = distanceToCluster[clusterItem]
                    // Squared distance is enough here because it is only compared, never used as a
                    // length.
                    val distance = distanceSquared(
                        clusterItem.point,
                        candidate.point
                    )
                    if (existingDistance != null) {
                        // Item already belongs to another cluster. Check if it's closer to this cluster.
                        if (existingDistance < distance) {
                            continue
                        }
                        // Move item to the closer cluster.
                        val oldCluster = itemToCluster[clusterItem]
                        // The item leaves its old cluster, so it is counted only once.
                        oldCluster?.remove(clusterItem.mClusterItem)
                    }
                    distanceToCluster[clusterItem] = distance
                    cluster.add(clusterItem.mClusterItem)
                    itemToCluster[clusterItem] = cluster
                }
                visitedCandidates.addAll(clusterItems)
            }
        }
        return results
    }

    protected fun getClusteringItems(
        quadTree: PointQuadTree<QuadItem<T>>,
        discreteZoom: Int
    ): Collection<QuadItem<T>> {
        return mItems
    }

    /**
     * returns all the items that was added to the algorithm
     * @return all the added items
     */
    override fun getItems(): Collection<T> {
        val items: MutableList<T> = ArrayList()
        synchronized(mQuadTree) {
            for (quadItem in mItems) {
                items.add(quadItem.mClusterItem)
            }
        }
        return items
    }

    private fun distanceSquared(a: Point, b: Point): Double {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)
    }

    private fun createBoundsFromSpan(p: Point, span: Double) : Bounds {
        val halfSpan = span / 2
        return Bounds(
            p.x - halfSpan, p.x + halfSpan,
            p.y - halfSpan, p.y + halfSpan
        )
    }

    /**
     * Implements Cluster so a lone item can be returned directly as a size-1 cluster.
     */
    class QuadItem<T>(val mClusterItem: T) : PointQuadTree.Item,
        Cluster<T> where T : ClusterItem {
        private val mPosition: LatLng = mClusterItem.position
        /**
         * Projected once when the item is added, and used for all quad tree searches.
         */
        private val mPoint: Point =
            PROJECTION.toPoint(mPosition)
        private val singletonSet: Set<T> =
            setOf(mClusterItem)

        override fun getPoint(): Point {
            return mPoint
        }

        override fun getPosition(): LatLng {
            return mPosition
        }

        override fun getItems(): Set<T> {
            return singletonSet
        }

        override fun getSize(): Int {
            return 1
        }

        /**
         * Identity is delegated to the wrapped item, so removeItem and the visited sets match any
         * wrapper of the same item.
         */
        override fun hashCode(): Int {
            return mClusterItem.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (other !is QuadItem<*>) {
                return false
            }
            return other.mClusterItem == mClusterItem
        }
    }
}
