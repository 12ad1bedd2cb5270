// Stand-in for Cloud Firestore's client, holding only what clearing its persistence needs; no registry here serves it.
package com.google.firebase.firestore

import android.content.Context

class FirebaseFirestore(@JvmField val b: Context, @JvmField val c: String, @JvmField val d: String)
