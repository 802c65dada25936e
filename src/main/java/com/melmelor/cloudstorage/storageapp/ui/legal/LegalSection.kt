package com.melmelor.cloudstorage.storageapp.ui.legal

/** One titled section of a policy document. */
data class LegalSection(val heading: String, val body: List<String>)
