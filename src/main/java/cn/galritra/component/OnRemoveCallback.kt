/*
 * Single-method callback interface that takes no arguments and returns nothing.
 */
package cn.galritra.component

interface OnRemoveCallback {
    fun onRemove()
}
