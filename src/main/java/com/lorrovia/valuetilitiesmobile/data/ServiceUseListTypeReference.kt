package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

// Carries the generic type of JSON Array of ServiceUse items
class ServiceUseListTypeReference : ClientConnection.TypeReference<List<ServiceUse>>()
