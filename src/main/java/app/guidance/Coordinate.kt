/*
 * Pairs a row and a column, both defaulting to 0.
 */
package app.guidance

data class Coordinate(
    val row: Int = 0,
    val column: Int = 0
) {
    override fun toString(): String = "coordinate(${row},${column})"
}
