/*
 * Supplies the List<EstateUnit> type that unitListRequest hands to Gson.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ValueTilitiesServiceGetUnitListRequestType: ClientConnection.TypeReference<List<EstateUnit>>() {
}
