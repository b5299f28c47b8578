/*
 * Supplies a ClientConnection.TypeReference for replies typed as nullable Boolean.
 */
package com.lorrovia.valuemobile.data

class JSONSecurityCheckTypeReference : ClientConnection.TypeReference<Boolean?>()
