/*
 * Gives each access control mode the integer code used in CommonInfo.
 */
package cn.galritra.connect

enum class AccessControlType(val code: Int) {
  CLOSE(1),
  SEND_REQUEST(2),
  USE_ADMIN_PASSWORD(3),
  SEND_REQUEST_AND_USE_ADMIN_PASSWORD(4),
  NO_SUPPORT(5),
  NO_SUPPORT_AND_USE_ADMIN_PASSWORD(6)
}
