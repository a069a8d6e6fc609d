package com.lorlerel.zombieroad

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Local reminders, scheduled when the player leaves and cancelled on return. */
object Reminders {
    fun schedule(context: Context) {}
    fun cancel(context: Context) {}
    fun allowed(context: Context): Boolean = TODO()

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { TODO() }
    }
}
