package com.melmelor.cloudstorage.storageapp.ui.legal

/** Which legal document to show. */
enum class LegalDoc(val title: String) {
    /**
     * Each entry must also be mapped in sections(), whose when has no else branch.
     */
    Privacy("Privacy Policy"),
    Terms("Terms & Conditions"),
}
