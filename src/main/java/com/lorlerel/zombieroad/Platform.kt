package com.lorlerel.zombieroad

// ────────────────────────────────────────────────────────────────────────────
//  Platform köprüsü — tek bir arayüz; kodun geri kalanı platform
//  ayrıntılarından habersiz kalır. Varsayılanlar hiçbir şey yapmaz.
// ────────────────────────────────────────────────────────────────────────────
interface Platform {
    /**
     * Every method has a no-op default, so an implementation overrides only what its platform
     * supports.
     */
    fun loadingShown() {}
    fun initServices() {}
    /** Ödüllü reklam hazır mı? */
    fun rewardedReady(): Boolean = false
    /** Ödüllü reklamı göster; izlenirse onReward() çağrılır. */
    fun showRewarded(placement: String, onReward: () -> Unit): Boolean = false
    fun afterRunAd() {}
    fun reviewPreload() {}
    fun reviewMaybeAsk(): Boolean = false
    fun installUpdateIfReady() {}
    fun privacyRequired(): Boolean = false
    fun privacyOptions() {}
    /**
     * The default is true, so platforms without a permission model never prompt.
     */
    fun notificationsGranted(): Boolean = true
    fun requestNotifications() {}
}
