/*
 * Bundles a company branch's name, address and contact details; every field is a nullable, mutable
 * string.
 */
package com.lorrovia.valuemobile.data

data class CompanyBranch(
    var CompanyName: String?,
    var BranchName: String?,
    var BranchDescription: String?,
    var Address1: String?,
    var Address2: String?,
    var Region: String?,
    var PostalCode: String?,
    var Country: String?,
    var Telephone: String?,
    var Fax: String?,
    var ContactName: String?

)
