/*
 * Holds one estate unit's name, description, location, owner and village.
 */
package com.lorrovia.valuetilitiesmobile.data

data class EstateUnit(
        var UnitName: String?,
        var UnitDescr: String?,
        var UnitLocation: String?,
        var OwnerName: String?,
        var Village: String?
)
