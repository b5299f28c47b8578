/*
 * Fixes List<CompanyBranch> as the type argument that Gson parsing reads through type.
 */
package com.lorrovia.valuemobile.data

class CompanyBranchListTypeReference : ClientConnection.TypeReference<List<CompanyBranch>>()
