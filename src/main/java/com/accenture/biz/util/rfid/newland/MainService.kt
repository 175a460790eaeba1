/*
 * Runs as a bound Android service that gives the client a protocol stub and publishes the reader
 * API through it once the client's handshake completes. onBind creates the stub. onHandshaking
 * builds a HardwareController on that stub, layers MidLevelApi and HighLevelApi over the
 * controller and registers both in the stub's function store. onUnbind disposes the controller
 * first, then the stub.
 */
package com.accenture.biz.util.rfid.newland

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.accenture.biz.util.rfid.newland.api.HardwareController
import com.accenture.biz.util.rfid.newland.api.HighLevelApi
import com.accenture.biz.util.rfid.newland.api.MidLevelApi

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub

import org.json.JSONException

class MainService : Service() {

    /**
     * Null until a handshake completes and again after unbind, so onUnbind releases it with a safe
     * call.
     */
    private var mController: HardwareController? = null

    private lateinit var stub: ExternalServiceStub

    companion object {
        const val TAG = "RFID_POWERUPTOOL"
    }

    override fun onBind(intent: Intent): IBinder {
        Log.i(TAG, "onBind")
        stub = ExternalServiceStub.Builder(this)
            .setServiceName(MainService::class.java.name)
            .setOnHandshakingListener(this::onHandshaking)
            .build()
        return stub
    }

    private fun onHandshaking() {
        mController = HardwareController(stub)
        val midLevelApi = MidLevelApi(this, mController!!)
        val highLevelApi = HighLevelApi(midLevelApi)
        val helloParams = stub.helloParams
        try {
            if (helloParams != null && helloParams.length() > 0) {
                // The first hello parameter is read but its value is not used
                helloParams.getBoolean(0)
            }
        } catch (e: JSONException) {
            // ignore
        }
        stub.functionStore.add(highLevelApi)
        stub.functionStore.add(midLevelApi, "intrinsic.")

    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.i(TAG, "onUnbind")
        mController?.dispose()
        mController = null

        stub.dispose()
        // Returning false tells Android not to call onRebind on later binds.
        return false
    }
}
