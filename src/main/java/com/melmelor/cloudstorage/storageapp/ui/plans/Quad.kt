package com.melmelor.cloudstorage.storageapp.ui.plans

/** Four values taken apart together, like [Pair] and [Triple]. */
internal data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
