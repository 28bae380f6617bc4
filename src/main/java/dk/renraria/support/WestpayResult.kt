package dk.renraria.support

data class WestpayResult(
    val spdhReachable: Boolean,     // port 36598 — auktorisation
    val pplReachable: Boolean,      // port 11050 — konfiguration
    val ftpBanner: String,          // modtaget FTP-banner
    val bannerLooksValid: Boolean   // banner matcher ^2[0-9][0-9].*
) {
    // Fejler hvis en forbindelse mangler ELLER banneret ikke ser ud som en gyldig FTP-tekst
    val ok: Boolean get() = spdhReachable && pplReachable && bannerLooksValid

    /**
     * The order matters: "both blocked" must be checked before either single port, and the banner
     * only counts once both ports are open.
     */
    fun status(): String = when {
        ok -> "OK"
        !spdhReachable && !pplReachable -> "FEJL — ingen forbindelse"
        !spdhReachable -> "FEJL — port 36598 (auktorisation) blokeret"
        !pplReachable  -> "FEJL — port 11050 (konfiguration) blokeret"
        !bannerLooksValid -> "FEJL — port åben men FTP-banner ugyldig"
        else -> "FEJL"
    }
}
