/*
 * Holds one meter's reading, with every field mutable and nullable.
 */
package com.lorrovia.valuetilitiesmobile.data

data class MeterReading (
    var MeterNo: String?,
    var MeterType: Int?,
    var CurrentReading: Int?,
    var CurrentReadingGcsLoc: String?
)
