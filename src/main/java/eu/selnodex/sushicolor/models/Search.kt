package eu.selnodex.sushicolor.models

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * Class containing search attributes
 */
data class Search (
	var sushiType: ArrayList<String> = ArrayList(),
	var ingredients: ArrayList<String> = ArrayList(),
	var description: String = "",
	var minPieces: Int = 1,
	var maxPieces: Int = 100
) : ApiClient.JSONConvertable
