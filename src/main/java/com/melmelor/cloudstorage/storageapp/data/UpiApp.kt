package com.melmelor.cloudstorage.storageapp.data

import android.graphics.drawable.Drawable

/** A UPI-capable app found on the device (label + its icon). */
data class UpiApp(val packageName: String, val label: String, val icon: Drawable)
