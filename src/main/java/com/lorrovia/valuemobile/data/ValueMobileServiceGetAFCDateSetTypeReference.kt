/*
 * A named ClientConnection.TypeReference subclass whose type argument is AFCDateSet.
 */
package com.lorrovia.valuemobile.data

class ValueMobileServiceGetAFCDateSetTypeReference : ClientConnection.TypeReference<AFCDateSet>() {

}
