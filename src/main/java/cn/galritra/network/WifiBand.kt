/*
 * Wi-Fi bands a result may report, with UNKNOWN as fallback.
 */
package cn.galritra.network

enum class WifiBand {
    BAND_2_4_GHZ,
    BAND_5_GHZ,
    BAND_6_GHZ,
    UNKNOWN,
}
