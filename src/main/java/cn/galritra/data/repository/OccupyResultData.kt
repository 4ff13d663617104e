/*
 * Reply of postOccupyControl: an integer result plus a uuid string.
 */
package cn.galritra.data.repository

data class OccupyResultData(
    val result: Int,
    val uuid: String
)
