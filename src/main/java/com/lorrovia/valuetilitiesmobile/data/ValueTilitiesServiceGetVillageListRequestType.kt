/*
 * Captures List<Village> as a reflect type through ClientConnection.TypeReference.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ValueTilitiesServiceGetVillageListRequestType: ClientConnection.TypeReference<List<Village>>() {
}
