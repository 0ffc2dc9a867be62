/*
 * List of BinaryDataUrlResponseItem entries; subclassing ArrayList gives Gson a concrete element
 * type.
 */
package com.sollaren.customappbuilder.models

class BinaryDataUrlResponse: ArrayList<BinaryDataUrlResponseItem>()
