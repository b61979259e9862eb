/*
 * DnsProvider.fromId maps a stored id back to its entry and falls back to ADGUARD.
 */
package com.belvetec.ang.ui.main

import org.junit.Assert.assertEquals
import org.junit.Test

class DnsProviderTest {
    @Test
    fun fromIdKnownAndUnknown() {
        assertEquals(DnsProvider.QUAD9, DnsProvider.fromId("quad9"))
        assertEquals(DnsProvider.CUSTOM, DnsProvider.fromId("custom"))
        assertEquals(DnsProvider.ADGUARD, DnsProvider.fromId("unknown"))
    }
}
