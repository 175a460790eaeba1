/*
 * Batches inventory results and delivers them to in-process listeners and to system broadcasts,
 * using two handler threads. sendResult caches tags in mTagList. Once the configured count is
 * reached or the configured timeout fires, it posts the batch as MSG_SEND_RESULT to the first
 * thread. That thread forwards the batch as MSG_FINAL_SEND_RESULT to the second thread, which
 * applies the finder-mode delay and the RSSI bounds before calling listeners and broadcasting. In
 * finder mode, mCanSend and the second thread's queue allow only one batch in flight, and newer
 * batches are dropped meanwhile. SWR readings and misc events take separate broadcast paths, and
 * disableSender clears both queues and the cache.
 */
package com.elmeno.uhf.lib.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;

import com.elmeno.uhf.lib.serialport.utils.HexUtil;
import com.elmeno.uhf.lib.IUHFTagInventoryListener;
import com.elmeno.uhf.lib.TagInfo;
import com.elmeno.uhf.lib.UHFConstants;
import com.elmeno.uhf.lib.UHFManager;
import com.elmeno.uhf.lib.UHFParams;
import com.elmeno.uhf.lib.UHFReader;
import com.elmeno.uhf.lib.adapters.newland.urm500.SwrInfo;
import com.elmeno.uhf.lib.services.UHFSettingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultSender {
    private static final String TAG = "ResultSender";
    // Copied on write, so a listener may register or leave while a batch is being delivered.
    private final List<IUHFTagInventoryListener> mTagInvCallbackList = new CopyOnWriteArrayList<>();
    /**
     * Each event listener receives every sendEventCallback; null and duplicate registrations are
     * ignored.
     */
    private final List<UHFManager.IUHFMiscEventListener> mMiscEventCallbackList = new CopyOnWriteArrayList<>();
    private Context mContext;
    /**
     * Both handlers run SenderHandler on their own threads. mSenderHandler caches and hands off,
     * and mFinalSenderHandler does the final delivery, so a finder-mode sleep on the second thread
     * does not stop the first from dropping or caching new batches.
     */
    private Handler mSenderHandler, mFinalSenderHandler;
    /**
     * The synchronized wrapper covers single calls only. Compound steps such as add-then-count and
     * snapshot-then-clear also lock on the list itself, in sendResult and in the delay handler.
     */
    private final List<TagInfo> mTagList = Collections.synchronizedList(new ArrayList<TagInfo>());
    private UHFSettingService mSettingsService;
    private boolean mSenderEnable = true;
    /**
     * False while the final thread is processing a batch; in finder mode the first thread drops
     * new batches until it is true again.
     */
    private boolean mCanSend = true;
    private long mLastSendTime = 0;
    /**
     * Source of the RSSI-bound, finder-mode and extended-output settings; the sender count, the
     * timeout and the tag filter come from mSettingsService instead.
     */
    private UHFManager mUHFMgr;

    public ResultSender(Context context, UHFSettingService settingsService) {
        mContext = context;
        mSettingsService = settingsService;

        HandlerThread senderHandlerThread = new HandlerThread("SenderHandler", Process.THREAD_PRIORITY_FOREGROUND);
        senderHandlerThread.start();
        mSenderHandler = new SenderHandler(senderHandlerThread.getLooper());

        HandlerThread finalSenderHandlerThread = new HandlerThread("FinalSenderHandler", Process.THREAD_PRIORITY_FOREGROUND);
        finalSenderHandlerThread.start();
        mFinalSenderHandler = new SenderHandler(finalSenderHandlerThread.getLooper());
        mUHFMgr = UHFManager.getInstance(mContext);
    }

    /**
     * Null listeners and listeners already registered (by equals) are ignored, so one listener is
     * never called twice for the same batch.
     */
    public void registerInventoryListener(IUHFTagInventoryListener listener) {
        if (listener == null) {
            return;
        }
        Log.d(TAG, "---registerInventoryListener, before callback.count:=" + mTagInvCallbackList.size());
        if (mTagInvCallbackList.contains(listener)) {
            return;
        }
        mTagInvCallbackList.add(listener);

        Log.d(TAG, "---registerInventoryListener, after callback.count:=" + mTagInvCallbackList.size());
    }

    /**
     * Removing a null or unregistered listener leaves the list unchanged.
     */
    public void removeInventoryListener(IUHFTagInventoryListener listener) {
        mTagInvCallbackList.remove(listener);
        Log.d(TAG, "---removeInventoryListener, callback.count:=" + mTagInvCallbackList.size());
    }

    public void registerEventListener(UHFManager.IUHFMiscEventListener listener) {
        if (listener == null) {
            return;
        }
        if (mMiscEventCallbackList.contains(listener)) {
            return;
        }
        mMiscEventCallbackList.add(listener);
    }

    public void removeEventListener(UHFManager.IUHFMiscEventListener listener) {
        mMiscEventCallbackList.remove(listener);
    }

    /**
     * 按基础上下限RSSI值过滤，高于minRSSI, 要低于maxRSSI
     * @param tagInfos 标签
     * @return null or TagInfo[]
     */
    private TagInfo[] filterByRssiBaseline(TagInfo tagInfos[]) {
        // Null or empty input passes through unchanged, before any setting is read.
        if (tagInfos == null || tagInfos.length == 0) return tagInfos;
        // A bound of 0, the default, turns off that side of the filter.
        String minStr = mUHFMgr.getParam("RSSI_FILTER", "PARAM_MIN_RSSI", "0");
        String maxStr = mUHFMgr.getParam("RSSI_FILTER", "PARAM_MAX_RSSI", "0");

        TagInfo[] retVal = null;
        try {
            int minRSSI = Integer.parseInt(minStr);
            int maxRSSI = Integer.parseInt(maxStr);
            List<TagInfo> filterTags = new ArrayList<>();
            for(TagInfo tagInfo: tagInfos) {
                // Example: min -70 and max -40 keep a tag at -65 and drop tags at -80 or -30; with
                // both bounds at 0 every tag is kept.
                if ((minRSSI == 0 || tagInfo.RSSI >= minRSSI)
                        &&
                        (maxRSSI == 0 || tagInfo.RSSI <= maxRSSI)) {
                    filterTags.add(tagInfo);
                }
            }
            // When no tag passes, retVal stays null, and the final handler treats null as nothing
            // to send.
            if (!filterTags.isEmpty()) {
                TagInfo[] retTags = filterTags.toArray(new TagInfo[0]);
                if (retTags.length != tagInfos.length) {
                    Log.d(TAG, "---Filter tag by rssi value complete.");
                }
                retVal = retTags;
            }
        } catch (Exception ignore) {
        }
        // A non-numeric bound makes parseInt throw, the exception is swallowed, and null comes
        // back, so the whole batch is dropped.
        return retVal;
    }

    /**
     * 返回标签给调用者
     *
     * @param tagInfos    标签
     * @param resultBundle 携带信息
     */
    public void sendResult(TagInfo[] tagInfos, Bundle resultBundle) {
        // Locking on mTagList makes append, count and clear one step with respect to the delay
        // handler, which locks the same list.
        synchronized (mTagList) {
            if (UHFConstants.isNewlandPDA()) {
                // When isNewlandPDA holds and the extended output mode is anything but -1, caching
                // is skipped: the batch goes straight to the first thread without the count or
                // timeout being consulted.
                String param = mUHFMgr.getParam("EXTEND_OUTPUT_MODE", "PARAM_EXTEND_OUTPUT_MODE", String.valueOf(-1));
                int ex = Integer.parseInt(param);
                if (ex != -1) {
                    Message msg = Message.obtain(mSenderHandler, SenderHandler.MSG_SEND_RESULT, tagInfos);
                    msg.setData(resultBundle);
                    msg.sendToTarget();
                    return;
                }
            }
            if (mLastSendTime == 0) {
                mLastSendTime = System.currentTimeMillis();
            }
            mTagList.addAll(Arrays.asList(tagInfos));
            // nCount includes tags cached by earlier calls as well as this batch.
            int nCount = mTagList.size();
            String amount = mSettingsService.getParam("TAG_SENDER",  "PARAM_TAG_SENDER_COUNT", "30");
            int curSendCnt = Integer.parseInt(amount);
            // Enough tags cached: send them at once
            if (nCount >= curSendCnt) {
                // Example: the threshold is 30, 25 tags are cached and a batch of 10 arrives.
                // Since 35 >= 30, the pending timeout is cancelled and all 35 tags go out in one
                // message, not 30.
                mSenderHandler.removeMessages(SenderHandler.MSG_SEND_RESULT_DELAY);
                if (!mTagList.isEmpty()) {
                    TagInfo[] curSendTags = mTagList.toArray(new TagInfo[0]);
                    mTagList.clear();
                    Message msg = Message.obtain(mSenderHandler, SenderHandler.MSG_SEND_RESULT, curSendTags);
                    msg.setData(resultBundle);
                    msg.sendToTarget();
                    Log.d(TAG, String.format("---Send tags on count %d >= %d.", nCount, curSendCnt));
                }
            }
            // Otherwise send the cached tags after the configured timeout
            else {
                // Only one timeout is armed at a time. Its Bundle is the one from the call that
                // armed it, and later batches join the cache under that Bundle.
                if (!mSenderHandler.hasMessages(SenderHandler.MSG_SEND_RESULT_DELAY)) {
                    Message msg = Message.obtain(mSenderHandler, SenderHandler.MSG_SEND_RESULT_DELAY, null);
                    msg.setData(resultBundle);
                    String timeoutStr = mSettingsService.getParam("TAG_SENDER", "PARAM_TAG_SENDER_TIMEOUT", "100");
                    long timeout = Long.parseLong(timeoutStr);
                    // A timeout of 0 or less posts at once, so the delay handler drains whatever
                    // is cached on its next turn.
                    if (timeout > 0) {
                        mSenderHandler.sendMessageDelayed(msg, timeout);
                    } else {
                        msg.sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Synchronized on this object rather than on mTagList; the reading is never cached and is
     * handled by the SWR branch of SenderHandler.
     */
    public synchronized void sendResult(SwrInfo swrInfo) {
        Message msg = Message.obtain(mSenderHandler, SenderHandler.MSG_SEND_RESULT, swrInfo);
        msg.sendToTarget();
    }

    /**
     * Only called from the final thread. The start time is 0 when no Bundle was attached.
     */
    private void sendResultByBroadcast(TagInfo[] tagInfos, Bundle bundle) {
        if (tagInfos != null && tagInfos.length > 0) {
            long startTime = 0;
            if (bundle != null) {
                startTime = bundle.getLong("extra_start_reading_time");
            }
            Intent extIntent = new Intent("elmeno.intent.action.uhf.ACTION_RESULT_EX");
            extIntent.putExtra("tag_info", tagInfos);
            extIntent.putExtra("extra_start_reading_time", startTime);
            mContext.sendBroadcast(extIntent);
        }
    }

    /**
     * Sends the JSON string that SenderHandler builds from an SwrInfo; a null string sends
     * nothing.
     */
    public void sendResultByBroadcast(String info) {
        if (info != null) {
            Intent extIntent = new Intent("elmeno.intent.action.uhf.ACTION_SWR_RESULT");
            extIntent.putExtra("tag_info", info);
            mContext.sendBroadcast(extIntent);
            Log.d(TAG, "sendResultByBroadcast: ------");
        }
    }

    /**
     * The Parcelable goes under the same "tag_info" extra, with an action chosen by the caller;
     * null sends nothing.
     */
    public void sendResultByBroadcast(Parcelable parcelable, String broadcastAction) {
        Log.i(TAG, "start sendResultByBroadcast: " + broadcastAction);
        if (parcelable != null) {
            Intent extIntent = new Intent(broadcastAction);
            extIntent.putExtra("tag_info", parcelable);
            mContext.sendBroadcast(extIntent);
            Log.i(TAG, "end sendResultByBroadcast: " + broadcastAction);
        }
    }

    /**
     * Listeners run synchronously on the caller's thread, then the broadcast goes out whether or
     * not any listener exists. An exception from a listener ends the loop and skips the broadcast.
     */
    public void sendEventCallback(int eventType, Bundle bundle) {
        if (!mMiscEventCallbackList.isEmpty()) {
            for (UHFManager.IUHFMiscEventListener callback : mMiscEventCallbackList) {
                callback.onEventLog(eventType, bundle);
            }
        }
        Intent intent = new Intent("elmeno.intent.action.UHF_EVENT_REPORT");
        intent.putExtra("event_report_type", eventType);
        intent.putExtra("event_report_data", bundle);
        mContext.sendBroadcast(intent);
    }

    /**
     * One class serves both threads: msg.what picks the branch, so the handler a message is posted
     * to decides which thread does the work.
     */
    private class SenderHandler extends Handler {

        public static final int MSG_SEND_RESULT = 1;
        public static final int MSG_SEND_RESULT_DELAY = 2;
        public static final int MSG_FINAL_SEND_RESULT = 3;

        public SenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the final thread. mCanSend is cleared first so that the first thread drops
            // finder-mode batches during the sleep below.
            if (msg.what == MSG_FINAL_SEND_RESULT) {
                mCanSend = false;
                TagInfo[] tagInfos = (TagInfo[]) msg.obj;
                Bundle bundle = msg.getData();

                String finderModeStr = mUHFMgr.getParam("INV_FINDER_MODE", "PARAM_INV_FINDER_MODE", "0");
                if ("1".equals(finderModeStr)) {
                    // Example: a strongest tag at -58 gives a 500 ms sleep, and one at -45 gives
                    // none. The sleep holds this thread, so later final messages queue behind it.
                    int maxRSSI = calculateMaxRSSI(tagInfos);
                    int delayMs = calculateDelayMillTime(maxRSSI);
                    Log.d(TAG, "----Final delayMs:=" + delayMs);
                    if (delayMs > 0) {
                        try {
                            Thread.sleep(delayMs);
                        } catch (Exception e) {}
                    }
                }

                // The RSSI bounds apply after the sleep. If every tag is filtered out, mCanSend is
                // restored before returning; otherwise finder mode would keep dropping batches.
                tagInfos = filterByRssiBaseline(tagInfos);
                if (tagInfos == null || tagInfos.length == 0) {
                    mCanSend = true;
                    return;
                }
                sendResultByAPI(tagInfos);
                // When embedded, the broadcast is skipped and tags reach clients only through the
                // listeners.
                if (!UHFConstants.isEmbedInNewlandInnerUHFService(mContext)) {
                    sendResultByBroadcast(tagInfos, bundle);
                }
                mCanSend = true;
            }
            // Must come before the tag branch: both use MSG_SEND_RESULT, and the cast to TagInfo[]
            // there would throw for an SwrInfo.
            if (msg.what == MSG_SEND_RESULT && msg.obj instanceof SwrInfo) {
                // An SWR measurement is not a tag batch: it goes out as the SWR broadcast.
                SwrInfo swrInfo = (SwrInfo) msg.obj;
                try {
                    sendResultByBroadcast(new JSONObject().put("antenna", swrInfo.antenna)
                            .put("frequencyKhz", swrInfo.frequencyKhz).put("swr", swrInfo.swr).toString());
                } catch (JSONException e) {
                    Log.w(TAG, "SWR result not sent", e);
                }
                return;
            }
            if (msg.what == MSG_SEND_RESULT) {
                // Finder mode is read again for each message, so changing it takes effect with the
                // next batch.
                String finderModeStr = mUHFMgr.getParam("INV_FINDER_MODE", "PARAM_INV_FINDER_MODE", "0");
                if ("1".equals(finderModeStr)) {
                    // In finder mode, drop results while a final send is still pending
                    if (!mCanSend || mFinalSenderHandler.hasMessages(SenderHandler.MSG_FINAL_SEND_RESULT)) {
                        return;
                    }
                }

                TagInfo[] tagInfos = (TagInfo[]) msg.obj;
                Bundle bundle = msg.getData();

                // The batch is handed to the other thread rather than delivered here, so this
                // thread stays free to drop or accept batches while delivery sleeps.
                Message finalMessage = Message.obtain(mFinalSenderHandler, SenderHandler.MSG_FINAL_SEND_RESULT);
                finalMessage.obj = tagInfos;
                finalMessage.setData(bundle);
                finalMessage.sendToTarget();
            }

            if (msg.what == MSG_SEND_RESULT_DELAY) {
                // Runs on the first thread. Taking the same lock as sendResult means an append
                // cannot slip in between the snapshot and the removal.
                synchronized (mTagList) {
                    if (mTagList.isEmpty()) {
                        return;
                    }
                    Log.d(TAG, "---Send tags before, by delay, cache-count:=" + mTagList.size());
                    List<TagInfo> tagInfosList = new ArrayList<>(mTagList);
                    // removeAll removes by equals, so every snapshotted entry leaves the cache,
                    // including equal duplicates.
                    mTagList.removeAll(tagInfosList);
                    TagInfo[] curSendTags = tagInfosList.toArray(new TagInfo[0]);
                    Bundle bundle = msg.getData();
                    // Posted to this same handler, so the batch re-enters the MSG_SEND_RESULT
                    // branch and passes the finder-mode gate just like a count-triggered batch.
                    Message sendMsg = Message.obtain(this, MSG_SEND_RESULT, curSendTags);
                    sendMsg.setData(bundle);
                    sendMsg.sendToTarget();

                    String timeoutStr = mSettingsService.getParam("TAG_SENDER", "PARAM_TAG_SENDER_TIMEOUT", "100");
                    long timeout = Integer.parseInt(timeoutStr);
                    Log.d(TAG, String.format("---Send tags by delay:=%s(ms), tag-count:=[%d]", timeoutStr, curSendTags.length));

                    // While entries remain, the timer is re-armed with the same Bundle, so cached
                    // tags keep draining at the configured interval.
                    if (!mTagList.isEmpty()) {
                        Message delaySendMsg = Message.obtain(mSenderHandler, MSG_SEND_RESULT_DELAY, null);
                        delaySendMsg.setData(bundle);
                        mSenderHandler.sendMessageDelayed(delaySendMsg, timeout);
                        Log.d(TAG, String.format("---Send tags by delay:=%s(ms), recycle.", timeoutStr));
                    }
                }
            }
        }
    }

    /**
     * 直接把tagInfo对象返回给callback
     *
     * @param tagInfos 翻译好的标签对象
     */
    private void sendResultByAPI(TagInfo[] tagInfos) {
        // Null or empty batches stop here.
        if (tagInfos == null || tagInfos.length == 0) {
            Log.d(TAG, "---sendResultByAPI, tagInfos.length == 0, return.");
            return;
        }
        // With no listener nothing is delivered; the log line is written only in the embedded
        // case.
        if (mTagInvCallbackList.isEmpty()) {
            if (UHFConstants.isEmbedInNewlandInnerUHFService(mContext)) {
                Log.d(TAG, "---sendResultByAPI,No result's callback, return.");
            }
            return;
        }
        for (IUHFTagInventoryListener callback : mTagInvCallbackList) {
            // Each listener is isolated: its exception is logged and the remaining listeners still
            // receive the batch.
            try {
                callback.onReadingResult(tagInfos);
            } catch (Exception e) {
                Log.d(TAG, "sendResultByAPI failed.", e);
            }
        }
    }

    @Deprecated
    private String encodeStringBySettings(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // Mode 1, the default, and any unknown mode fall to the hex branch; if decoding throws,
        // the empty string is returned.
        int sendMode = mSettingsService.getIntParamValue("DATA_ENCODE", "PARAM_DATA_ENCODE", 1);
        String curSendData = "";
        Log.d(TAG, "Data encode:=" + sendMode);
        try {
            switch (sendMode) {
                case 4:
                    curSendData = new String(data, "UTF-8");
                    break;
                case 3:
                    curSendData = new String(data, "GBK");
                    break;
                case 2:
                    curSendData = new String(data, "US-ASCII");
                    break;
                default:
                    curSendData = HexUtil.bytes2HexString(data);
            }
        } catch (Exception e) {

        }
        return curSendData;
    }

    @Deprecated
    private boolean sendDataByAutoFill(String sendData) {
        if (TextUtils.isEmpty(sendData)) {
            Log.d(TAG, "Send data by AutoFill failed, data is null.");
            return false;
        }
        boolean retFlag = false;
        try {
            Intent autoFillIntent = new Intent("elmeno.action.senddata.ACTION_FILL");
            autoFillIntent.putExtra("SEND_DATA", sendData);
            retFlag = true;
        } catch (Exception e) {
            Log.w(TAG, "Send data by AutoFill failed", e);
        }
        return retFlag;
    }

    @Deprecated
    private boolean sendDataByEmulatorKey(String sendData) {
        if (TextUtils.isEmpty(sendData)) {
            return false;
        }
        boolean retFlag = false;
        try {
            Intent emulatorIntent = new Intent("elmeno.action.senddata.ACTION_EMULATE");
            emulatorIntent.putExtra("SEND_DATA", sendData);
            retFlag = true;
        } catch (Exception e) {
            Log.w(TAG, "Send data by emulate failed !, cause by : \n" + Log.getStackTraceString(e));
        }
        return retFlag;
    }

    private boolean sendCustomEmulateKey() {
        // A setting of 0 means no custom key, and nothing is sent.
        int customKeyCode = mSettingsService.getIntParamValue("OUTPUT_CUSTOM_EMULATE_KEY",
                "PARAM_OUTPUT_CUSTOM_EMULATE_KEY", 0);
        Log.d(TAG, "sende custom key: " + customKeyCode);
        if (customKeyCode == 0) {
            return false;
        }
        // The special-key table is tried first. If it yields 0, the virtual keyboard map supplies
        // the character for that key code, and 0 from both lookups ends the call.
        char keyCode = UHFParams.getSpecialKeyChar(customKeyCode);
        KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        if (keyCode == 0) {
            keyCode = (char) map.get(customKeyCode, 0);
        }
        if (keyCode == 0) {
            return false;
        }
        try {
            Thread.sleep(50);
            sendDataByEmulatorKey(String.valueOf(keyCode));
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Returns null when no tag survives, as filterByRssiBaseline does.
     */
    private TagInfo[] filterTags(TagInfo[] tagInfos) {
        if (tagInfos == null || tagInfos.length == 0) {
            return tagInfos;
        }
        // An empty configuration turns filtering off and returns the input as it is.
        String filterConfig = mSettingsService.getParam("TAG_FILTER", "PARAM_TAG_FILTER", "");

        if (TextUtils.isEmpty(filterConfig)) {
            return tagInfos;
        }

        UHFReader.BANK_TYPE bankType = UHFReader.BANK_TYPE.NONE;
        String data = "";
        boolean tagedFilter = true;
        try {
            // The configuration is JSON with "bank", "fdata" and "isInvert". An isInvert of 0
            // keeps matching tags, and any other value keeps non-matching ones. A parse failure
            // leaves the bank at NONE and normal mode on.
            JSONObject jObj = new JSONObject(filterConfig);
            int type = jObj.optInt("bank");
            data = jObj.optString("fdata");
            jObj.optString("startaddr");
            tagedFilter = (jObj.optInt("isInvert") == 0);
            try {
                bankType = UHFReader.BANK_TYPE.valueOf(type);
            } catch (Exception e) {

            }
        } catch (Exception ignore) {
        }

        List<TagInfo> filterTags = new ArrayList<>();
        for (TagInfo tags : tagInfos) {
            try {
                String curHexData = "";
                boolean filterEmpty = false;
                // USER and TID compare the embedded data, EPC compares the EPC bytes, and any
                // other bank gives an empty string.
                switch (bankType) {
                    case USER:
                        curHexData = HexUtil.bytes2HexString(Arrays.copyOfRange(tags.EmbededData, 0, tags.EmbededDatalen));
                        filterEmpty = true;
                        break;
                    case TID:
                        curHexData = HexUtil.bytes2HexString(Arrays.copyOfRange(tags.EmbededData, 0, tags.EmbededDatalen));
                        filterEmpty = true;
                        break;
                    case EPC:
                        curHexData = HexUtil.bytes2HexString(Arrays.copyOfRange(tags.EpcId, 0, tags.Epclen));
                        break;
                    default:
                        curHexData = "";
                        break;
                }
                Log.d(TAG, "curHexData:=" + curHexData);
                // For USER and TID, a tag with no embedded data is kept in both modes.
                if (filterEmpty && TextUtils.isEmpty(curHexData)) {
                    filterTags.add(tags);
                } else {
                    // Example: an fdata of "E200" keeps the EPC "E2001234" in normal mode and
                    // drops it when inverted. An empty value is dropped in normal mode and kept
                    // when inverted.
                    if (tagedFilter) {
                        if (TextUtils.isEmpty(curHexData)) {
                            continue;
                        }
                        if (curHexData.startsWith(data)) {
                            filterTags.add(tags);
                        }
                    } else {
                        if (TextUtils.isEmpty(curHexData)) {
                            filterTags.add(tags);
                        } else if (!curHexData.startsWith(data)) {
                            filterTags.add(tags);
                        }
                    }
                }
            } catch (Exception e) {
                // A tag whose data array is null, or whose length is negative, throws in
                // copyOfRange and is skipped.
                continue;
            }
        }

        if (filterTags.size() > 0) {
            TagInfo[] newTagInfos = new TagInfo[filterTags.size()];
            filterTags.toArray(newTagInfos);
            return newTagInfos;
        } else {
            return null;
        }
    }

    /**
     * Copies each tag into the com.elmeno.android.uhf form field by field. Returns null for an
     * empty input.
     */
    private com.elmeno.android.uhf.TagInfo[] changeToNewlandPattern(TagInfo[] orgInfos) {
        List<com.elmeno.android.uhf.TagInfo> tinfoList = new ArrayList<>();
        com.elmeno.android.uhf.TagInfo tagInfo;
        // A null orgInfos throws here.
        for (TagInfo info : orgInfos) {
            // Stays NONE when the tag has no protocol or its value has no match.
            com.elmeno.android.uhf.TagInfo.SL_TagProtocol protocol = com.elmeno.android.uhf.TagInfo.SL_TagProtocol.SL_TAG_PROTOCOL_NONE;
            try {
                if (info.protocol != null) {
                    protocol = com.elmeno.android.uhf.TagInfo.SL_TagProtocol.valueOf(info.protocol.value());
                }
            } catch (Exception ignore) {

            }
            tagInfo = new com.elmeno.android.uhf.TagInfo(info.AntennaID, info.Frequency, info.TimeStamp, info.EmbededDatalen, info.EmbededData,
                    info.Res, info.Epclen, info.PC, info.CRC, info.EpcId, info.Phase, protocol, info.ReadCnt, info.RSSI);
            tinfoList.add(tagInfo);
        }
        if (tinfoList.size() == 0) {
            return null;
        }
        return tinfoList.toArray(new com.elmeno.android.uhf.TagInfo[tinfoList.size()]);
    }

    // Returns the strongest RSSI of the given tags
    private int calculateMaxRSSI(TagInfo[] tagInfos) {
        // No tags gives 0.
        if (tagInfos == null || tagInfos.length == 0) {
            return 0;
        }
        int maxRSSI = 0;
        for (TagInfo tagInfo : tagInfos) {
            // 0 acts as unset, so the first tag always sets the value; for -72, -58 and -65 the
            // result is -58.
            if (maxRSSI == 0 || maxRSSI < tagInfo.RSSI) {
                maxRSSI = tagInfo.RSSI;
            }
        }

        return maxRSSI;
    }

    /**
     * Weaker signal gives a longer sleep: -50 gives 200 ms, -58 gives 500 ms, -70 gives 1000 ms,
     * -71 gives 2000 ms, and anything above -50 gives no sleep.
     */
    private int calculateDelayMillTime(int maxRSSI) {
        if (maxRSSI > -50) {
            return 0;
        } else if (maxRSSI >= -55) {
            return 200;
        } else if (maxRSSI >= -60) {
            return 500;
        } else if (maxRSSI >= -70) {
            return 1000;
        } else {
            return 2000;
        }
    }

    public void enableSender() {
        mSenderEnable = true;
    }

    /**
     * A handleMessage call already running finishes; only queued messages and the cache are
     * dropped, and a later sendResult starts caching again.
     */
    public void disableSender() {
        mSenderEnable = false;
        mSenderHandler.removeMessages(SenderHandler.MSG_SEND_RESULT);
        mSenderHandler.removeMessages(SenderHandler.MSG_SEND_RESULT_DELAY);
        mFinalSenderHandler.removeMessages(SenderHandler.MSG_FINAL_SEND_RESULT);
        mTagList.clear();
    }
}
