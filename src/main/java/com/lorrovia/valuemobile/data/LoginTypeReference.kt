/*
 * Fixes String as the type argument of ClientConnection.TypeReference.
 */
package com.lorrovia.valuemobile.data

class LoginTypeReference : ClientConnection.TypeReference<String>()
