/*
 * Exposes the reader operations under plain names by forwarding each call, with its arguments and
 * default values unchanged, to the MidLevelApi method of the same name. No checks happen at this
 * level. Connection guards, word-length validation and mode validation all live in MidLevelApi, so
 * its exceptions reach the caller as they are.
 */
package com.accenture.biz.util.rfid.newland.api

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable

class HighLevelApi(private val midLevelApi: MidLevelApi) {

    /**
     * The empty default address is passed on as is, and MidLevelApi does not check for a
     * connection before connecting.
     */
    @Invocable
    fun connect(address: String = "") = midLevelApi.connect(address)

    @Invocable
    fun disconnect() = midLevelApi.disconnect()

    @Invocable
    fun setTagDecode(enabled: Boolean) = midLevelApi.setTagDecode(enabled)

    @Invocable
    fun clearAccessTagList() = midLevelApi.clearAccessTagList()

    @Invocable
    fun inventoryTag() = midLevelApi.inventoryTag()

    /**
     * Reports the reader's no-repeat setting, which setTagAccessOnce writes.
     */
    @Invocable
    fun isTagAccessOnce(): Boolean = midLevelApi.isTagAccessOnce()

    @Invocable
    fun setTagAccessOnce(once: Boolean) = midLevelApi.setTagAccessOnce(once)

    @Invocable
    fun startReadTag(memoryType: Int, wordOffset: Int, wordCount: Int, password: String = "") =
        midLevelApi.startReadTag(memoryType, wordOffset, wordCount, password)

    @Invocable
    fun stopAccessTag() = midLevelApi.stopAccessTag()

    @Invocable
    fun writeSingleTag(memoryType: Int, wordOffset: Int, words: String, uii: String, password: String = "") =
        midLevelApi.writeSingleTag(memoryType, wordOffset, words, uii, password)

    @Invocable
    fun lockSingleTag(target: Int, type: Int, uii: String, password: String = "") =
        midLevelApi.lockSingleTag(target, type, uii, password)

    @Invocable
    fun killSingleTag(uii: String, password: String = "") =
        midLevelApi.killSingleTag(uii, password)

    /**
     * Returns whatever Boolean the reader gives for the new mask.
     */
    @Invocable
    fun setMask(memoryType: Int, maskOffset: Int, maskBits: Int, maskPattern: String): Boolean =
        midLevelApi.setMask(memoryType, maskOffset, maskBits, maskPattern)

    @Invocable
    fun clearMask() = midLevelApi.clearMask()

    @Invocable
    fun setRadioChannel(channel: Int) = midLevelApi.setRadioChannel(channel)

    @Invocable
    fun getRadioChannel(): Int = midLevelApi.getRadioChannel()

    @Invocable
    fun setRadioPower(power: Double) = midLevelApi.setRadioPower(power)

    @Invocable
    fun getRadioPower(): Double = midLevelApi.getRadioPower()

    @Invocable
    fun setQValue(value: Int) = midLevelApi.setQValue(value)

    @Invocable
    fun getQValue(): Int = midLevelApi.getQValue()

    /**
     * Written with a block body, so it returns Unit and drops the Boolean result that
     * MidLevelApi.setBuzzerVolume returns.
     */
    @Invocable
    fun setBuzzerVolume(value: Int, persistent: Boolean = false) {
        midLevelApi.setBuzzerVolume(value, persistent)
    }

    @Invocable
    fun getBuzzerVolume(): Int = midLevelApi.getBuzzerVolume()

    @Invocable
    fun setSessionFlag(session: Int) = midLevelApi.setSessionFlag(session)

    @Invocable
    fun getSessionFlag(): Int = midLevelApi.getSessionFlag()

    /**
     * Reads this app's package version and needs no reader connection.
     */
    @Invocable
    fun getVersion(): String = midLevelApi.getVersion()

    @Invocable
    fun getBatteryLevel(): Int = midLevelApi.getBatteryLevel()

    /**
     * Goes straight to the controller in MidLevelApi, with no connection check, so it can be
     * called before connect.
     */
    @Invocable
    fun setDecodeTagEPC(type: Int) = midLevelApi.setDecodeTagEPC(type)

    @Invocable
    fun setTriggerMode(mode: Int) = midLevelApi.setTriggerMode(mode)

    @Invocable
    fun setSingleRead(enabled: Boolean) = midLevelApi.setSingleRead(enabled)

    @Invocable
    fun isSingleRead(): Boolean = midLevelApi.isSingleRead()

    @Invocable
    fun setScanKeyOutput(enabled: Boolean) = midLevelApi.setScanKeyOutput(enabled)

    @Invocable
    fun isScanKeyOutput(): Boolean = midLevelApi.isScanKeyOutput()

    @Invocable
    fun setReadEventMode(mode: Int) = midLevelApi.setReadEventMode(mode)

    /**
     * Forwards to the controller's continuous barcode scan with both arguments unchanged.
     */
    @Invocable
    fun startScanBarcode(sameInterval: Int, oneshot: Boolean) = midLevelApi.startScanBarcode(sameInterval, oneshot)

    @Invocable
    fun stopScanBarcode() = midLevelApi.stopScanBarcode()

    @Invocable
    fun setBarcodeEnabled(type: Int, enabled: Boolean) = midLevelApi.setBarcodeEnabled(type, enabled)

    /**
     * Only modes 0 and 1 are accepted downstream, and the default trigger of -1 is passed on
     * unchanged to both the RFID side and the barcode side.
     */
    @Invocable
    fun setTriggerReaderMode(mode: Int, trigger: Int = -1) = midLevelApi.setTriggerReaderMode(mode, trigger)
}
