/*
 * Carries period, year and current date-time values as plain nullable strings, with no date
 * parsing.
 */
package com.lorrovia.valuemobile.data

data class AFCDateSet(
    var PeriodType: String?,
    var CurrentPeriod: String?,
    var CurrentYear: String?,
    var CurrentFullPeriod: String?,
    var PeriodStartDate: String?,
    var PeriodEndDate: String?,
    var YearStartDate: String?,
    var YearEndDate: String?,
    var CurrentDateTime: String?

)
