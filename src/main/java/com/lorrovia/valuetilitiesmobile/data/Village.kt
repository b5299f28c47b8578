/*
 * Holds one village name and its description, both mutable and nullable.
 */
package com.lorrovia.valuetilitiesmobile.data

data class Village(
    var Village: String?, 
    var VillageDescr: String?)
