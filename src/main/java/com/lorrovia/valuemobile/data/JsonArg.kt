/*
 * Pairs an argument name with a value of any non-null type.
 */
package com.lorrovia.valuemobile.data

data class JsonArg(
    var argName: String,
    var argVal: Any
)
