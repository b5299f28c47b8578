/*
 * Pairs a role with service and method names, all non-null strings.
 */
package com.lorrovia.valuemobile.data

data class JSONSecurity(var UserRole: String,
                        var ServiceName: String,
                        var MethodName: String
)
