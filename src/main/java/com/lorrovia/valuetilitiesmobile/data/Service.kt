/*
 * Pairs a service name with its description; both fields are mutable and nullable.
 */
package com.lorrovia.valuetilitiesmobile.data

data class Service(
    var ServiceName: String?,
    var Description: String?
) {

}
