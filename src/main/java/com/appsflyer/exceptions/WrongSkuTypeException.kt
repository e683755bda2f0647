/*
 * An IllegalArgumentException subtype that adds nothing beyond its message.
 */
package com.appsflyer.exceptions

class WrongSkuTypeException(message: String) :
    IllegalArgumentException(message)
