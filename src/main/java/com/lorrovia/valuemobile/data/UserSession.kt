/*
 * Holds one user's session, which MyApp stores as JSON.
 */
package com.lorrovia.valuemobile.data

/**
 * Pwd is saved empty, and a null SessionID means not logged in.
 */
data class UserSession(
    var UserName: String,
    var Pwd: String,
    var CompanyName: String?,
    var BranchName: String?,
    var Client_Hostname: String,
    var Client_Ips: String,
    var Client_Osuser: String,
    var SessionID: String?
)
