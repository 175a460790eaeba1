/*
 * Turns each remote call into an operation on the reader hardware held by a HardwareController.
 * Nearly every method first calls checkConnection, which throws a DeviceOperationException with
 * the ERR004 string when the controller reports no connection. Only after that does it ask the
 * controller for its reader connection, its barcode manager or its own barcode methods. The
 * exceptions are connect, which has no guard; disconnect, which checks the connection itself with
 * the same error; setDecodeTagEPC, which calls the controller directly; and getVersion, which
 * reads package data and touches no hardware.
 */
package com.accenture.biz.util.rfid.newland.api

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.accenture.biz.util.rfid.R

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException

class MidLevelApi(private val context: Context, private val controller: HardwareController) {

    init {
        Log.i("newlands", "MidLevelApi init")
    }

    /**
     * Skips the connection guard so it can be the first call, and the empty default address is
     * handed to the controller as is.
     */
    @Invocable
    fun connect(address: String = "") {
        Log.i("newlands", "connect")
        controller.connect(address)
    }

    /**
     * Fails with the no-connection error when already disconnected instead of doing nothing.
     */
    @Invocable
    fun disconnect() {
        if (!controller.isConnected()) {
            throw DeviceOperationException(context.getString(R.string.ERR004))//No connection
        }
        controller.disconnect()
    }

    @Invocable
    fun setTagDecode(enabled: Boolean) {
        checkConnection()
        // The reader connection is fetched from the controller on every call rather than kept, so
        // each call uses whatever connection the controller holds at that moment.
        controller.getReaderConnection().setTagDecode(enabled)
    }

    @Invocable
    fun clearAccessTagList() {
        checkConnection()
        controller.getReaderConnection().clearAccessTagList()
    }

    @Invocable
    fun inventoryTag() {
        checkConnection()
        controller.getReaderConnection().startInventoryTag()
    }

    @Invocable
    fun isTagAccessOnce(): Boolean {
        checkConnection()
        return controller.getReaderConnection().isNoRepeat()
    }

    @Invocable
    fun setTagAccessOnce(once: Boolean) {
        checkConnection()
        controller.getReaderConnection().setNoRepeat(once)
    }

    @Invocable
    fun startReadTag(memoryType: Int, wordOffset: Int, wordCount: Int, password: String = "") {
        checkConnection()
        controller.getReaderConnection().startReadTag(memoryType, wordOffset, wordCount, password)
    }

    @Invocable
    fun stopAccessTag() {
        checkConnection()
        controller.getReaderConnection().stopReadTag()
    }

    @Invocable
    fun writeSingleTag(memoryType: Int, wordOffset: Int, words: String, uii: String, password: String = "") {
        checkConnection()
        // The string is converted only after the connection check, so a disconnected call fails
        // with ERR004 before the data is examined.
        val bytes: ByteArray = BinaryConverter.toBytes(words)
        // Data is written in whole words, so the byte count must be even: 4 bytes pass and are
        // written as two words from wordOffset, while 3 bytes throw IllegalArgumentException
        // before anything reaches the reader.
        if (bytes.size % 2 != 0) {
            throw IllegalArgumentException("'words' must be specified in words")
        }
        controller.getReaderConnection().startWriteTag(memoryType, wordOffset, bytes, uii, password)
    }

    @Invocable
    fun lockSingleTag(target: Int, type: Int, uii: String, password: String = "") {
        checkConnection()
        controller.getReaderConnection().lockTag(target, type, uii, password)
    }

    @Invocable
    fun killSingleTag(uii: String, password: String = "") {
        checkConnection()
        controller.getReaderConnection().killTag(uii, password)
    }

    @Invocable
    fun setMask(memoryType: Int, maskOffset: Int, maskBits: Int, maskPattern: String): Boolean {
        checkConnection()
        return controller.getReaderConnection().setTagAccessMask(memoryType, maskOffset, maskBits, maskPattern)
    }

    @Invocable
    fun clearMask() {
        checkConnection()
        controller.getReaderConnection().clearTagAccessMask()
    }

    @Invocable
    fun setRadioChannel(channel: Int) {
        checkConnection()
        controller.getReaderConnection().setRadioChannel(channel)
    }

    @Invocable
    fun getRadioChannel(): Int {
        checkConnection()
        return controller.getReaderConnection().getRadioChannel()
    }

    @Invocable
    fun setRadioPower(power: Double) {
        checkConnection()
        controller.getReaderConnection().setRadioPower(power)
    }

    @Invocable
    fun getRadioPower(): Double {
        checkConnection()
        return controller.getReaderConnection().getRadioPower()
    }

    @Invocable
    fun setQValue(value: Int) {
        checkConnection()
        controller.getReaderConnection().setQValue(value)
    }

    @Invocable
    fun getQValue(): Int {
        checkConnection()
        return controller.getReaderConnection().getQValue()
    }

    /**
     * JvmOverloads adds a one-argument overload for Java callers with persistent set to false, and
     * the reader's Boolean result is returned.
     */
    @Invocable
    @JvmOverloads
    fun setBuzzerVolume(value: Int, persistent: Boolean = false): Boolean {
        checkConnection()
        return controller.getReaderConnection().setBuzzerVolume(value, persistent)
    }

    @Invocable
    fun getBuzzerVolume(): Int {
        checkConnection()
        return controller.getReaderConnection().getBuzzerVolume()
    }

    @Invocable
    fun setSessionFlag(session: Int) {
        checkConnection()
        controller.getReaderConnection().setSessionFlag(session)
    }

    @Invocable
    fun getSessionFlag(): Int {
        checkConnection()
        return controller.getReaderConnection().getSessionFlag()
    }

    @Invocable
    fun getBatteryLevel(): Int {
        checkConnection()
        return controller.getReaderConnection().getBatteryLevel()
    }

    @Invocable
    fun setReadEventMode(mode: Int) {
        checkConnection()
        controller.getReaderConnection().setReadEventMode(mode)
    }

    /**
     * No connection check here, and the call goes to the controller rather than to the reader
     * connection.
     */
    @Invocable
    fun setDecodeTagEPC(type: Int) {
        controller.setDecodeTagEPC(type)
    }

    @Invocable
    fun setTriggerMode(mode: Int) {
        checkConnection()
        controller.getReaderConnection().setTriggerMode(mode)
    }

    @Invocable
    fun setSingleRead(enabled: Boolean) {
        checkConnection()
        controller.getReaderConnection().setSingleRead(enabled)
    }

    @Invocable
    fun isSingleRead(): Boolean {
        checkConnection()
        return controller.getReaderConnection().isSingleRead()
    }

    @Invocable
    fun setScanKeyOutput(enabled: Boolean) {
        checkConnection()
        controller.getReaderConnection().setScanKeyOutput(enabled)
    }

    @Invocable
    fun isScanKeyOutput(): Boolean {
        checkConnection()
        return controller.getReaderConnection().isScanKeyOutput()
    }

    @Invocable
    fun startScanBarcode(sameInterval: Int, oneshot: Boolean) {
        checkConnection()
        controller.startScanBarcodeContinuous(sameInterval, oneshot)
    }

    @Invocable
    fun stopScanBarcode() {
        checkConnection()
        controller.stopScanBarcode()
    }

    @Invocable
    fun setBarcodeEnabled(type: Int, enabled: Boolean) {
        checkConnection()
        // The controller takes the flag as an integer, so true becomes 1 and false becomes 0.
        controller.setBarcodeEnabled(type, if (enabled) 1 else 0)
    }

    @Invocable
    fun setTriggerReaderMode(mode: Int, trigger: Int = -1) {
        checkConnection()
        // Mode 0 routes the trigger to the RFID reader, mode 1 to the barcode scanner
        if (mode != 0 && mode != 1) {
            // Any other mode, such as 2, is rejected with the ERR005 message. Because this runs
            // after checkConnection, a disconnected call reports ERR004 whatever the mode.
            throw DeviceOperationException(context.getString(R.string.ERR005))//invalid reader mode
        }
        // Both sides get the same trigger and exactly one is switched on: mode 0 passes true to
        // the RFID reader and false to the barcode manager, and mode 1 does the reverse.
        controller.getReaderConnection().setRFIDTriggerReaderMode(
            trigger,
            mode == 0)
        controller.getBarcodeManager().setBarcodeTriggerReaderMode(
            trigger,
            mode == 1)
    }

    @Invocable
    fun getVersion(): String {
        // Works without a connection, since it reads only this app's own package information.
        val packageManager: PackageManager = context.packageManager
        return try {
            packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException){
            e.printStackTrace()
            "(unknown)"
        }
    }

    /**
     * Shared guard for the reader methods, which throws before any reader call, so nothing is sent
     * to the hardware while the controller reports no connection.
     */
    private fun checkConnection() {
        if (!controller.isConnected()) {
            throw DeviceOperationException(context.getString(R.string.ERR004)) // no connection
        }
    }
}
