/*
 * A server profile as this part of the product sees it: only its remarks (the name shown as the
 * notification title). Profiles are written by the larger product, stored as JSON per guid.
 */
package com.belvetec.ang.dto.entities

data class ProfileItem(
    val remarks: String
)
