/*
 * Subclasses ClientConnection.TypeReference with List<Meter> fixed as its type argument.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class MeterListType : ClientConnection.TypeReference<List<Meter>>()
