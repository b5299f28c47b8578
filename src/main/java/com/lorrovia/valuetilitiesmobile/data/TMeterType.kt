/*
 * Distinguishes two kinds of meter; each ordinal follows declaration order.
 */
package com.lorrovia.valuetilitiesmobile.data

enum class TMeterType {
    Water,
    Electricity
}
