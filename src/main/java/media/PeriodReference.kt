/*
 * adGroupIndex -1 means the period is not an ad, so PeriodReference(x, 0) counts as an ad.
 */
package media

data class PeriodReference(@JvmField val periodUid: Any, @JvmField val adGroupIndex: Int = -1) {
    fun isAd() = adGroupIndex != -1
}
