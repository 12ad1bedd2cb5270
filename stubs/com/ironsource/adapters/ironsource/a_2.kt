// Stand-in for the ironSource adapter's string helper; no registry here serves it.
package com.ironsource.adapters.ironsource

object a_2 {
    fun i(a: String?, b: String?, c: String?): StringBuilder = StringBuilder().append(a).append(b).append(c)
}
