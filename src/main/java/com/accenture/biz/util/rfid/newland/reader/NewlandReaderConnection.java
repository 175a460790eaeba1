/*
 * Adapts a UHF RFID reader driven through UHFManager to the ReaderConnection interface. The
 * constructor registers two broadcast receivers, one for reader state and one for tag results. It
 * then either reuses an existing connection or starts one. onDeviceConnected and onTagRead turn
 * those broadcasts into listener callbacks, each posted to the main looper. Read, write, lock and
 * kill calls validate their arguments, build JSON or parameter strings for setParam, and treat
 * OK_ERR as success. Write, lock and kill narrow access to one EPC with a temporary filter and put
 * the saved filter back afterwards. An inner LogClass writes an optional timestamped log file
 * configured from an ini file.
 */
package com.accenture.biz.util.rfid.newland.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import com.accenture.biz.util.rfid.R;
import com.elmeno.uhf.lib.TagInfo;
import com.elmeno.uhf.lib.UHFManager;
import com.elmeno.uhf.lib.UHFReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.SGTIN96Tag;
import jp.co.galmemex.biz.util.rfid.tag.Tag;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the SDK manager, both receivers and the saved filter. After dispose the manager and
 * receivers are null, so no reader call should follow it.
 */
public final class NewlandReaderConnection implements ReaderConnection {
	private final static boolean SETTINGS_LOG_OUTPUT = false;

	/**
	 * Owns one log FileWriter and the settings read from RFIDExtensionNewland.ini in the app's
	 * external Documents directory. Each outer LogOpen creates a new instance, so the settings are
	 * reread every time. As a non-static inner class it uses the outer mContext and isDebuggable.
	 */
	class LogClass {
		private static final String KEY_ENABLE_RFID_EXTENSION_LOG = "RfidExtensionLog:";
		private static final String KEY_MAX_LOGFILE_COUNT = "LogFileCountMax:";
		private static final int MAX_LOGFILE_COUNT_DEFAULT = 20;
		private static final String KEY_SDK_LOGLEVEL = "SdkLogLevel:";
		private static final int SDK_LOGLEVEL_DEFAULT = 2;
		private static final String KEY_SDK_LOGOUTPUT = "SdkLogOutput:";
		private static final String LOG_SETTINGS_FILE_NAME = "/RFIDExtensionNewland.ini";
		private static final int SDK_LOGOUTPUT_DEFAULT = 1;
		private static final boolean ENABLE_RFID_EXTENSION_LOG_DEFAULT = true;
		Context mCtx;
		private FileWriter mLogWriter;

		/**
		 * Init runs after the field initializers, so Reset and the ini values overwrite the
		 * declared defaults.
		 */
		public LogClass(Context ctx) {
			mCtx = ctx;
			Init();
		}

		/**
		 * Reset runs before the existence check, so a missing file leaves every default. Lines are
		 * matched by key prefix at column 0. A later line for the same key overwrites an earlier
		 * one, and lines with no known key are skipped.
		 */
		private void Init() {
			String filename = mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + NewlandReaderConnection.LogClass.LOG_SETTINGS_FILE_NAME;
			File file = new File(filename);
			String key;
			String val;
			Reset();
			if (!file.exists()) {
				return;
			}
			try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
				String line;
				while ((line = reader.readLine()) != null) {
					key = NewlandReaderConnection.LogClass.KEY_ENABLE_RFID_EXTENSION_LOG;
					if(line.indexOf(key) == 0) {
						// The value is the rest of the line with nothing trimmed; e.g.
						// "SdkLogLevel: 2" fails to parse because of the space and keeps the
						// current value.
						val = line.substring(key.length());
						// The do-while(false) lets break skip the text check once a number parses.
						// "0" gives false, "5" gives true and "TRUE" gives true. Any other text,
						// such as "false", leaves the current value, which is true unless an
						// earlier line changed it.
						do {
							try {
								enableRfidExtensionLog = Integer.parseInt(val) != 0;
								break;
							} catch( NumberFormatException ex) {
								;
							}
							if( val.compareToIgnoreCase("true") == 0) {
								enableRfidExtensionLog = true;
								break;
							}
						} while(false);
						continue;
					}

					key = NewlandReaderConnection.LogClass.KEY_MAX_LOGFILE_COUNT;
					if(line.indexOf(key) == 0) {
						val = line.substring(key.length());
						try {
							// Taken as written with no range check; DeleteLogFile later floors a
							// negative budget to 0.
							maxLogFileCount = Integer.parseInt(val);
						} catch (NumberFormatException ex) {
							;
						}
						continue;
					}

					key = KEY_SDK_LOGLEVEL;
					if(line.indexOf(key) == 0) {
						val = line.substring(key.length());
						try {
							// Clamped to 0..3, e.g. 7 becomes 3 and -2 becomes 0; text that is not
							// a number keeps the previous value.
							if ((sdkLogLevel = Integer.parseInt(val)) < 0) {
								sdkLogLevel = 0;
							}
							if (sdkLogLevel > 3) {
								sdkLogLevel = 3;
							}
						} catch (NumberFormatException ex) {
							;
						}
						continue;
					}

					key = KEY_SDK_LOGOUTPUT;
					if(line.indexOf(key) == 0) {
						val = line.substring(key.length());
						try {
							// Clamped to 0..2 in the same way, e.g. 9 becomes 2.
							if( (sdkLogOutput = Integer.parseInt(val)) < 0) {
								sdkLogOutput = 0;
							}
							if( sdkLogOutput > 2) {
								sdkLogOutput = 2;
							}
						} catch (NumberFormatException ex) {
							;
						}
						continue;
					}
				}

			} catch(FileNotFoundException ex) {
				// Read errors are printed only in debuggable builds; values parsed before the
				// error are kept.
				if(isDebuggable) {
					ex.printStackTrace();
				}
			} catch(IOException ex) {
				if(isDebuggable) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Restores the four settings to their constants before each reload.
		 */
		private void Reset() {
			this.enableRfidExtensionLog = NewlandReaderConnection.LogClass.ENABLE_RFID_EXTENSION_LOG_DEFAULT;
			this.maxLogFileCount = NewlandReaderConnection.LogClass.MAX_LOGFILE_COUNT_DEFAULT;
			this.sdkLogLevel = NewlandReaderConnection.LogClass.SDK_LOGLEVEL_DEFAULT;
			this.sdkLogOutput = NewlandReaderConnection.LogClass.SDK_LOGOUTPUT_DEFAULT;
		}

		class LogFileFilter implements FilenameFilter {
			/*
			 * log_yyyyMMdd_HHmmss_SSS.log 形式のファイルのみを対象とする
			 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
			 */
			@Override
			public boolean accept(File dir, String name) {
				if( name.matches("log_[0-9]{8}_[0-9]{6}_[0-9]{1,3}.log")) {
					// Only regular files count, so a directory with a matching name is never
					// pruned.
					return (new File(dir.getAbsolutePath() +"/" +name)).isFile();
				}
				return false;
			}
		}

		private LogFileFilter mLogFileFilter = new LogFileFilter();

		/**
		 * Prunes the oldest matching files in the logs directory so their number stays within
		 * maxLogFileCount. When logging is enabled it keeps room for the file LogOpen is about to
		 * create. It runs even when logging is disabled, and then the full count applies.
		 */
		private void DeleteLogFile() {
			String logDir = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";

			File file = new File(logDir);
			String[] del;

			if( !file.exists())
				return;

			del = file.list(mLogFileFilter);

			/*
			 * ログファイルが一定数を超えてる場合、
			 * 古いログから削除
			 * 拡張ログを出力する場合は、これから作成する1個分の枠を空けておく
			 */
			int nMax = this.maxLogFileCount;
			// Example: maxLogFileCount 20 with logging on gives nMax 19. With 25 matching files
			// the six oldest are deleted, leaving 20 once the new file is opened.
			if(this.enableRfidExtensionLog)
				nMax--;
			if(nMax < 0)
				nMax = 0;

			if(del.length <= nMax)
				return;

			ArrayList<String> list = new ArrayList<>();
			for(String log : del) {
				list.add(log);
			}
			// Sorted oldest first by the timestamp between "log_" and the first dot. A name whose
			// timestamp fails to parse compares as equal to the other name.
			Collections.sort(list,
					(first, second) -> {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
						Date date1, date2;
						try {
							date1 = sdf.parse(first.substring(4, first.indexOf('.')));
							date2 = sdf.parse(second.substring(4, second.indexOf('.')));
						} catch (ParseException e) {
							if(isDebuggable) {
								e.printStackTrace();
							}
							return 0;
						}
						return Long.compare(date1.getTime(), date2.getTime());
					}
			);
			// Deletes the first size minus nMax entries of the sorted list; a failed delete is
			// ignored.
			for(int i = 0; i < list.size()-nMax; ++i) {
				file = new File(logDir + "/" + list.get(i));
				file.delete();
			}
		}

		/**
		 * Closes any open writer and prunes old files. Only when extension logging is enabled does
		 * it make the logs directory if missing and open a new file named from the current time to
		 * the millisecond. When logging is disabled or the file cannot be opened, mLogWriter stays
		 * null and LogWrite does nothing.
		 */
		public void LogOpen() {
			LogClose();

			DeleteLogFile();

			if(!this.enableRfidExtensionLog)
				return;

			/* log file open */
			String logDir = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";
			File file = new File(logDir);
			if( !file.exists())
				file.mkdir();
			else {
				int i = 1;
				while(file.exists() && !file.isDirectory()) {
					String fname = logDir + "_" + i++;
					file = new File(fname);
				}
				if( !file.exists())
					file.mkdir();
			}

			String FileName;
			Date dt = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
			// Produces names of the form log_yyyyMMdd_HHmmss_SSS.log, the shape that LogFileFilter
			// and the sort in DeleteLogFile expect.
			FileName = logDir + "/log_" + sdf.format(dt) + ".log";
			try {
				mLogWriter = new FileWriter(FileName);
			} catch (IOException e) {
				if(isDebuggable) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Clears the writer even when flush or close fails, so later LogWrite calls do nothing.
		 */
		public void LogClose() {
			if(mLogWriter == null)
				return;

			try {
				mLogWriter.flush();
				mLogWriter.close();
			} catch (IOException e) {
				if(isDebuggable) {
					e.printStackTrace();
				}
			}
			mLogWriter = null;
		}

		/**
		 * Appends one line shaped "level time TID:threadId: TAG: msg", with the time as yyyy/MM/dd
		 * HH:mm:ss:SSS. It flushes after each line so every line reaches the file.
		 */
		public void LogWrite(String logLevel, String TAG, String msg) {
			if(mLogWriter == null)
				return;

			Date dt = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
			String sdt = sdf.format(dt);
			Thread thread = Thread.currentThread();
			// -1 is written as the thread id when currentThread returns null.
			long threadId = (thread != null ? thread.getId() : -1);

			StringBuffer strBuf = new StringBuffer();
			strBuf
				.append(logLevel)
				.append(" ")
				.append(sdt)
				.append(" TID:").append(threadId)
				.append(": ")
				.append(TAG)
				.append(": ")
				.append(msg)
				.append("\n");
			try {
				mLogWriter.write(strBuf.toString());
				mLogWriter.flush();
			} catch (IOException e) {
				if(isDebuggable) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Declared defaults; Reset assigns the same constants again before each load.
		 */
		boolean enableRfidExtensionLog = ENABLE_RFID_EXTENSION_LOG_DEFAULT;
		int maxLogFileCount = MAX_LOGFILE_COUNT_DEFAULT;
		int sdkLogLevel = SDK_LOGLEVEL_DEFAULT;
		int sdkLogOutput = SDK_LOGOUTPUT_DEFAULT;

		int sdkLogLevel() {return this.sdkLogLevel;}
		int sdkLogOutput() { return this.sdkLogOutput;};
	}

	/*-------------------------------------------------------------------------- */
	/*  メンバー変数定義                                                            */
	/*-------------------------------------------------------------------------- */

	/** リスナーへのイベント通知のためのハンドラ */
	private final Handler mHandlerForListener = new Handler(Looper.getMainLooper());

	/**
	 * Non-null only while a log is open. Every access goes through synchronized(this) on the outer
	 * instance, so a write cannot interleave with LogOpen or LogClose.
	 */
	LogClass mLogClass = null;
	/**
	 * Replaces any open LogClass; the new one rereads the ini file, prunes old files and opens a
	 * fresh log.
	 */
	private void LogOpen() {
		synchronized(this) {
			LogClose();
			mLogClass = new LogClass(mContext);
			mLogClass.LogOpen();
		}
	}
	/**
	 * Does nothing when no log is open.
	 */
	private void LogClose() {
		synchronized(this) {
			if (mLogClass == null) {
				return;
			}
			mLogClass.LogClose();
			mLogClass = null;
		}
	}
	/**
	 * The WriteLog methods differ only in the level letter passed to LogWrite. Each drops the
	 * message when no log is open.
	 */
	void WriteLogW(String TAG, String strMessage) {
		synchronized(this) {
			if (null == mLogClass) {
				return;
			}
			mLogClass.LogWrite("W", TAG, strMessage);
		}
	}
	void WriteLogD(String TAG, String strMessage) {
		synchronized(this) {
			if (null == mLogClass) {
				return;
			}
			mLogClass.LogWrite("D", TAG, strMessage);
		}
	}
	void WriteLogE(String TAG, String strMessage) {
		synchronized(this) {
			if (null == mLogClass) {
				return;
			}
			mLogClass.LogWrite("E", TAG, strMessage);
		}
	}
	void WriteLogF(String TAG, String strMessage) {
		synchronized(this) {
			if (null == mLogClass) {
				return;
			}

			mLogClass.LogWrite("F", TAG, strMessage);
		}
	}
	void WriteLogI(String TAG, String strMessage) {
		synchronized(this) {
			if (null == mLogClass) {
				return;
			}
			mLogClass.LogWrite("I", TAG, strMessage);
		}
	}
	void WriteLogV(String TAG, String strMessage) {
		synchronized(this) {
			if (null == mLogClass) {
				return;
			}
			mLogClass.LogWrite("V", TAG, strMessage);
		}
	}


	/** リーダーの状態監視のためのリスナー */
	private final OnReaderStateChangedListener mReaderStateChangedListener;
	/** リーダーのスキャン監視のためのリスナー */
	private final OnScanStateChangedListener mScanListener;

	//region ReaderSDKアクセスモード切り替え用
	private final static int BANK_RESERVED = 0x00;
	/**
	 * Caller-facing bank numbers 0 to 3. The read, write and mask methods map them to
	 * UHFReader.BANK_TYPE values and reject any other number with ERR005.
	 */
	private final static int BANK_EPC = 0x01;
	private final static int BANK_TID = 0x02;
	private final static int BANK_USER = 0x03;

	/**
	 * Broadcast action and extra key under which the SDK delivers an array of TagInfo results to
	 * mRFIDDataReceiver.
	 */
	public static final String ACTION_UHF_RESULT_SEND = "elmeno.intent.action.uhf.ACTION_RESULT_EX";
	public static final String EXTRA_TAG_INFO = "tag_info";

	//endregion

	//region ReaderSDK設定用変数

	// ■連続認識モード
	private boolean mTagAccessOnce = false;

	/** デバッグ実行中かどうか */
	private boolean isDebuggable;

	private Context mContext = null;
	/**
	 * Obtained from UHFManager.getInstance in the constructor and set to null by deviceDisConnect.
	 */
	private UHFManager mRFIDManager = null;
	private BroadcastReceiver mRFIDStateReceiver = null;
	private BroadcastReceiver mRFIDDataReceiver = null;
	private IntentFilter mStateChangedIntentFilter = null;
	private IntentFilter mDataReceivedIntentFilter = null;
	/**
	 * When true, onTagRead tries to parse SGTIN-96 EPCs into a Tag object.
	 */
	private boolean m_isTagDecode = false;
	/**
	 * EPCs seen since the last clearAccessTagList; existsEpcTable consults it only in no-repeat
	 * mode.
	 */
	private ArrayList<String> m_epcTable = new ArrayList<>();
	/**
	 * Filter saved by setTagAccessMaskEPC and put back by restorePreviousTagAccessMask. When it is
	 * null, restoring clears the filter instead.
	 */
	private JSONObject previousMask = null;

	//endregion

	public boolean existsEpcTable(String epc) {
		// Outside no-repeat mode every read counts as new, so the same EPC is reported again on
		// each broadcast.
		if (mTagAccessOnce == false) {
			return false;
		}
		return m_epcTable.contains(epc);
	}

	/** 端末に付随するブザーの再生オブジェクト. */
	private android.media.ToneGenerator mBuzzer = null;

	/**
	 * 読み取りイベントモードを表す定数。
	 */
	public final static int READEVENT_SEQUENCE = 0;
	/**
	 * Neither value changes behavior, since setReadEventMode ignores its argument.
	 */
	public final static int READEVENT_COMPOSE = 1;

	/**
	 * コンストラクタ
	 * @param ctx アプリケーション・コンテキスト
	 * @param readerStateChangedListener リーダー状態変更のリスナー
	 * @param scanListener スキャンの通知のリスナー
	 * @param licenseDirectory 接続処理に渡す文字列
	 * @throws DeviceOperationException  リーダー接続が失敗した場合
	 */
	public NewlandReaderConnection(Context ctx,
								   OnReaderStateChangedListener readerStateChangedListener,
								   OnScanStateChangedListener scanListener,
								   String licenseDirectory) throws DeviceOperationException {
		this.mContext = ctx;
		this.mReaderStateChangedListener = readerStateChangedListener;
		this.mScanListener = scanListener;
		// The tone plays on the DTMF stream at full relative volume, which is why setBuzzerVolume
		// and getBuzzerVolume work on STREAM_DTMF.
		this.mBuzzer = new android.media.ToneGenerator(AudioManager.STREAM_DTMF,
																100);

		// mLogClass is still null here because LogOpen runs further down, so this message does not
		// reach the extension log.
		WriteLogI("newlands", "newlandReaderConnection");
		// isDebuggable stays false when the application info cannot be read; it only decides
		// whether stack traces are printed.
		try {
			// Android 端末が デバッグ用にインストールされたかどうかを判別する
			this.isDebuggable = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (RuntimeException e) {
			// アプリケーション情報が取得できなければ、リリースバージョンだと見なす
		}

		// 端末の状態をFinding (取得中)　にする
		this.mHandlerForListener.post(() -> this.mReaderStateChangedListener
		.onReaderStateChanged(RFID_DEVICE_STATE.Finding));

		//region RFID:Newlands
		/*拡張ログ*/
		LogOpen();

		// Registered without a handler, so onReceive runs on the main thread. Only
		// UHF_STATE_CONNECTED acts, by calling onDeviceConnected. Every other state, including
		// disconnection, is only logged, and the listener is not told.
		mRFIDStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent == null){
					return;
				}

				Log.i("newlands","action = " + intent.getAction());
				// This action literal must match the one added to mStateChangedIntentFilter below.
				if ("com.elmeno.intent.action.ACTOIN_UHF_STATE_CHANGE_EX".equals(intent.getAction())) {
					int state = intent.getIntExtra("uhf_state", -1);
					switch (state) {
						case UHFManager.UHF_STATE_CONNECTING:
							Log.i("Newlands","state = UHF_STATE_CONNECTING");
							break;
						case UHFManager.UHF_STATE_CONNECTED:
							Log.i("Newlands","state = UHF_STATE_CONNECTED");
							onDeviceConnected();
							break;
						case UHFManager.UHF_STATE_CONNECT_FAIL:
							Log.i("Newlands","state = UHF_STATE_CONNECT_FAIL");
							break;
						case 4:
							Log.i("Newlands","state = UHF_STATE_START_INVENTORY");
							break;
						case 5:
							Log.i("Newlands","state = UHF_STATE_STOP_INVENTORY");
							break;
						case UHFManager.UHF_STATE_DISCONNECTED:
							Log.i("Newlands","state = UHF_STATE_DISCONNECTED");
							break;
						case 17:
							Log.i("Newlands","state = UHF_STATE_DISCONNECTED_BACKGROUND");
							break;
						default:
							break;
					}
				}
			}
		};

		// Each result broadcast carries an array of TagInfo, and each element goes through
		// onTagRead in array order.
		mRFIDDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent == null){
					return;
				}

				if(!ACTION_UHF_RESULT_SEND.equals(intent.getAction())){
					return;
				}

				Parcelable[] parcelables = intent.getParcelableArrayExtra(EXTRA_TAG_INFO);
				for (Parcelable parcelable : parcelables) {
					TagInfo info = (TagInfo) parcelable;
					onTagRead(info);
				}
			}
		};

		mRFIDManager = UHFManager.getInstance(mContext);

		mStateChangedIntentFilter = new IntentFilter();
		mStateChangedIntentFilter.addAction("com.elmeno.intent.action.ACTOIN_UHF_STATE_CHANGE_EX");
		// Both receivers are registered before asyncConnect below, so a CONNECTED broadcast it
		// triggers has a receiver in place.
		mContext.registerReceiver(mRFIDStateReceiver, mStateChangedIntentFilter);

		mDataReceivedIntentFilter = new IntentFilter(ACTION_UHF_RESULT_SEND);
		mContext.registerReceiver(mRFIDDataReceiver, mDataReceivedIntentFilter);

		// When the manager is already connected, onDeviceConnected is posted to the main looper
		// rather than called directly. It runs after the Finding notification posted earlier,
		// because both go through the same queue in order.
		boolean isConnected = mRFIDManager.isConnected();
		if(isConnected){
			// 既に接続されている
			(new Handler(Looper.getMainLooper())).post(this::onDeviceConnected);
		} else {
			//未だに接続していない
			//接続処理
			mRFIDManager.asyncConnect(licenseDirectory, 1, "" , null);
		}
		//endregion
	}

	/**
	 * デバイス接続イベント処理
	 */
	private void onDeviceConnected() {
		// Target 0 is applied on every connection. setTargetState does not report a failed
		// setParam, so Connected is still posted.
		setTargetState(0);
		this.mHandlerForListener.post(()-> this.mReaderStateChangedListener
				.onReaderStateChanged(RFID_DEVICE_STATE.Connected));
	}

	/**
	 * デバイス切断イベント処理
	 */
	private void deviceDisConnect() {
		// Disconnected is queued for the listener first. Then the receivers are unregistered, the
		// manager is disconnected, and those fields are set to null.
		this.mHandlerForListener.post(()-> this.mReaderStateChangedListener
				.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));

		if (mRFIDStateReceiver != null) {
			mContext.unregisterReceiver(mRFIDStateReceiver);
			mRFIDStateReceiver = null;
		}
		if (mRFIDDataReceiver != null) {
			mContext.unregisterReceiver(mRFIDDataReceiver);
			mRFIDDataReceiver = null;
		}
		if (mRFIDManager != null) {
			mRFIDManager.disconnect();
			mRFIDManager = null;
		}
		mDataReceivedIntentFilter = null;
		mStateChangedIntentFilter = null;

		// Still written, because dispose closes the log only after this method returns.
		WriteLogI("newlands", "disconnect succcess");
	}

	/**
	 * タグ認識時のイベント発行
	 * @param info 認識タグ情報
	 */
	private void onTagRead(TagInfo info) {
		// The hex EPC string is both the key in m_epcTable and the value passed to the listener.
		String tagS = UHFReader.bytes_Hexstr(info.EpcId);
		Log.i("newlands", "onTagRead: " + tagS);

		if (existsEpcTable(tagS)) {
			//既にアクセス済みタグの場合、何もしない
			return;
		}
		// Added even when no-repeat is off, so the list holds duplicates and grows until
		// clearAccessTagList. Turning no-repeat on later suppresses these earlier EPCs as well.
		m_epcTable.add(tagS);

		Tag tag = null;
		// Decoding needs at least two hex characters. Any header other than SGTIN96Tag.HEADER
		// leaves tag null, and the listener still gets the raw EPC.
		if (m_isTagDecode && tagS.length() >= 2) {
			int t = Tag.getEpcHeader(tagS);
			// ヘッダー 0x30 は SGTIN-96
			if (t == SGTIN96Tag.HEADER) {
				tag = SGTIN96Tag.parse(tagS);
			}
		}

		// Only the first EmbededDatalen bytes of EmbededData are converted; these carry the region
		// configured by startReadTag.
		String userData = BinaryConverter.toHexString(
				Arrays.copyOfRange(
						info.EmbededData,
						0,
						info.EmbededDatalen));
		// スキャンのデータをthis.mHandlerのメッセージキューに登録する
		final Tag tagCopy = tag;
		int rssi = info.RSSI;
		this.mHandlerForListener.post(() ->
				this.mScanListener.onTagScanned(tagS, tagCopy, userData, rssi));
	}

	@Override
	public void dispose() {
		// Releases the buzzer and tears down the connection before closing the log, so
		// deviceDisConnect can still write its last line. mRFIDManager is null afterwards.
		this.mBuzzer.release();
		this.mBuzzer = null;
		deviceDisConnect();

		LogClose();
	}

	/**
	 * Accepted but ignored; isScanKeyOutput always reports false.
	 */
	public void setScanKeyOutput(boolean scanKeyOutput) {
	}

	public boolean isScanKeyOutput() {
		return false;
	}

	/**
	 * Ignored; trigger buttons are chosen through setRFIDTriggerReaderMode instead.
	 */
	public void setTriggerMode(int mode) {
	}

	public void setTagDecode(boolean decode) {
		this.m_isTagDecode = decode;
	}

	/**
	 * Ignored; isSingleRead always reports false, and repeat suppression goes through setNoRepeat.
	 */
	public void setSingleRead(boolean b) {
	}

	public boolean isSingleRead() {
		return false;
	}

	public void setReadEventMode(int mode) {
		//非活性
	}

	/**
	 * Empties the seen list, so in no-repeat mode tags already reported are reported once more.
	 */
	public void clearAccessTagList() {
		this.m_epcTable.clear();
	}

	/**
	 * Clears any embedded-data read set by startReadTag first, so a plain inventory reports EPCs
	 * without extra bank data.
	 */
	public void startInventoryTag() {
		mRFIDManager.setParam("TAG_EMBEDEDDATA", "PARAM_TAG_EMBEDEDDATA", null);
		mRFIDManager.startTagInventory();
	}

	/**
	 * Configures each inventory round to also read a memory region, then starts inventory; the
	 * data arrives in TagInfo.EmbededData through onTagRead. The bank, a negative length and a
	 * negative address are all rejected with ERR005 before any SDK call.
	 */
	public void startReadTag(int bank, int address, int length, String password) {
		if (bank != BANK_USER && bank != BANK_EPC &&
			bank != BANK_RESERVED && bank != BANK_TID) {
			throw new DeviceOperationException(
								    this.mContext.getString(R.string.ERR005));
		}
		if (length < 0) {
			throw new DeviceOperationException(
								    this.mContext.getString(R.string.ERR005));
		}
		if (address < 0) {
			throw new DeviceOperationException(
								    this.mContext.getString(R.string.ERR005));
		}
		int bankType;
		switch (bank) {
			case BANK_RESERVED:
				bankType = UHFReader.BANK_TYPE.RESERVED.value();
				break;
			case BANK_EPC:
				bankType = UHFReader.BANK_TYPE.EPC.value();
				break;
			case BANK_TID:
				bankType = UHFReader.BANK_TYPE.TID.value();
				break;
			case BANK_USER:
				bankType = UHFReader.BANK_TYPE.USER.value();
				break;
			default:
				throw new DeviceOperationException(
									    this.mContext.getString(R.string.ERR005));
		}

		// formatHexPassword pads or trims to eight hex digits, e.g. "1234" becomes "00001234". An
		// empty password is accepted and leaves accessPwd null. Text that is not hex throws
		// ERR005.
		String accessPwd = formatHexPassword(password);
		if (!password.isEmpty() && accessPwd == null) {
			throw new DeviceOperationException(
										    this.mContext.getString(R.string.ERR005));
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("bank",bankType);
			obj.put("startaddr",address);
			// length is doubled for bytecnt, e.g. 4 gives 8.
			obj.put("bytecnt",length * 2);
			obj.put("accesspwd",accessPwd);
		} catch(Exception e){
			if(this.isDebuggable){
				e.printStackTrace();
			}
		}
		String json = obj.toString();
		// The SDK reports success as OK_ERR; any other state throws ERR006 and inventory is not
		// started.
		UHFReader.READER_STATE e = mRFIDManager.setParam("TAG_EMBEDEDDATA", "PARAM_TAG_EMBEDEDDATA", json);

		if (e != UHFReader.READER_STATE.OK_ERR) {
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR006));
		}

		System.out.println("読み取り設定成功");
		mRFIDManager.startTagInventory();
	}

	/**
	 * Stops inventory before clearing the read configuration, so later inventories report EPCs
	 * only.
	 */
	public void stopReadTag() {
		mRFIDManager.stopTagInventory();

		mRFIDManager.setParam("TAG_EMBEDEDDATA", "PARAM_TAG_EMBEDEDDATA", null);
	}

	/**
	 * Installs a temporary filter on one EPC, calls writeTagData, and restores the saved filter
	 * before checking the result, so the restore happens whether the write succeeded or failed.
	 * Unlike lockTag and killTag, the EPC is not passed through formatHexString. Non-hex text is
	 * caught inside setTagAccessMaskEPC and surfaces here as ERR006.
	 */
	public void startWriteTag(int bank, int address, byte[] data, String epc, String password) {
		if (bank != BANK_USER && bank != BANK_EPC &&
				bank != BANK_RESERVED && bank != BANK_TID) {
			throw new DeviceOperationException(
					this.mContext.getString(R.string.ERR005));
		}
		if (address < 0) {
			throw new DeviceOperationException(
					this.mContext.getString(R.string.ERR005));
		}
		if (data == null || data.length == 0) {
			throw new DeviceOperationException(
					this.mContext.getString(R.string.ERR005));
		}
		if (epc == null || epc.length() == 0) {
			throw new DeviceOperationException(
					this.mContext.getString(R.string.ERR005));
		}
		int bankType;
		switch (bank) {
			case BANK_RESERVED:
				bankType = UHFReader.BANK_TYPE.RESERVED.value();
				break;
			case BANK_EPC:
				bankType = UHFReader.BANK_TYPE.EPC.value();
				break;
			case BANK_TID:
				bankType = UHFReader.BANK_TYPE.TID.value();
				break;
			case BANK_USER:
				bankType = UHFReader.BANK_TYPE.USER.value();
				break;
			default:
				throw new DeviceOperationException(
						this.mContext.getString(R.string.ERR005));
		}
		String accessPwd = formatHexPassword(password);
		if (!password.isEmpty() && accessPwd == null) {
			throw new DeviceOperationException(
					this.mContext.getString(R.string.ERR005));
		}

		// 選択するタグのEPCをセットする。
		if (!setTagAccessMaskEPC(epc)) {
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR006));
		}

		// タグ情報書き込み
		int timeOutMs = 1;
		UHFReader.READER_STATE e = mRFIDManager.writeTagData(timeOutMs, bankType, address, data, accessPwd);

		// 元に戻す
		restorePreviousTagAccessMask();

		// The SDK state name is appended to the ERR007 message and also logged as a warning.
		if(e != UHFReader.READER_STATE.OK_ERR) {
			// 失敗エラー
			String err = "Failure... " + e.name();
			WriteLogW("newlands", err);
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR007) + e.name());
		}

	}

	/**
	 * タグのロックコマンド
	 * @param target ロック対象
	 * @param mode 動作指定
	 * @param epc タグEPC
	 * @param password ロック用パスワード
	 * @throws DeviceOperationException 何らかのエラーが発生した場合
	 */
	public void lockTag(int target, int mode, String epc, String password) {
		// Builds the lock object mask from target bits: 1 is the kill password, 2 the access
		// password, and 16, 32 and 64 are banks 1 to 3. Other bits are ignored. E.g. target 3
		// selects both passwords, while target 4 selects nothing and throws ERR005.
		int lockObjectSelect = 0;
		if (target < 0) {
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}
		if ((target & 1) != 0) {
			lockObjectSelect |= UHFReader.Lock_Obj.LOCK_OBJECT_KILL_PASSWORD.value();
		}
		if ((target & 2) != 0) {
			lockObjectSelect |= UHFReader.Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD.value();
		}
		if ((target & 16) != 0) {
			lockObjectSelect |= UHFReader.Lock_Obj.LOCK_OBJECT_BANK1.value();
		}
		if ((target & 32) != 0) {
			lockObjectSelect |= UHFReader.Lock_Obj.LOCK_OBJECT_BANK2.value();
		}
		if ((target & 64) != 0) {
			lockObjectSelect |= UHFReader.Lock_Obj.LOCK_OBJECT_BANK3.value();
		}
		if (lockObjectSelect == 0) {
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}
		if (epc == null || epc.length() == 0) {
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}
		// Upper-cases the EPC and pads it to whole bytes, e.g. "abc" becomes "0ABC", before it is
		// used as the filter.
		epc = formatHexString(epc);
		if (epc == null) {
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}
		int lockType;
		// mode 0 to 3 maps to unlock, lock, permanent unlock and permanent lock; any other value
		// throws ERR005.
		switch (mode) {
			case 0:
				lockType = UHFReader.Lock_Type.UNLOCK.value();
				break;
			case 1:
				lockType = UHFReader.Lock_Type.LOCK.value();
				break;
			case 2:
				lockType = UHFReader.Lock_Type.PERM_UNLOCK.value();
				break;
			case 3:
				lockType =  UHFReader.Lock_Type.PERM_LOCK.value();
				break;
			default:
				throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}
		String accessPwd = formatHexPassword(password);
		if (!password.isEmpty() && accessPwd == null) {
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}

		// 選択するタグのEPCをセットする。
		if (!setTagAccessMaskEPC(epc)) {
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR006));
		}

		int timeOutMs = 1;

		// Same filter, act and restore sequence as startWriteTag; the restore runs before the
		// result is checked.
		UHFReader.READER_STATE e = mRFIDManager.LockTag(timeOutMs, lockObjectSelect, lockType, accessPwd);

		// 元に戻す
		restorePreviousTagAccessMask();

		if(e != UHFReader.READER_STATE.OK_ERR) {
			// 失敗エラー
			String err = "Failure... " + e.name();
			WriteLogW("newlands", err);
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR007) + e.name());
		}
	}

	/**
	 * Kills one tag chosen by EPC, using the same validate, filter, act, restore and check
	 * sequence as lockTag, after normalizing the EPC with formatHexString.
	 */
	public void killTag(String epc, String password) {
		if(epc == null || epc.length() == 0){
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}
		epc = formatHexString(epc);
		if(epc == null){
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}

		String accessPwd = formatHexPassword(password);
		if(!password.isEmpty() && accessPwd == null){
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}

		// 選択するタグのEPCをセットする。
		if (!setTagAccessMaskEPC(epc)) {
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR006));
		}

		// タグを無効化
		int timeOutMs = 1;
		UHFReader.READER_STATE e = mRFIDManager.destroyTag(timeOutMs, accessPwd);

		// 元に戻す
		restorePreviousTagAccessMask();

		if (e != UHFReader.READER_STATE.OK_ERR) {
			// 失敗エラー
			String err = "Failure... " + e.name();
			WriteLogW("newlands", err);
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR007) + e.name());
		}


	}

	/**
	 * ■スキャンするタグ制限
	 * @param single 制限の有無
	 */
	public void setNoRepeat(boolean single) {
		// Affects onTagRead only through existsEpcTable. The seen list is not cleared here, so
		// enabling this also suppresses EPCs read earlier.
		mTagAccessOnce = single;

		Log.i("newlands", "setNoRepeat: " + Boolean.toString(single));
	}

	/**
	 * ■スキャンするタグ制限
	 *
	 * @return 制限の有無
	 */
	public boolean isNoRepeat() {
		return mTagAccessOnce;
	}

	/**
	 * Clears the SDK filter; a failure is only logged and never thrown.
	 */
	public void clearTagAccessMask() {
		if(mRFIDManager.setParam("TAG_FILTER", "PARAM_TAG_FILTER", null) == UHFReader.READER_STATE.OK_ERR){
			Log.i("newlands","clearTagAccessMask: Successful.");
		} else{
			Log.i("newlands","clearTagAccessMask: failure.");
		}
	}

	/**
	 * Validation failures before the try throw ERR005 to the caller. A failed setParam throws
	 * ERR006 inside the try and is caught below, so that case returns false instead. length counts
	 * bits and may not exceed four per hex digit, e.g. mask "AB" allows at most 8.
	 */
	public boolean setTagAccessMask(int bank, int offset, int length, String mask) {
		if (bank != BANK_USER && bank != BANK_EPC &&
			bank != BANK_RESERVED && bank != BANK_TID) {
			throw new DeviceOperationException(
									    this.mContext.getString(R.string.ERR005));
		}
		if (length < 0) {
			throw new DeviceOperationException(
									    this.mContext.getString(R.string.ERR005));
		}
		if (offset < 0) {
			throw new DeviceOperationException(
									    this.mContext.getString(R.string.ERR005));
		}
		if (length > mask.length() * 4) {
			throw new DeviceOperationException(
									    this.mContext.getString(R.string.ERR005));
		}
		if (!mask.matches("^[0-9a-fA-F]+$")) {
			throw new DeviceOperationException(
									    this.mContext.getString(R.string.ERR005));
		}
		int bankType;
		switch (bank) {
			case BANK_RESERVED:
				bankType = UHFReader.BANK_TYPE.RESERVED.value();
				break;
			case BANK_EPC:
				bankType = UHFReader.BANK_TYPE.EPC.value();
				break;
			case BANK_TID:
				bankType = UHFReader.BANK_TYPE.TID.value();
				break;
			case BANK_USER:
				bankType = UHFReader.BANK_TYPE.USER.value();
				break;
			default:
				throw new DeviceOperationException(
										    this.mContext.getString(R.string.ERR005));
		}
		try{
			JSONObject tag = new JSONObject();
			String Data = mask;
			// An odd-length mask is padded at the end, so the data stays byte aligned while flen
			// keeps the requested bit count; e.g. "ABC" with length 12 sends fdata "ABC0" and flen
			// 12.
			if(mask.length() % 2 != 0){
				Data = mask + "0";
			}
			tag.put("bank",bankType);
			tag.put("fdata",Data);
			tag.put("flen",length);
			tag.put("startaddr",offset);
			tag.put("isInvert",0);
			//-パス（マスク）データを設定する
			String tagS = tag.toString();
			UHFReader.READER_STATE e = mRFIDManager.setParam("TAG_FILTER", "PARAM_TAG_FILTER", tagS);
			if(e == UHFReader.READER_STATE.OK_ERR){
				Log.i("newlands","setTagAccessMask: Successful.");
			} else{
				throw new DeviceOperationException(this.mContext.getString(R.string.ERR006));
			}
		}catch (Exception e){
			if(this.isDebuggable){
				e.printStackTrace();
			}
			Log.e("newlands","setTagAccessMask: Error - " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * アクセスするタグEPCを制限する
	 * @param epc EPCタグID情報
	 * @return true:成功、false:失敗
	 */
	private boolean setTagAccessMaskEPC(String epc) {
		// Saves the current filter, then filters on the whole EPC at offset 32 with four bits per
		// hex character, e.g. a 24-character EPC gives length 96. Because the call sits inside
		// this try, an ERR005 from setTagAccessMask's checks also becomes false here.
		try{
			// 既存の設定を取得しておく。
			String prevMask = mRFIDManager.getParam("TAG_FILTER", "PARAM_TAG_FILTER", "");
			// A null reply leaves previousMask as it was. Reply text that is not a JSON object
			// throws, and the method returns false before any filter is set.
			if(prevMask != null) {
				previousMask = new JSONObject(prevMask);
			}
			return setTagAccessMask(BANK_EPC, 32, epc.length() * 4, epc);
		}catch (Exception e){
			if(this.isDebuggable){
				e.printStackTrace();
			}
			Log.e("newlands","setTagAccessMaskEPC: Error - " + e.getMessage());
			return false;
		}
	}

	/**
	 * 退避しておいたタグアクセスマスクを元に戻す
	 * @return 正常の場合はtrue。異常の場合はfalse。
	 */
	private boolean restorePreviousTagAccessMask() {
		// With nothing saved, the filter is cleared rather than left on the single EPC.
		if(previousMask == null){
			Log.i("newlands","restorePreviousTagAccessMask: reset filter.");
			mRFIDManager.setParam("TAG_FILTER", "PARAM_TAG_FILTER", null);
			return true;
		}

		try{
			//-パス（マスク）データを設定する
			String tag = previousMask.toString();

			UHFReader.READER_STATE e = mRFIDManager.setParam("TAG_FILTER", "PARAM_TAG_FILTER", tag);
			if(e == UHFReader.READER_STATE.OK_ERR){
				Log.i("newlands","restorePreviousTagAccessMask: Successful.");
				// Cleared only on success, so after a failed restore the saved filter stays in
				// previousMask.
				previousMask = null;
				return true;
			} else{
				Log.w("newlands","restorePreviousTagAccessMask: Error - restore failure.");
				return false;
			}
		}catch (Exception e){
			if(this.isDebuggable){
				e.printStackTrace();
			}
			Log.e("newlands","restorePreviousTagAccessMask: Error - " + e.getMessage());
			return false;
		}

	}

	public void setQValue(int value) {
		// Q must be 0 to 15 and is sent as a decimal string.
		if(value < 0 || value > 15){
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}
		UHFReader.READER_STATE e = this.mRFIDManager.setParam("POTL_GEN2_Q", "PARAM_POTL_GEN2_Q", String.valueOf(value));
		if(e == UHFReader.READER_STATE.OK_ERR){
			Log.i("newlands","setQValue: Successful.");
		} else{
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR006));
		}
	}

	public int getQValue() {
		try{
			// A missing or non-numeric reply becomes ERR009.
			String q = mRFIDManager.getParam("POTL_GEN2_Q", "PARAM_POTL_GEN2_Q", "");
			return Integer.parseInt(q);
		}catch (Exception e){
			if(this.isDebuggable){
				e.printStackTrace();
			}
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR009));
		}
	}

	/**
	 * The cast truncates toward zero before the range check, e.g. 29.9 is sent as 29, while 4.9
	 * becomes 4 and is rejected.
	 */
	public void setRadioPower(double value) {
		// 小数点以下切り捨て
		int valueInt = (int)value;

		// 5dBmから30dBmの間、1dBm単位
		if(valueInt < 5){
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}
		if(valueInt > 30){
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}

		// Sends one entry for antenna id 1 with equal read and write power. The catch turns every
		// failure inside, including the ERR006 thrown for a bad state, into ERR006.
		try{
			JSONArray sampleA = new JSONArray();
			JSONObject tag = new JSONObject();
			tag.put("antid", 1);
			tag.put("readPower", valueInt);
			tag.put("writePower", valueInt);
			tag.put("enable", true);
			sampleA.put(tag);
			String sampleS = sampleA.toString();
			UHFReader.READER_STATE e = this.mRFIDManager.setParam("RF_ANTPOWER", "PARAM_RF_ANTPOWER",sampleS);
			if(e == UHFReader.READER_STATE.OK_ERR){
				Log.i("newlands","setRadioPower: Successful.");
			} else{
				throw new DeviceOperationException(this.mContext.getString(R.string.ERR006));
			}
		}catch (Exception e){
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR006));
		}
	}

	public double getRadioPower() {
		try{
			// Returns the readPower of the first antenna entry; the antid and writePower reads are
			// discarded. A missing entry or an unparseable reply becomes ERR009.
			String result = this.mRFIDManager.getParam("RF_ANTPOWER", "PARAM_RF_ANTPOWER","");
			JSONArray res = new JSONArray(result);
			JSONObject tag = res.optJSONObject(0);
			//-アンテナID
			tag.optInt("antid");
			//-リード出力
			short readPower = (short) tag.optInt("readPower");
			//-ライト出力
			tag.optInt("writePower");

			return readPower;
		}catch (Exception e){
			if(this.isDebuggable){
				e.printStackTrace();
			}
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR009));
		}
	}

	/**
	 * channels is a bit set in which bit i selects the i-th frequency of convertChannelsToArray,
	 * e.g. 5 (bits 0 and 2) sends "916800,919200". Bits above 18 are ignored, so a value with only
	 * such bits gives an empty table and ERR005.
	 */
	public void setRadioChannel(int channels) {
		if(channels <= 0){
			throw new DeviceOperationException(
					mContext.getString(R.string.ERR005));
		}

		String[] hopTable = convertChannelsToArray(channels);
		if (hopTable.length == 0) {
			throw new DeviceOperationException(
					mContext.getString(R.string.ERR005));
		}

		UHFReader.READER_STATE e = this.mRFIDManager.setParam("FREQUENCY_HOPTABLE", "PARAM_HTB", String.join(",",hopTable));
		if(e == UHFReader.READER_STATE.OK_ERR){
			Log.i("newlands","setRadioChannel: Successful.");
		} else{
			throw new DeviceOperationException(mContext.getString(R.string.ERR006));
		}
	}

	public int getRadioChannel() {
		try{
			String result = mRFIDManager.getParam("FREQUENCY_HOPTABLE" , "PARAM_HTB", "");
			// The reply is split on commas and mapped back to bits. Unknown entries add nothing,
			// and an empty reply yields 0.
			String[] channelTable = result.split(",");
			return convertChannelsFromArray(channelTable);
		}catch (Exception e){
			if(this.isDebuggable){
				e.printStackTrace();
			}
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR009));
		}
	}

	/**
	 * ブザーの音量設定
	 * @param value 音量( 0 ～ 100 )
	 * @param enableBuzzer 未使用
	 * @return 常にtrue
	 */
	public boolean setBuzzerVolume(int value, boolean enableBuzzer) {
		if(value < 0){
			throw new DeviceOperationException(
					mContext.getString(R.string.ERR005));
		}
		if(value > 100){
			throw new DeviceOperationException(
					this.mContext.getString(R.string.ERR005));
		}

		// The same percentage scales both the DTMF stream used by the buzzer and the alarm stream,
		// rounding down; e.g. 50 with a maximum of 15 gives 7.
		AudioManager audioManager = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
		int vol = (max * value)/ 100;
		audioManager.setStreamVolume(AudioManager.STREAM_DTMF, vol, AudioManager.FLAG_PLAY_SOUND);
		max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		vol = (max * value) / 100;
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, vol, AudioManager.FLAG_PLAY_SOUND);
		return true;
	}

	/**
	 * ブザーの音量取得
	 * @return ブザーの音量( 0 ~ 100 )
	 */
	public int getBuzzerVolume() {
		AudioManager audioManager = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
		// Reads only the DTMF stream and rounds down, e.g. 7 of 15 gives 46, so setting 50 and
		// reading back gives 46.
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
		float ratio = (float)audioManager.getStreamVolume(AudioManager.STREAM_DTMF);

		return (int)(ratio / max * 100);
	}

	public void setSessionFlag(int session) {
		//0～3　以外はエラー処理へ
		if(session < 0 || session > 3){
			throw new DeviceOperationException(
					mContext.getString(R.string.ERR005));
		}

		// The session, 0 to 3, is sent as a decimal string.
		UHFReader.READER_STATE e = this.mRFIDManager.setParam("POTL_GEN2_SESSION", "PARAM_POTL_GEN2_SESSION", Integer.toString(session));
		if(e == UHFReader.READER_STATE.OK_ERR){
			Log.i("newlands","setSessionFlag: Successful.");
		} else{
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR006));
		}
	}

	public int getSessionFlag() {
		// Unlike getQValue there is no catch here, so a non-numeric reply propagates as
		// NumberFormatException.
		String session = this.mRFIDManager.getParam("POTL_GEN2_SESSION", "PARAM_POTL_GEN2_SESSION", "0");
		return Integer.parseInt(session);
	}

	/**
	 * Target設定
	 * @param state 設定値
	 */
	private void setTargetState(int state) {
		if(state < 0 || state > 3){
			throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
		}
		// A failed setParam is not reported to the caller; only success is logged.
		UHFReader.READER_STATE e = this.mRFIDManager.setParam("POTL_GEN2_TARGET", "PARAM_POTL_GEN2_TARGET", Integer.toString(state));
		if(e == UHFReader.READER_STATE.OK_ERR){
			Log.i("newlands","setTargetState: Successful.");
		}
	}

	public void setRFIDTriggerReaderMode(int triggerReaderMode, boolean enable) {
		// -1 skips the range check, and since -1 has every bit set it switches all four triggers.
		// Other values must be 1 to 15, where bits 1, 2, 4 and 8 pick the black, main, left and
		// right triggers; e.g. 5 selects black and left.
		if(triggerReaderMode != -1){
			if(triggerReaderMode <= 0 || triggerReaderMode > 15){
				throw new DeviceOperationException(this.mContext.getString(R.string.ERR005));
			}
		}

		if(enable) {
			if ((triggerReaderMode & 1) != 0) {
				mRFIDManager.setTrigger("uhf_trigger_mode_black", true);
			}
			if ((triggerReaderMode & 2) != 0) {
				mRFIDManager.setTrigger("uhf_trigger_mode_main", true);
			}
			if ((triggerReaderMode & 4) != 0) {
				mRFIDManager.setTrigger("uhf_trigger_mode_left", true);
			}
			if ((triggerReaderMode & 8) != 0) {
				mRFIDManager.setTrigger("uhf_trigger_mode_right", true);
			}
		} else {
			if ((triggerReaderMode & 1) != 0) {
				mRFIDManager.setTrigger("uhf_trigger_mode_black", false);
			}
			if ((triggerReaderMode & 2) != 0) {
				mRFIDManager.setTrigger("uhf_trigger_mode_main", false);
			}
			if ((triggerReaderMode & 4) != 0) {
				mRFIDManager.setTrigger("uhf_trigger_mode_left", false);
			}
			if ((triggerReaderMode & 8) != 0) {
				mRFIDManager.setTrigger("uhf_trigger_mode_right", false);
			}
		}
	}

	public int getBatteryLevel() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED intent returns the
		// last battery broadcast without subscribing. The raw EXTRA_LEVEL is returned without
		// scaling by EXTRA_SCALE, or -1 when it is absent.
		Intent batteryStatus = this.mContext.registerReceiver(null, ifilter);
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	public void playBuzzer() {
		try {
			// A 100 ms beep. Any exception is swallowed, including the one raised once dispose has
			// set mBuzzer to null.
			this.mBuzzer.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 100);
		} catch (Exception e) {
		}
	}

	/**
	 * 周波数(kHz)の配列をチャンネルのビットフラグに変換する
	 * @param channels 周波数の配列
	 * @return チャンネルのビットフラグ
	 */
	private static int convertChannelsFromArray(String[] channels) {
		// Inverse of convertChannelsToArray: each known frequency string sets its bit, e.g.
		// {"916800","919200"} gives 5. Order and duplicates do not matter, and unknown strings are
		// skipped.
		int result = 0;
		for (int i = 0; i < channels.length; i++) {
			if ("916800".equals(channels[i])) {
				result |= (1 << 0);
			} else if ("918000".equals(channels[i])) {
				result |= (1 << 1);
			} else if ("919200".equals(channels[i])) {
				result |= (1 << 2);
			} else if ("920400".equals(channels[i])) {
				result |= (1 << 3);
			} else if ("920600".equals(channels[i])) {
				result |= (1 << 4);
			} else if ("920800".equals(channels[i])) {
				result |= (1 << 5);
			} else if ("921000".equals(channels[i])) {
				result |= (1 << 6);
			} else if ("921200".equals(channels[i])) {
				result |= (1 << 7);
			} else if ("921400".equals(channels[i])) {
				result |= (1 << 8);
			} else if ("921600".equals(channels[i])) {
				result |= (1 << 9);
			} else if ("921800".equals(channels[i])) {
				result |= (1 << 10);
			} else if ("922000".equals(channels[i])) {
				result |= (1 << 11);
			} else if ("922200".equals(channels[i])) {
				result |= (1 << 12);
			} else if ("922400".equals(channels[i])) {
				result |= (1 << 13);
			} else if ("922600".equals(channels[i])) {
				result |= (1 << 14);
			} else if ("922800".equals(channels[i])) {
				result |= (1 << 15);
			} else if ("923000".equals(channels[i])) {
				result |= (1 << 16);
			} else if ("923200".equals(channels[i])) {
				result |= (1 << 17);
			} else if ("923400".equals(channels[i])) {
				result |= (1 << 18);
			}
		}
		return result;
	}

	/**
	 * チャンネルのビットフラグを周波数(kHz)の配列に変換する
	 * @param channels チャンネルのビットフラグ
	 * @return 周波数の配列
	 */
	private static String[] convertChannelsToArray(int channels) {
		String[] result;
		// Bits are tested from 0 to 18, so the array comes out in ascending frequency order.
		ArrayList<String> list = new ArrayList<>();

		if ((channels & (1 << 0)) != 0) {
			list.add("916800");
		}
		if ((channels & (1 << 1)) != 0) {
			list.add("918000");
		}
		if ((channels & (1 << 2)) != 0) {
			list.add("919200");
		}
		if ((channels & (1 << 3)) != 0) {
			list.add("920400");
		}
		if ((channels & (1 << 4)) != 0) {
			list.add("920600");
		}
		if ((channels & (1 << 5)) != 0) {
			list.add("920800");
		}
		if ((channels & (1 << 6)) != 0) {
			list.add("921000");
		}
		if ((channels & (1 << 7)) != 0) {
			list.add("921200");
		}
		if ((channels & (1 << 8)) != 0) {
			list.add("921400");
		}
		if ((channels & (1 << 9)) != 0) {
			list.add("921600");
		}
		if ((channels & (1 << 10)) != 0) {
			list.add("921800");
		}
		if ((channels & (1 << 11)) != 0) {
			list.add("922000");
		}
		if ((channels & (1 << 12)) != 0) {
			list.add("922200");
		}
		if ((channels & (1 << 13)) != 0) {
			list.add("922400");
		}
		if ((channels & (1 << 14)) != 0) {
			list.add("922600");
		}
		if ((channels & (1 << 15)) != 0) {
			list.add("922800");
		}
		if ((channels & (1 << 16)) != 0) {
			list.add("923000");
		}
		if ((channels & (1 << 17)) != 0) {
			list.add("923200");
		}
		if ((channels & (1 << 18)) != 0) {
			list.add("923400");
		}
		result = new String[list.size()];
		result = list.toArray(result);
		return result;
	}

	/**
	 * 16進数文字列を整形する。
	 * 以下の処理を行う。
	 * １．null、空文字、16進数文字列でなければnullを返す
	 * ２．大文字に変換する
	 * ３．桁数が奇数の場合は先頭に0を付け足す
	 * @param input 任意の文字列
	 * @return 整形済みの16進数文字列。16進数文字列でない場合はnull。
	 */
	public static String formatHexString(String input) {
		if (input == null || input.isEmpty()) {
			return null;
		}
		// 16進数文字列でなければnullを返す
		if (!input.matches("^[0-9a-fA-F]+$")) {
			return null;
		}
		// 大文字に変換する
		String ret = input.toUpperCase();
		// 2桁単位(8bit単位)でなければ0を付け足す
		if(ret.length()  % 2 != 0){
			// Padding goes at the front, e.g. "abc" becomes "0ABC".
			ret = "0" + ret;
		}
		return ret;
	}

	/**
	 * 16進数文字列を8桁のパスワード文字列に整形する。
	 * 8桁に満たない場合は先頭を0で埋め、8桁を超える場合は末尾8桁を使う。
	 * @param input 任意の文字列
	 * @return 8桁の16進数文字列。16進数文字列でない場合はnull。
	 */
	public static String formatHexPassword(String input) {
		String ret = formatHexString(input);
		if(ret == null) {
			return null;
		}
		// Example: "abc" becomes "0ABC", then "000000000ABC", and the last eight characters
		// "00000ABC" are kept; "123456789A" keeps "3456789A".
		ret = "00000000" + ret;
		ret = ret.substring(ret.length() - 8);
		return ret;
	}
}
