/*
 * Holds an IP address, its type label and its interface name, where the address and name may be
 * null.
 */
package cn.galritra.baseframe.util

data class IpType(val ip : String?, val type : String, val ifName : String?)
