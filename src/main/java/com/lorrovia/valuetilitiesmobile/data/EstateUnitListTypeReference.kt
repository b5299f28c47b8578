package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

// Carries the generic type of JSON Array of EstateUnit items
class EstateUnitListTypeReference : ClientConnection.TypeReference<List<EstateUnit>>()
