/*
 * Groups a company name, its default flag and its branch list.
 */
package com.lorrovia.valuemobile.data

data class UserCompany(
    var CompanyName: String? = null,
    var DefaultCo: Boolean = false,
    var BranchList: List<CompanyBranch>
)
