/*
 * A callback for a chosen item, reported by its position.
 */
package th.go.solnetix.app.library.utils

interface CustomInterface {
    interface OnItemSelectedListener {
        fun onItemSelected(position: Int)
    }
}
