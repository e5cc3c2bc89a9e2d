/*
 * Receives Firebase push messages, turns their fields into Notification values, and shows each as
 * a system notification whose tap reopens MainActivity with the notification as JSON. A shared
 * LiveData carries a Notification to the activity that last called listenNotifications.
 * processNotification then picks a bottom navigation tab, sets menu state in TabMenuFragment, or
 * opens product details, and afterwards resets the LiveData to null. Both showing and processing
 * happen only while Customer.actual.id is not 0. New tokens are saved in preferences and, for a
 * logged-in customer, passed with the previous token to CustomerRepository.
 */
package eu.selnodex.sushicolor.services.plugings

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Notification
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.product.ProductDetailActivity
import eu.selnodex.sushicolor.view.components.AppBottomNavigationView
import eu.selnodex.sushicolor.view.fragments.menu_fragment.TabMenuFragment
import eu.selnodex.sushicolor.view.tools.NavigationExtensions.Companion.OPEN_MENU

import org.jetbrains.anko.startActivity

class NotificationsService : FirebaseMessagingService() {

    companion object{
        /**
         * Holds the pending notification for the registered activity. Observers also receive null,
         * which processNotification ignores.
         */
        var notificationListener= MutableLiveData<Notification>()
        /**
         * Keeps the single observer added by listenNotifications so a later call can remove it
         * first.
         */
        var actualObserver: Observer<Notification?>?=null
        /**
         * Maps a target code to a Notification. Codes 1, 3, 4 and 5 give type "9" with a tab id, 6
         * gives product type "8", 7 gives category type "7", 11 gives type "11" with element 0,
         * and anything else gives "10". For example, target "7" with targetElemento "42" yields
         * Notification("7", R.id.menu, 42, title). For 6 and 7, a null targetElemento throws at
         * the !!, and non-numeric text throws NumberFormatException.
         */
        fun getNotification(
            target: String,
            targetElemento: String?,
            title: String,
        ): Notification {
            return when (target) {
                "1" -> {
                    Notification("9", R.id.search, title = title)
                }

                "3" -> {//offers
                    Notification("9", R.id.offers, title = title)
                }

                "4" -> {
                    Notification("9", R.id.account, title = title)
                }

                "5" -> { //orders
                    Notification("9", R.id.order, title = title)
                }

                "6" -> { //producto
                    Notification("8", targetElement = targetElemento!!.toInt(), title = title)
                }

                "7" -> {//categoria
                    Notification("7", R.id.menu, targetElemento!!.toInt(), title)
                }

                "11" -> {//order_change
                    Notification("11", R.id.menu, 0, title)
                }

                else -> {
                    Notification("10", title = title)
                }
            }
        }

        /**
         * The observer is tied to the activity's lifecycle, and any earlier observer is removed,
         * so only the newest activity reacts.
         */
        fun listenNotifications(activity: AppCompatActivity){
            if(actualObserver!=null){
                notificationListener.removeObserver(actualObserver!!)
            }
            actualObserver=object : Observer<Notification?>{
                override fun onChanged(notification: Notification?) {
                    processNotification(activity,notification)
                }
            }
            notificationListener.observe(activity,actualObserver!!)
        }

        fun processNotification(activity: AppCompatActivity, notification: Notification?){
            // A null value or a logged-out customer skips everything, including the reset to null
            // at the end.
            if(notification!=null && Customer.actual.id!=0) {
                when (notification.type) {
                    "9" -> {
                        activity.findViewById<AppBottomNavigationView>(R.id.bottom_nav).selectedItemId =
                            notification.menuId
                    }
                    "11" -> {

                        // The menu state is static and is set to an empty Category before the tab
                        // is selected.
                        OPEN_MENU=true
                        TabMenuFragment.category= Category()
                        activity.findViewById<AppBottomNavigationView>(R.id.bottom_nav).selectedItemId =
                            notification.menuId
                    }
                    "7" -> {
                        // A target of 35 skips the lookup and opens the menu with an empty
                        // Category.
                        if(notification.targetElement!=35) {
                            var categoryID = 0
                            // Looks for the target among the subcategories of every top-level
                            // category, and the last match wins. For example, if 42 is a
                            // subcategory of category 5, this gives category 5 with subCategory
                            // 42.
                            Category.all.forEach { category ->
                                category.categories.forEach { sub ->
                                    if (sub.id == notification.targetElement)
                                        categoryID = category.id
                                }
                            }
                            // With no parent found, the target is treated as a top-level category,
                            // and the notification itself is changed. An unmatched 12 becomes
                            // Category(12) with subCategory 0.
                            if (categoryID==0) {
                                categoryID=notification.targetElement
                                notification.targetElement=0
                            }
                            OPEN_MENU=true
                            TabMenuFragment.category=Category(categoryID)
                            TabMenuFragment.subCategory=notification.targetElement

                            activity.findViewById<AppBottomNavigationView>(R.id.bottom_nav).selectedItemId =
                                notification.menuId
                        }else{
                            OPEN_MENU=true
                            TabMenuFragment.category=Category()
                            activity.findViewById<AppBottomNavigationView>(R.id.bottom_nav).selectedItemId =
                                notification.menuId
                        }
                    }
                    "8" -> {
                        // Opens product details with the product id passed as the "productId"
                        // extra.
                        activity.startActivity<ProductDetailActivity>("productId" to notification.targetElement)

                    }
                }

                // postValue applies on the main thread later, so the null arrives after this
                // handling ends.
                notificationListener.postValue(null)
            }
        }

    }

    /**
     * An order message needs id_order, state_changed and state to build a type "11" notification;
     * if any is missing, nothing is shown. Other messages need "target" and a notification body,
     * or the !! throws.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        var noti: Notification? = null
        // For order messages, the order named by id_order, when it is in Customer.actual.orders,
        // has its state updated in memory before notifying.
        if (remoteMessage.data["type"] != null && remoteMessage.data["type"] == "order") {
            if (remoteMessage.data["id_order"] != null && remoteMessage.data["state_changed"] != null && remoteMessage.data["state"] != null) {
                val order =
                    Customer.actual.orders.firstOrNull { it.id == remoteMessage.data["id_order"]!!.toInt() }
                order?.state = remoteMessage.data["state"]!!.toInt()
                order?.stateChanged = remoteMessage.data["state_changed"]!!.toInt()
                // getNotification ignores the element argument for target "11".
                noti =
                    getNotification("11", R.id.menu.toString(), remoteMessage.notification?.body!!)
            }
        } else {
            noti = getNotification(
                remoteMessage.data["target"]!!,
                remoteMessage.data["target_elemento"],
                remoteMessage.notification?.body!!,
            )
        }
        if (noti != null) {
            showLocalNotification(noti)
        }
        // Posting null clears any pending value after every message, whether or not it was shown.
        notificationListener.postValue(null)
    }

    override fun onNewToken(token: String) {
        // The first token arrives with no stored one, so oldToken is null then.
        val oldToken = App.appPref.getString("notification_token", null)
        // commit writes synchronously, so the new token is stored before subscribing.
        App.appPrefEdit.putString("notification_token", token).commit()
        // Subscribes only for a logged-in customer whose token actually changed.
        if (Customer.actual.id!=0&&oldToken != token) {
            CustomerRepository(context = this).subscribeToNotifications(token, oldToken)
        }
    }

    private fun showLocalNotification(not: Notification) {
        // Before Android O, or when logged out, no notification is shown at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O&&Customer.actual.id!=0) {

            val name = getString(R.string.notification_channel)
            val descriptionText = getString(R.string.notification_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Channel id "1" must match the id given to the builder below.
            val mChannel = NotificationChannel("1", name, importance)
            mChannel.description = descriptionText
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)

            // Create an explicit intent for an Activity in your app
            val intent = Intent(this, MainActivity::class.java).setAction("Notification")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

            // The tapped notification reaches MainActivity as this JSON extra.
            intent.putExtra("notification",not.toJSON())

            // FLAG_ONE_SHOT lets this intent be sent only once. A request code per notification
            // content keeps an unread notification's intent from being handed to the next one.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                this, not.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
            )

            var builder = NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(not.title)
                .setAutoCancel(true)
            // Type "10", an unknown target, gets no tap action, and the notification only
            // dismisses.
            if (not.type != "10")
                builder.setContentIntent(pendingIntent)

            // toInt keeps the low 32 bits of the time, so ids may be negative. Two posts in the
            // same millisecond share an id, and the later one replaces the earlier.
            with(notificationManager) {
                // notificationId is a unique int for each notification that you must define
                notify(System.currentTimeMillis().toInt(), builder.build())
            }
        }
    }
}
