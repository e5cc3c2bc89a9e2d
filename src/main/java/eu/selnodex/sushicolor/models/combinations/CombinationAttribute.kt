package eu.selnodex.sushicolor.models.combinations

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * An attribute group of a product (for example a size) and its attributes. Combination.values
 * holds one attribute id per group, in group order.
 */
data class CombinationAttribute (
	@SerializedName("name")
	var name: String = "",
	@SerializedName("attributes")
	var attributes: ArrayList<Attribute> = arrayListOf()
	) : ApiClient.JSONConvertable {

	companion object {
		/**
		 * The combination whose values hold attributeId. Throws when there is none.
		 */
		fun getCombination(combinations: ArrayList<Combination>, attributeId: Int): Combination =
			combinations.first { it.values.contains(attributeId) }

		/**
		 * The combination whose values are attributeIds, one per group in group order. Throws when
		 * there is none.
		 */
		fun getCombination(combinations: ArrayList<Combination>, attributeIds: List<Int>): Combination =
			combinations.first { it.values == attributeIds }

		/**
		 * The attribute names of values, in the same order, or null when an id matches no
		 * attribute of attrs.
		 */
		fun getAttributesNames(values: IntArray, attrs: ArrayList<CombinationAttribute>): Array<String>? {
			val names = values.map { id ->
				attrs.flatMap { it.attributes }.firstOrNull { it.id == id }?.name ?: return null
			}
			return names.toTypedArray()
		}

		/**
		 * "group: attribute" for each id of values, joined by ", ", e.g. "Size: Big, Sauce: Soy".
		 * An id that matches no attribute is left out.
		 */
		fun getCombinationAndAttributesNames(values: IntArray, attrs: ArrayList<CombinationAttribute>): String =
			values.toList().mapNotNull { id ->
				attrs.firstOrNull { group -> group.attributes.any { it.id == id } }?.let { group ->
					group.name + ": " + group.attributes.first { it.id == id }.name
				}
			}.joinToString(", ")
	}
}
