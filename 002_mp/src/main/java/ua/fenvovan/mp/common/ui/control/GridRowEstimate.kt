package ua.fenvovan.mp.common.ui.control

/** Estimated row layout of a grid: column count, row count and average row size. */
internal class GridRowEstimate(
    val columns: Int,
    val rowCount: Int,
    val averageRowSize: Float,
)
