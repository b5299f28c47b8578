/*
 * Groups a unit name, service name, comment, quantity and date string, all nullable.
 */
package com.lorrovia.valuetilitiesmobile.data

data class ServiceUse(
    var UnitName: String?,
    var ServiceName: String?,
    var Comment: String?,
    var Quantity: Int?,
    var ServiceDate: String?
) {

}
