package cn.galritra.connect

/**
 * enableWeld : true 支持焊接 false 不支持焊接
 */
data class CustomInfo(val enableWeld: Boolean)
