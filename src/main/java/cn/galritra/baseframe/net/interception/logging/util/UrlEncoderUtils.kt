/*
 * Tells whether a string looks URL-encoded by finding a percent sign followed by two hex digits,
 * and the class only holds this static check.
 */
package cn.galritra.baseframe.net.interception.logging.util

/**
 * Url encoder utils.
 */
class UrlEncoderUtils private constructor() {
    init {
        // Any attempt to create an instance, including through reflection, fails here.
        throw IllegalStateException("you can't instantiate me!")
    }

    companion object {
        /**
         * 含有 URL 编码的返回 true
         *
         * @param str String
         * @return Boolean
         */
        @JvmStatic
        fun hasUrlEncoded(str: String): Boolean {
            var needToChange = false
            val length = str.length
            var i: Int = 0
            while (i < length) {
                val c = str[i]
                // The loop breaks at the first '%' that has two characters after it, so that '%'
                // alone decides the result, and a '%' in the last two positions is skipped:
                // "a%2Fb" gives true, "50%off%41" gives false.
                if (c == '%' && i + 2 < str.length) {
                    // 理论上需要对 '%' 后面的两位进行判断的，只要不在
                    // 0-9 A-F a-f 之内的就可以看做不是编码字符
                    val c1 = str[i + 1]
                    val c2 = str[i + 2]
                    // Each upper bound is the character just past the range (':' follows '9', 'g'
                    // follows 'f'), so the ranges are 0-9, a-f and A-F inclusive.
                    val isA_F_0_9_1 = ((c1 >= '0') && (c1 < ':')) || ((c1 >= 'a') && (c1 < 'g')) || ((c1 >= 'A') && (c1 < 'G'))
                    val isA_F_0_9_2 = ((c2 >= '0') && (c2 < ':')) || ((c2 >= 'a') && (c2 < 'g')) || ((c2 >= 'A') && (c2 < 'G'))

                    needToChange = isA_F_0_9_1 && isA_F_0_9_2
                    break
                }
                i++
            }

            return needToChange
        }
    }
}
