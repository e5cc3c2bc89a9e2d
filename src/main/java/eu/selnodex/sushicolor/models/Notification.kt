package eu.selnodex.sushicolor.models

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * An in-app notification built by NotificationsService.getNotification. type picks the action,
 * menuId the bottom navigation item and targetElement the product or category id.
 */
data class Notification(
    val type: String = "",
    val menuId: Int = 0,
    var targetElement: Int = 0,
    val title: String = ""
) : ApiClient.JSONConvertable
