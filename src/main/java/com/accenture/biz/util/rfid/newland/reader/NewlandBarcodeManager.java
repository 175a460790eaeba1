/*
 * Drives a barcode scanner through ScannerController and offers one-shot scans, continuous scans,
 * symbology enabling, trigger-key selection, read-feedback settings and charset selection. The
 * constructor powers the scanner on, selects API scan mode, registers a trigger receiver and a
 * data receiver, and leaves the scanner in Continuous trigger mode. Each scan method unregisters
 * the trigger receiver, registers its own receiver, and puts the trigger receiver back when it
 * ends. The flag m_isStartScanContinuous records whether a continuous scan holds the scanner: a
 * one-shot scan is refused while it is set. stopScanBarcode and dispose use the same flag to
 * decide whether there is anything to undo.
 */
package com.accenture.biz.util.rfid.newland.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.accenture.biz.util.rfid.R;
import com.accenture.biz.util.rfid.newland.reader.barcode.BarcodeManager;
import com.accenture.biz.util.rfid.newland.reader.barcode.BarcodeReceiver;
import com.accenture.biz.util.rfid.newland.reader.barcode.DataReceiver;
import com.accenture.biz.util.rfid.newland.reader.barcode.ScannerController;

import java.util.HashMap;

import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;

/**
 * Newland バーコードマネージャークラス.
 *
 */
public class NewlandBarcodeManager {
    private final String className = "NewlandBarcodeManager";
    /**
     * Threshold that splits CharacterCode indices into two groups. Indices below it are sent to
     * the scanner as they are. An index at or above it is sent as index 5 together with the
     * charset name.
     */
    public static final int CHARACTER_OTHER = 100;

    /**
     * Becomes true once a continuous receiver is registered and false again after stopScanBarcode
     * releases the trigger. startScanBarcode checks it to refuse a one-shot scan.
     */
    private boolean m_isStartScanContinuous;
    private final Context m_ctx;
    private final ScannerController m_sc;
    private final BarcodeReceiver m_br;
    /**
     * Receiver of the running continuous scan. Each startScanBarcodeContinuous call replaces it,
     * and stopScanBarcode unregisters it.
     */
    private BroadcastReceiver m_continuousReceiver;
    private final DataReceiver m_dataReceiver;

    /**
     * コンストラクタ.
     * @param ctx コンテキスト
     * @param iPost リスナー
     */
    public NewlandBarcodeManager(Context ctx, BarcodeReceiver.IPostEvent iPost) {
        this.m_ctx = ctx;
        m_sc = ScannerController.getInstance(ctx);
        // m_bm is set by a field initializer, so it already holds its value when the constructor
        // body runs, even though it is declared further down.
        m_br = new BarcodeReceiver(m_bm);

        m_sc.setScanPower(true);

        //スキャンモードをAPI経由に設定する
        m_sc.setScanModeToViaAPI();
        //一回の読み取り時間の間隔を設定する。
        m_sc.setScanInterval(500);
        m_sc.setBroadCastForScanning();

        // scanTriggerReceiver is an inner class of BarcodeReceiver, so it is created through m_br
        // and given the listener iPost. It stays registered whenever no scan method has swapped it
        // out.
        m_triggerReceiver = m_br.new scanTriggerReceiver(iPost);
        m_sc.registerReceiver(m_triggerReceiver.getReceiver());
        //データの受信
        m_dataReceiver = DataReceiver.getInstance(ctx);
        m_sc.registerReceiver(m_dataReceiver);

        //Triggerモードを設定する
        m_sc.setTriggerMode(ScannerController.TriggerMode.ContinuousMode.getValue());
    }

    /**
     * 解放.
     */
    public void dispose() {
        Log.d("dispose", "start");
        // A running continuous scan is stopped first; then the two receivers registered in the
        // constructor are removed.
        stopScanBarcode();
        m_sc.unRegisterReceiver(m_triggerReceiver.getReceiver());

        m_sc.unRegisterReceiver(m_dataReceiver);
        Log.d("dispose", "end");
    }

    /** Trigger Receiver Class の宣言. **/
    private final BarcodeReceiver.scanTriggerReceiver m_triggerReceiver;

    /** 待ち時間用のパラメーター. **/
    private final long ZERO = 0, INTERVAL = 500;

    /** マッピング用定義. **/
    private final BarcodeManager m_bm = new BarcodeManager();
    /**
     * The very map that BarcodeManager holds, keyed by BizIndex. setBarcodeEnabled checks
     * requested keys against it.
     */
    private final HashMap<Integer, BarcodeManager.IBarcodeState> m_barcodes = m_bm.getBarcodes();

    /**
     * バーコードを読み取ります。
     * <p></p>
     * 使用すれば、一回だけバーコードを読み取ります。<br>
     * Parameterは読み取り時間制限です。
     * <p></p>
     * 読み取り用のreceiverを登録します。<br>
     * 同時にTriggerモードはPulseモードになります。
     * @param timeoutMillSec 制限時間
     * @return スキャンしたバーコード
     */
    public BarcodeManager.Barcode startScanBarcode(long timeoutMillSec) {
        Log.d(className, "Start startScanBarcode");
        BarcodeManager.Barcode result;
        // ERR004 is thrown before any receiver is touched, so a running continuous scan is left
        // undisturbed.
        if (m_isStartScanContinuous) {
            //連続読み込み中は使用できない
            throw new RuntimeException(m_ctx.getString(R.string.ERR004));
        }
        BarcodeReceiver.scanBarcodeReceiver r =
                m_br.new scanBarcodeReceiver();
        BroadcastReceiver br = r.getReceiver();
        try {
            // While this call runs, the trigger receiver is swapped for a one-shot receiver in
            // Pulse mode. The finally block puts the trigger receiver back and returns the scanner
            // to Continuous mode, as the constructor leaves it.
            m_sc.unRegisterReceiver(m_triggerReceiver.getReceiver());
            m_sc.registerReceiver(br);
            m_sc.setTriggerMode(ScannerController.TriggerMode.PulseMode.getValue());
            // The timeout goes to pullTrigger. The method then polls the receiver every 50 ms
            // until isFinish returns true. An interrupt during a sleep only leads to the next
            // poll.
            m_sc.pullTrigger(timeoutMillSec);
            do {
                //Wait for finish to read
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    //無視
                }
            } while (!r.isFinish());
        } catch (Exception e) {
            // Any exception from the device calls replaces the original with a RuntimeException
            // carrying ERR001, including a RuntimeException thrown by those calls. The finally
            // block still runs before that exception leaves the method.
            throw new RuntimeException(m_ctx.getString(R.string.ERR001));
        } finally {
            m_sc.unRegisterReceiver(br);
            m_sc.registerReceiver(m_triggerReceiver.getReceiver());
            m_sc.setTriggerMode(ScannerController.TriggerMode.ContinuousMode.getValue());
        }

        // Read only after the finally block, so the trigger receiver is back in place before the
        // stored Barcode is returned.
        result = r.getBarcode();
        Log.d(className, "End startScanBarcode");
        return result;
    }

    /**
     * バーコードを取り込みスタートする.<br>
     * Continuousモードで設定する。
     *
     * @param interval インターバル
     * @param iPost リスナー
     */
    public void startScanBarcodeContinuous(long interval, BarcodeReceiver.IPostEvent iPost) {
        // Calling this again while a continuous scan runs stops the old scan first. That
        // unregisters the old continuous receiver before a new one is created.
        if (m_isStartScanContinuous) {
            stopScanBarcode();
        }
        Log.d(className, "Start startScanBarcodeContinuous");

        // 連続読み込みはContinuousモードで行う
        BarcodeReceiver.scanBarcodeContinuousReceiver r =
                m_br.new scanBarcodeContinuousReceiver(iPost);
        m_continuousReceiver = r.getReceiver();
        // An interval of 0 is flagged on the receiver and is also passed to setNonRepeatInterval
        // below. Any other value reaches only the scanner.
        if (interval == 0) {
            r.setIntervalTimeZero(true);
        }
        try {
            m_sc.unRegisterReceiver(m_triggerReceiver.getReceiver());
            m_sc.registerReceiver(m_continuousReceiver);
            // Set once the continuous receiver is registered, so that stopScanBarcode below
            // undoes it when a later device call fails.
            m_isStartScanContinuous = true;
            m_sc.setTriggerMode(ScannerController.TriggerMode.ContinuousMode.getValue());
            m_sc.setNonRepeatInterval(interval);
            // After Continuous mode is set, the trigger is pulled with a timeout of ZERO. The scan
            // then runs until stopScanBarcode releases the trigger.
            m_sc.pullTrigger(ZERO);
        } catch (Exception e) {
            // stopScanBarcode undoes work only if the flag was already set. If stopScanBarcode
            // fails itself, its own ERR009 exception is thrown instead of this one.
            stopScanBarcode();
            throw new RuntimeException(m_ctx.getString(R.string.ERR009));
        }
        Log.d(className, "End startScanBarcodeContinuous");
    }

    /**
     * バーコードの連続読込を終了する.
     */
    public void stopScanBarcode() {
        Log.d(className, "Start stopScanBarcode");
        // Returning here makes repeated calls do nothing. It also covers dispose when no
        // continuous scan is running.
        if (!m_isStartScanContinuous) {
            Log.d(className, "End stopScanBarcode");
            return;
        }

        try {
            //トリガーを離して連続読込を停止する
            m_sc.releaseTrigger();
            // The flag is cleared only after releaseTrigger succeeds. If releaseTrigger throws,
            // the flag stays true and the continuous receiver stays registered.
            m_isStartScanContinuous = false;
            m_sc.unRegisterReceiver(m_continuousReceiver);
            m_sc.registerReceiver(m_triggerReceiver.getReceiver());
            m_sc.setTriggerMode(ScannerController.TriggerMode.ContinuousMode.getValue());
        } catch (Exception e) {
            throw new RuntimeException(m_ctx.getString(R.string.ERR009));
        }
        Log.d(className, "End stopScanBarcode");
    }

    /**
     * BizIndexのバーコード設定をONにする.
     * @param bizIndex バーコードのBizIndex
     * @param enabled 対象のバーコードの設定値
     */
    public void setBarcodeEnabled(int bizIndex, int enabled) {
        Log.d(className, "Start setBarcodeEnabled");
        // Only BizIndex keys present in the BarcodeManager map are accepted. For example, 6 or 28
        // has no entry and raises ERR005 before any device call.
        if (!m_barcodes.containsKey(bizIndex)) {
            throw new RuntimeException(m_ctx.getString(R.string.ERR005));
        }
        try {
            BarcodeManager.IBarcodeState b = m_barcodes.get(bizIndex);
            // Hands the symbology's attribute list and the setting value to the scanner. For
            // BizIndex 15 that list is empty.
            m_sc.setBarcodeEnabled(b.getAttribute(), enabled);
        } catch (Exception e) {
            throw new RuntimeException(m_ctx.getString(R.string.ERR009));
        }
        Log.d(className, "End setBarcodeEnabled");
    }

    /**
     * バーコードトリガーリーダーモードを設定
     * @param value トリガーのビットフラグ(1～15)、-1の場合は全トリガー
     * @param attribute trueだったら有効、falseだったら無効
     */
    public void setBarcodeTriggerReaderMode(int value, boolean attribute){
        // The low four bits select triggers: 1 black, 2 main, 4 left and 8 right. For example, 5
        // acts on BLACK and LEFT. -1 has every bit set in two's complement, so it acts on all
        // four. 0, 16 or any other negative value raises DeviceOperationException with ERR005.
        if (value == -1 || (value > 0 && value <= 15)) {
            if (attribute) {
                if ((value & 1) != 0) m_sc.setTrigger("TRIGGER_MODE_BLACK", true);
                if ((value & 2) != 0) m_sc.setTrigger("TRIGGER_MODE_MAIN", true);
                if ((value & 4) != 0) m_sc.setTrigger("TRIGGER_MODE_LEFT", true);
                if ((value & 8) != 0) m_sc.setTrigger("TRIGGER_MODE_RIGHT", true);

            } else {
                if ((value & 1) != 0) m_sc.setTrigger("TRIGGER_MODE_BLACK", false);
                if ((value & 2) != 0) m_sc.setTrigger("TRIGGER_MODE_MAIN", false);
                if ((value & 4) != 0) m_sc.setTrigger("TRIGGER_MODE_LEFT", false);
                if ((value & 8) != 0) m_sc.setTrigger("TRIGGER_MODE_RIGHT", false);
            }
        } else {
            throw new DeviceOperationException(m_ctx.getString(R.string.ERR005));
        }
    }


    /**
     * 読取成功時のバイブレーション を設定
     * @param value バーコードを読取時の振動の設定値
     */
    public void setNotificationVibrator(int value) {
        Log.d(className, "Start setNotificationVibrator");
        try {
            m_sc.setNotificationVibrator(value);
        } catch (Exception e) {
            throw new RuntimeException(m_ctx.getString(R.string.ERR009));
        }
        Log.d(className, "End setNotificationVibrator");
    }

    /**
     * 読取成功時のバイブレーション を取得
     * @return boolean
     */
    public boolean getNotificationVibrator() {
        Log.d(className, "Start getNotificationVibrator");
        // Sends a JSON request naming the element's string with value "0". It then spins until the
        // data receiver's execution status turns false and returns the boolean the receiver
        // stored. setElement and setExecutionStatus run before getParameter so the receiver is
        // prepared before a reply can come in.
        Pair<Integer, String> t = DataReceiver.Common.NOTIFICATION_VIBRATE.getElement();
        String s = "{\"scan_setting\":[{\"common\":{\"" +
                t.second + "\":\"0\"}}]}";

        m_dataReceiver.setElement(t);
        m_dataReceiver.setExecutionStatus();
        m_sc.getParameter(s);
        while(m_dataReceiver.getExecutionStatus()) {
            //wait
        }
        Log.d(className, "End getNotificationVibrator");
        return m_dataReceiver.getM_result();
    }

    /**
     * 読取成功時のブザー を設定
     * @param value バーコードを読取時の音の設定値
     */
    public void setNotificationBuzzer(int value) {
        Log.d(className, "Start setNotificationBuzzer");
        try {
            m_sc.setNotificationBuzzer(value);
        } catch (Exception e) {
            throw new RuntimeException(m_ctx.getString(R.string.ERR009));
        }
        Log.d(className, "End setNotificationBuzzer");
    }

    /**
     * 読取成功時のブザー を取得
     * @return boolean
     */
    public boolean getNotificationBuzzer() {
        Log.d(className, "Start getNotificationBuzzer");
        // Same request-and-wait steps as getNotificationVibrator, but with the buzzer element.
        // Both getters share m_dataReceiver, so the element and status set here replace those set
        // by the other getter.
        Pair<Integer, String> t = DataReceiver.Common.NOTIFICATION_BUZZER.getElement();
        String s = "{\"scan_setting\":[{\"common\":{\"" +
                t.second + "\":\"0\"}}]}";
        m_dataReceiver.setElement(t);
        m_dataReceiver.setExecutionStatus();
        m_sc.getParameter(s);
        while(m_dataReceiver.getExecutionStatus()) {
            //wait
        }
        Log.d(className, "End getNotificationBuzzer");
        return m_dataReceiver.getM_result();
    }

    /**
     * 文字コードの設定
     * <p></p>
     * 変換できない文字コードがある場合にRuntime Exceptionをなげます。
     * @param characterName 文字コード名
     */
    public void setCharsetEncoding(String characterName) {
        Log.d(className, "Start setCharsetEncoding");
        int index = -1;
        String str = "";
        // The first matching constant in declaration order wins. "utf8" matches UTF-8, giving
        // index 1 and an empty name. "shift-jis" matches Shift_JIS, whose index 100 is not below
        // CHARACTER_OTHER, so index 5 and "Shift_JIS" are sent. A name that matches nothing leaves
        // index at -1.
        for (CharacterCode c : CharacterCode.values()) {
            if (c.compareCharacter(characterName)) {
                if (c.getIndex() < CHARACTER_OTHER) {
                    index = c.getIndex();
                } else {
                    index = 5;
                    str = c.getCharacterName();
                }
                break;
            }
        }

        if (index == -1) {
            throw new RuntimeException(m_ctx.getString(R.string.ERR005));
        }

        try {
            m_sc.setCharsetEncoding(index, str);
        } catch (Exception e) {
            throw new RuntimeException(m_ctx.getString(R.string.ERR009));
        }
        Log.d(className, "End setCharsetEncoding");
    }

    /**
     * 文字コード
     * <p></p>
     */
    private enum CharacterCode {

        /**
         * Each index is the value passed to setCharsetEncoding. Several names may share one:
         * ISO-8859-1, Latin1 and CP1252 all use 3.
         */
        UTF_8("UTF-8", 1),
        GBK("GBK", 2),
        ISO_8859_1("ISO-8859-1", 3),
        LATIN1("Latin1", 3),
        CP1252("CP1252", 3),
        AUTO("AUTO", 4),
        /**
         * CHARACTER_OTHER marks this entry to be sent as index 5 plus its name, not as its own
         * index.
         */
        Shift_JIS("Shift_JIS", CHARACTER_OTHER),
        WINDOWS_1251("Windows-1251", 6);

        private final String characterName;
        private final int index;

        /**
         * コンストラクタ
         *
         * @param characterName
         *            文字コード名
         * @param index
         *            文字コード番号
         */
        CharacterCode(String characterName, int index) {
            this.characterName = characterName;
            this.index = index;
        }

        /**
         * 設定文字コードに対し取得した文字コードの比較作業, 大文字・小文字と-、_の違いは無視する
         *
         * @param characterName 渡した文字コード
         * @return 合えば、true。合わなければ、false
         */
        public boolean compareCharacter(String characterName) {
            String s1 = normalize(this.characterName);
            String s2 = normalize(characterName);

            // Once both sides lose '-' and '_', the comparison also ignores case. So
            // "Windows_1251" and "WINDOWS1251" both match Windows-1251.
            return s1.equalsIgnoreCase(s2);
        }

        /**
         * 正規化の仕事
         * -と_を取り除く
         * @param str 文字列
         * @return 正規化された文字列
         */
        private String normalize(String str) {
            // 正規表現で-と_を除く
            String regex = "[-_]";
            // For example, "ISO-8859-1" becomes "ISO88591" and "Shift_JIS" becomes "ShiftJIS".
            return str.replaceAll(regex, "");
        }

        /**
         * getCharacterName.
         *
         * @return characterName
         */
        public String getCharacterName() {
            return characterName;
        }

        /**
         * getIndex.
         *
         * @return index
         */
        public int getIndex() {
            return index;
        }
    }
}
