/*
 * Gives Gson the List<Service> type used to decode service lists.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ServiceListType : ClientConnection.TypeReference<List<Service>>()
