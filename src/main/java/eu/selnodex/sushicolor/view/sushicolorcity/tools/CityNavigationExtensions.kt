package eu.selnodex.sushicolor.view.sushicolorcity.tools

/**
 * Process-wide tab and menu state; nothing here ever resets it.
 */
class CityNavigationExtensions {
    companion object {
        var actualTabSelected: String? = null
        var lastTabSelected: String? = null
        var OPEN_MENU: Boolean = false
    }
}
