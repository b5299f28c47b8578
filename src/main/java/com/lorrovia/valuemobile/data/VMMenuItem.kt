/*
 * Mutable record of one menu entry: display text, image, enabled flag and call target.
 */
package com.lorrovia.valuemobile.data

/**
 * Only Enabled and Arg have defaults; Arg alone is nullable.
 */
data class VMMenuItem(
    var ItemName: String,
    var Description: String,
    var Image: Int,
    var Enabled: Boolean = false,
    var serviceName: String,
    var callName: String,
    var javaClass: Class<*>,
    var AppName: String,
    var Arg: String? = "")
