/*
 * Fixes the ClientConnection.TypeReference generic to ServiceUse as a named, reusable class.
 */
package com.lorrovia.valuetilitiesmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ServiceUseTypeReference: ClientConnection.TypeReference<ServiceUse>()
