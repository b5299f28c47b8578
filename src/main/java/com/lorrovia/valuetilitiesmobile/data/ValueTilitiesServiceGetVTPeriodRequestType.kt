/*
 * Supplies the String type that vtPeriodRequest hands to Gson.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ValueTilitiesServiceGetVTPeriodRequestType: ClientConnection.TypeReference<String>() {
}
