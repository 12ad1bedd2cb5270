// Stand-in for the InMobi ad SDK's banner that keeps its last event; no registry here serves it.
package com.inmobi.ads

import banner.BannerEvent

class InMobiBanner {
    @JvmField var lastEvent: BannerEvent? = null

    companion object {
        fun a(banner: InMobiBanner?, event: BannerEvent?) {
            banner!!.lastEvent = event
        }
    }
}
