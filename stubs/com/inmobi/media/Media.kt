// Stand-ins for the InMobi ad SDK's internal classes, each keeping its last call; no registry here serves them.
package com.inmobi.media

import android.app.ApplicationExitInfo
import android.content.Context
import org.json.JSONObject

open class LastCall {
    @JvmField var last: List<Any?>? = null

    fun keep(vararg arguments: Any?) {
        last = arguments.asList()
    }
}

class A7_2 {
    companion object : LastCall() {
        fun a(a: Any?, b: A7_2?) = keep(a, b)
    }
}

class E0_2 {
    companion object : LastCall() {
        fun a(a: Context?, b: E0_2?) = keep(a, b)

        fun a(a: E0_2?, b: JSONObject?) = keep(a, b)

        fun a(a: E0_2?, b: Xb?) = keep(a, b)
    }
}

class H5_2 {
    companion object : LastCall() {
        fun a(a: H5_2?, b: m8_2?) = keep(a, b)
    }
}

class M5 {
    companion object : LastCall() {
        fun a(a: M5?, b: R1?) = keep(a, b)
    }
}

class N8_2 {
    companion object : LastCall() {
        fun a(a: b8_2?, b: e8_2?) = keep(a, b)
    }
}

class O0_2 {
    companion object : LastCall() {
        fun a(a: O0_2?, b: ApplicationExitInfo?) = keep(a, b)
    }
}

class R1

class Xb

class b8_2

class e8_2

class m8_2
