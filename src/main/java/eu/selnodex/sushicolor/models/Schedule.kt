/*
 * Holds the opening hours and an extra time for each postal code, with JSON keys set through
 * SerializedName so Gson can fill them. The companion keeps one shared instance. getCPExtraTime
 * reads one of the fourteen postal-code fields from the instance it is called on and returns that
 * value converted to milliseconds.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

data class Schedule (
	@SerializedName("morning_start") var morningStart: Int = 0,
	@SerializedName("morning_end") var morningEnd: Int = 0,
	@SerializedName("afternoon_start") var afternoonStart: Int = 0,
	@SerializedName("afternoon_end") var afternoonEnd: Int = 0,
	@SerializedName("cp14001") var cp14001: Int = 0,
	@SerializedName("cp14002") var cp14002: Int = 0,
	@SerializedName("cp14003") var cp14003: Int = 0,
	@SerializedName("cp14004") var cp14004: Int = 0,
	@SerializedName("cp14005") var cp14005: Int = 0,
	@SerializedName("cp14006") var cp14006: Int = 0,
	@SerializedName("cp14007") var cp14007: Int = 0,
	@SerializedName("cp14008") var cp14008: Int = 0,
	@SerializedName("cp14009") var cp14009: Int = 0,
	@SerializedName("cp14010") var cp14010: Int = 0,
	@SerializedName("cp14011") var cp14011: Int = 0,
	@SerializedName("cp14012") var cp14012: Int = 0,
	@SerializedName("cp14013") var cp14013: Int = 0,
	@SerializedName("cp14014") var cp14014: Int = 0
) : ApiClient.JSONConvertable{
	companion object {
		/**
		 * Shared, mutable instance that starts with every field at 0 until other code assigns a
		 * loaded schedule.
		 */
		var actual : Schedule = Schedule()
	}

	override fun toJSON(): String {
		return super.toJSON()
	}

	// Extra time for the given postal code, in milliseconds
	fun getCPExtraTime(cp: Int): Int{
		val tiempo = when(cp){
			14001 -> this.cp14001
			14002 -> this.cp14002
			14003 -> this.cp14003
			14004 -> this.cp14004
			14005 -> this.cp14005
			14006 -> this.cp14006
			14007 -> this.cp14007
			14008 -> this.cp14008
			14009 -> this.cp14009
			14010 -> this.cp14010
			14011 -> this.cp14011
			14012 -> this.cp14012
			14013 -> this.cp14013
			14014 -> this.cp14014
			else -> 0
		}
		// The stored value is multiplied by 60000, so it is read as minutes: 15 gives 900000. A
		// postal code outside 14001–14014 gives 0.
		return (tiempo*1000*60)
	}
}
