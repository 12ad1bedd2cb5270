// Stand-in for the Unity Ads billing store API that keeps its last call; no registry here serves it.
package com.unity3d.services.store.core.api

object Store {
    @JvmField var last: List<Any?>? = null

    fun a(a: Int?, b: String?) {
        last = listOf(a, b)
    }
}
