/*
 * Lists the DNS choices. Each pairs a DNS-over-HTTPS URL for remote resolution with an optional
 * plain resolver address for the VPN interface. fromId maps a stored ID back to an entry.
 */
package com.belvetec.ang.ui.main

enum class DnsProvider(
    val id: String,
    val remoteDnsValue: String,
    val vpnDnsValue: String?
) {
    ADGUARD(
        id = "adguard",
        remoteDnsValue = "https://dns.adguard-dns.com/dns-query",
        vpnDnsValue = "94.140.14.14"
    ),
    CLOUDFLARE(
        id = "cloudflare",
        remoteDnsValue = "https://cloudflare-dns.com/dns-query",
        vpnDnsValue = "1.1.1.1"
    ),
    GOOGLE(
        id = "google",
        remoteDnsValue = "https://dns.google/dns-query",
        vpnDnsValue = "8.8.8.8"
    ),
    QUAD9(
        id = "quad9",
        remoteDnsValue = "https://dns.quad9.net/dns-query",
        vpnDnsValue = "9.9.9.9"
    ),
    /**
     * CUSTOM has no preset values: its URL is empty and it has no VPN address.
     */
    CUSTOM(
        id = "custom",
        remoteDnsValue = "",
        vpnDnsValue = null
    );

    companion object {
        fun fromId(id: String): DnsProvider {
            // Unknown IDs fall back to ADGUARD; for example, fromId("foo") returns ADGUARD.
            return entries.firstOrNull { it.id == id } ?: ADGUARD
        }
    }
}
