@file:JvmName("AppTaskFactoryKt")

package cn.galritra

import java.util.Random

/**
 * Spins the calling thread at full CPU for time ms. A value of zero or less returns after one
 * check.
 */
fun doJob(time: Long) {
    val current = System.currentTimeMillis();
    while (true) {
        if (System.currentTimeMillis() >= current + time) {
            break;
        } else {
            Random().nextInt(99) % 90;
        }
    }
}
