/*
 * Immutable entry holding a type code, coordinate, description and optional update time.
 */
package com.dorritec.polnav.mobile.manager

import app.guidance.Coordinate

data class TREListItemContent(val type:Int, val coordinate:Coordinate, val description:String, val updateTime:String?)
