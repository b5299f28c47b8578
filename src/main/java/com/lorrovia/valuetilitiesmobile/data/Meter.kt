/*
 * Holds one meter's number, type, group and location, and its reading data: last invoiced
 * readings, current reading details, estimate flag and previous reading. Every field is nullable.
 */
package com.lorrovia.valuetilitiesmobile.data

data class Meter(
    var MeterNo: String?,
    var MeterType: Int?,
    var MeterGroup: Int?,
    var VillageOrUnit: String?,
    var Village: String?,
    var MeterLocation: String?,
    var LastInvFromReading: Int?,
    var LastInvToReading: Int?,
    var CurrentReading: Int?,
    var CurrentReadingDate: String?,
    var CurrentReadingGcsLoc: String?,
    var CurrentReadingBy: String?,
    var EstimatedReading: Boolean?,
    var PreviousReading: Int?
)
