/*
 * Turns scanner result broadcasts into BarcodeManager.Barcode objects through three receiver
 * holders. Each holder exposes an Android BroadcastReceiver through getReceiver, and
 * ScannerController.registerReceiver registers it on the scanner's output action. Every receiver
 * first checks SCAN_STATE and stops on "fail", then reads the raw bytes, the text and the type
 * extras. The trigger and continuous holders push each result to an IPostEvent callback. The
 * single-scan holder stores its result and raises a flag, for a caller that polls isFinish and
 * then calls getBarcode.
 */
package com.accenture.biz.util.rfid.newland.reader.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeReceiver {

    /**
     * Public so ScannerController.setBroadCastForScanning can tell the scanner to put the type and
     * the text under these exact extra keys; changing them here changes what the scanner is asked
     * to send.
     */
    public static final String PARAM_SCAN_BARCODE_TYPE = "SCAN_BARCODE_TYPE";
    public static final String PARAM_SCAN_BARCODE1 = "SCAN_BARCODE1";
    private final String PARAM_SCAN_RESULT_ONE_BYTES = "scan_result_one_bytes";
    private final String PARAM_SCAN_STATE = "SCAN_STATE";

    private final BarcodeManager m_bm;

    public BarcodeReceiver(BarcodeManager bm) {
        this.m_bm = bm;
    }

    /**
     * Trigger reading and scanning barcode
     */
    public class scanTriggerReceiver {
        /**
         * One Barcode is reused for every scan and handed to postBarcode each time, so the next
         * broadcast overwrites what a listener received, and a listener that keeps results must
         * copy the values. It is created through m_bm because Barcode is an inner class of
         * BarcodeManager.
         */
        private final BarcodeManager.Barcode barcode = m_bm.new Barcode();
        private final IPostEvent postEvent;

        public scanTriggerReceiver(IPostEvent post) {
            postEvent = post;
        }

        public BroadcastReceiver getReceiver() {
            return receiver;
        }

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("scanTriggerReceiver.onReceive", "start");

                // A failed read is only logged; no callback fires, so the listener hears nothing
                // for that pull.
                if ("fail".equals(intent.getStringExtra(PARAM_SCAN_STATE))) {
                    Log.d("scanTriggerReceiver.onReceive", "end(failure)");
                    return;
                }

                byte[] codedData = intent.getByteArrayExtra(PARAM_SCAN_RESULT_ONE_BYTES);
                String barcodeStr = intent.getStringExtra(PARAM_SCAN_BARCODE1);
                // Yields -1 when the broadcast carries no type extra.
                int barcodeType = intent.getIntExtra(PARAM_SCAN_BARCODE_TYPE, -1);

                barcode.setEncodedBarcode(codedData);
                barcode.setCharBarcode(barcodeStr);
                barcode.setBarcodeType(barcodeType);

                postEvent.postBarcode(barcode);
                Log.d("Post Status", "Send(CurrentBarcode:" + barcode.getCharBarcode() + ")");
                Log.d("scanTriggerReceiver.onReceive", "end");
            }
        };
    }

    /**
     * Single barcode Scanning
     */
    public class scanBarcodeReceiver {
        public BroadcastReceiver getReceiver() {
            return receiver;
        }

        /**
         * Raised on both failure and success, so it shows only that a reply arrived; nothing in
         * this class clears it.
         */
        AtomicBoolean isFinish = new AtomicBoolean(false);
        /**
         * A failed reply leaves this unchanged, so after a first failed scan isFinish is true
         * while getBarcode still returns null.
         */
        private BarcodeManager.Barcode barcode;
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("scanBarcodeReceiver.onReceive", "start");

                if ("fail".equals(intent.getStringExtra(PARAM_SCAN_STATE))) {
                    isFinish.set(true);
                    Log.d("scanBarcodeReceiver.onReceive", "end(failure)");
                    return;
                }

                byte[] codedData = intent.getByteArrayExtra(PARAM_SCAN_RESULT_ONE_BYTES);
                String barcodeStr = intent.getStringExtra(PARAM_SCAN_BARCODE1);
                int barcodeType = intent.getIntExtra(PARAM_SCAN_BARCODE_TYPE, -1);

                // A fresh Barcode for each success, unlike the other holders, so a result already
                // handed out is not overwritten by a later scan.
                barcode = m_bm.new Barcode();
                barcode.setEncodedBarcode(codedData);
                barcode.setCharBarcode(barcodeStr);
                barcode.setBarcodeType(barcodeType);

                // Set after the fields are filled; the atomic write lets a poller that sees true
                // also see the complete barcode.
                isFinish.set(true);
                Log.d("scanBarcodeReceiver.onReceive", "end(success)");
            }
        };

        public boolean isFinish() {
            return isFinish.get();
        }

        public BarcodeManager.Barcode getBarcode() {
            return barcode;
        }
    }

    /**
     * Continuous barcode scanning (the same data is not sent twice)
     */
    public class scanBarcodeContinuousReceiver {
        /**
         * Switched by setIntervalTimeZero; when true, the duplicate check in onReceive is active.
         */
        private boolean isIntervalTimeZero = false;
        private final BarcodeManager.Barcode barcode = m_bm.new Barcode();
        private final IPostEvent postEvent;

        public scanBarcodeContinuousReceiver(IPostEvent post) {
            postEvent = post;
        }

        public BroadcastReceiver getReceiver() {
            return receiver;
        }

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("scanBarcodeContinuousReceiver.onReceive", "start");

                if ("fail".equals(intent.getStringExtra(PARAM_SCAN_STATE))) {
                    Log.d("scanBarcodeContinuousReceiver.onReceive", "end(failure)");
                    return;
                }

                byte[] codedData = intent.getByteArrayExtra(PARAM_SCAN_RESULT_ONE_BYTES);
                String barcodeStr = intent.getStringExtra(PARAM_SCAN_BARCODE1);
                int barcodeType = intent.getIntExtra(PARAM_SCAN_BARCODE_TYPE, -1);

                // No continuous reading same barcode (set interval to 0)
                if (isIntervalTimeZero && barcode.getCharBarcode().equals(barcodeStr)) {
                    Log.d("Post Status", "Not Send(CurrentBarcode:" + barcode.getCharBarcode() + ")");
                    return;
                }

                barcode.setEncodedBarcode(codedData);
                barcode.setCharBarcode(barcodeStr);
                barcode.setBarcodeType(barcodeType);

                postEvent.postBarcode(barcode);
                Log.d("Post Status", "Send(CurrentBarcode:" + barcode.getCharBarcode() + ")");

                Log.d("scanBarcodeContinuousReceiver.onReceive", "end");
            }
        };

        public void setIntervalTimeZero(boolean isIntervalTimeZero) {
            this.isIntervalTimeZero = isIntervalTimeZero;
        }
    }

    /**
     * Interface for posting barcode result
     */
    public interface IPostEvent {
        /**
         * The trigger and continuous holders pass their one shared Barcode instance here on every
         * call.
         */
        void postBarcode(BarcodeManager.Barcode barcode);
    }
}
