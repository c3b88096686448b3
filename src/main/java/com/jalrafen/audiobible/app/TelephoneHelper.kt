/*
 * Watches the phone's call state and forwards each change to the subclass's handleCallStateChange.
 * On Android S and later it registers a TelephonyCallback, but only when READ_PHONE_STATE is
 * granted. On older versions it uses the deprecated PhoneStateListener. The isRegistered flag
 * makes repeated register and unregister calls no-ops, and unregister does nothing unless a
 * registration succeeded.
 */
package com.jalrafen.audiobible.app

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

abstract class TelephoneHelper(private val context: Context) {

    /**
     * The flag stays false on S and later when the permission is missing, so a later register call
     * tries the registration again.
     */
    private var isRegistered = false

    // Use the listener based approach for older Android versions and the callback based approach from version S
    @Suppress("DEPRECATION")
    private val _phoneStateListener: PhoneStateListener = object : android.telephony.PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            handleCallStateChange(state)
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private val _telephonyCallback: android.telephony.TelephonyCallback? = createCallback()

    private fun isReadPhoneStateGranted(): Boolean{
        // Zero is the value of PackageManager.PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == 0
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun createCallback(): android.telephony.TelephonyCallback? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return CallStateCallback()
        }
        return null
    }

    fun registerPhoneStateListener() {
        if(isRegistered){
            return
        }

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(_telephonyCallback != null && isReadPhoneStateGranted()){
                // Callbacks are delivered on the context's main executor, so handleCallStateChange
                // runs on the main thread.
                telephonyManager.registerTelephonyCallback(
                    context.mainExecutor,
                    _telephonyCallback
                )
                isRegistered = true
            }
        }
        else {
            @Suppress("DEPRECATION")
            telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            isRegistered = true
        }
    }

    fun unregisterPhoneStateListener(){
        if(!isRegistered){
            return
        }
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(_telephonyCallback != null){
                telephonyManager.unregisterTelephonyCallback(_telephonyCallback)
                isRegistered = false
            }
        }
        else {
            @Suppress("DEPRECATION")
            telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE)
            isRegistered = false
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private inner class CallStateCallback : android.telephony.TelephonyCallback(),
        android.telephony.TelephonyCallback.CallStateListener {
        /**
         * Both the S-and-later callback and the older listener end in the same abstract handler,
         * so subclasses never deal with the version split.
         */
        override fun onCallStateChanged(state: Int) {
            handleCallStateChange(state)
        }
    }

    /**
     * Handle state changes in the telephony environment.
     * @param state the state of the call as reported in the listener/callback
     */
    abstract fun handleCallStateChange(state: Int)
}
