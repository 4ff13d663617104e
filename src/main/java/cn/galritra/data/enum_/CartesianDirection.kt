/*
 * Jog directions: codes 1 to 6 increase X, Y, Z, RX, RY, RZ, and the matching negative code
 * decreases that axis.
 */
package cn.galritra.data.enum_

/**
 * 方向
 */
enum class CartesianDirection(val value: Int) {
    // 笛卡尔空间增加方向jog
    X_ADD(1),
    Y_ADD(2),
    Z_ADD(3),
    RX_ADD(4),
    RY_ADD(5),
    RZ_ADD(6),
    // 笛卡尔空间减少方向jog
    X_SUP(-1),
    Y_SUP(-2),
    Z_SUP(-3),
    RX_SUP(-4),
    RY_SUP(-5),
    RZ_SUP(-6),

}
