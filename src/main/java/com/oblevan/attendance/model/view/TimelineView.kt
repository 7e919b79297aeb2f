/*
 * Maps a row's position and the list size to one of four view-type ints.
 */
package com.oblevan.attendance.model.view

/**
 * Place of a row in a timeline list, used as the row's view type.
 */
object TimelineView {
    private const val BETWEEN = 0
    private const val FIRST = 1
    private const val LAST = 2
    private const val ONLY_ONE = 3

    fun getTimeLineViewType(position: Int, totalSize: Int): Int {
        return when {
            // This check comes first so that a single row is ONLY_ONE and not FIRST: (0, 1) gives
            // 3, while (0, 3) gives 1 and (2, 3) gives 2.
            totalSize == 1 -> ONLY_ONE
            position == 0 -> FIRST
            position == totalSize - 1 -> LAST
            else -> BETWEEN
        }
    }
}
