/*
 * Holds the fixed catalogue of storage plans, each with a quota in bytes, a price in rupees and
 * feature text, plus lookup by id and the purchasable list.
 */
package com.melmelor.cloudstorage.storageapp.data

/**
 * Binary units: GB is 1,073,741,824 bytes, so Free's 500 MB quota is 524,288,000 bytes.
 */
private const val GB = 1024L * 1024 * 1024
private const val MB = 1024L * 1024

/** A purchasable storage plan. */
enum class Plan(
    val id: String,
    val title: String,
    val quotaBytes: Long,
    val priceRupees: Int,
    val features: List<String>,
    val popular: Boolean = false,
    /** Only for testing payments — never sold directly. */
    val testOnly: Boolean = false,
) {
    Free("free", "Free", 500L * MB, 0, listOf("500 MB storage", "Upload any file type", "Share links")),
    Test("test", "Test", 1L * GB, 1, listOf("1 GB storage", "For testing UPI payments only"), testOnly = true),
    Basic("basic", "Basic", 25L * GB, 99, listOf("25 GB storage", "Everything in Free", "Room for thousands of photos")),
    Plus("plus", "Plus", 50L * GB, 149, listOf("50 GB storage", "Everything in Basic", "Great for photos and videos"), popular = true),
    Pro("pro", "Pro", 100L * GB, 259, listOf("100 GB storage", "Everything in Plus", "Back up a whole phone")),
    Premium("premium", "Premium", 500L * GB, 599, listOf("500 GB storage", "Everything in Pro", "Room for large video libraries")),
    Ultra("ultra", "Ultra", 1024L * GB, 999, listOf("1 TB storage", "Everything in Premium", "Lowest price per GB"));

    /**
     * Price alone decides this, and only Free has price 0, so Test counts as paid and is kept off
     * sale by testOnly instead.
     */
    val isFree: Boolean get() = priceRupees == 0

    /**
     * forSale keeps, in declaration order, Basic, Plus, Pro, Premium and Ultra.
     */
    companion object {
        /** A paid subscription lasts this many days. */
        const val PERIOD_DAYS = 30

        /**
         * A null or unknown id falls back to Free rather than failing.
         */
        fun byId(id: String?): Plan = entries.firstOrNull { it.id == id } ?: Free

        /** Paid plans offered for purchase — test-only plans are excluded. */
        val forSale: List<Plan> get() = entries.filter { !it.isFree && !it.testOnly }
    }
}
