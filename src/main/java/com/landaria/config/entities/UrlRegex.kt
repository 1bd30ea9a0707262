/*
 * Holds one mutable string field, empty by default, with data-class equality and copy.
 */
package com.landaria.config.entities

data class UrlRegex(var Regex: String = "")
