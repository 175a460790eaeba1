/*
 * Abstract base for reader hardware adapters. Subclasses implement connection, parameter access,
 * inventory, tag read, write, lock and kill, and firmware update, each tag operation having a
 * by-antenna variant. The base itself supplies only a few things: listener registration, which
 * forwards to mResultSender once a subclass sets it, a stored battery temperature, and a
 * reflective reader for system properties. No abstract method is called from here, so the order of
 * connect, ready and inventory calls is left to subclasses and their callers.
 */
package com.elmeno.uhf.lib.adapters;

import aidc.uhf.pda.args_comm.NLApisModule;

import android.util.Log;

import com.elmeno.uhf.lib.IUHFTagInventoryListener;
import com.elmeno.uhf.lib.UHFModuleInfo;
import com.elmeno.uhf.lib.UHFReader;
import com.elmeno.uhf.lib.data.ConnectionInfo;
import com.elmeno.uhf.lib.services.IOnUHFDeviceStateChangeListener;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 提供统一的UHF命令集合，封装不同硬件的差异。
 * 此类为抽象类，具体实现由各个子类实现。
 */
public abstract class UHFBaseAdapter {

    /**
     * Built for each instance from the runtime class, so log lines name the concrete adapter.
     */
    private final String TAG = "UHFBaseAdapter-" + this.getClass().getSimpleName();
    public NLApisModule mApisModule;
    private Object CONNECT_LOCK = new Object();
    /**
     * Stays null until a subclass assigns it; until then, listener registration and removal are
     * silently skipped.
     */
    protected ResultSender mResultSender;
    /**
     * Holds the last value passed to setBatteryTemperature, and 0 before any call; only subclasses
     * read it.
     */
    protected int mBatteryTemperature = 0;

    public UHFBaseAdapter() {
        Log.d(TAG, "UHFBaseAdapter: " + this.getClass().getSimpleName());
    }

    /**
     * 销毁UHF设备适配器
     */
    public abstract void destroy();

    /**
     * 初始化UHF设备
     *
     * @return 返回UHF设备状态
     */
    public abstract UHFReader.READER_STATE connect(String deviceName);

    /**
     * 断开连接
     *
     * @return 是否成功
     */
    public abstract UHFReader.READER_STATE disconnect();

    public abstract boolean isConnected();

    /**
     * 获取连接信息
     */
    public abstract ConnectionInfo getConnectionInfo();

    public abstract void ready();

    /**
     * 设置配置信息，
     *
     * @param section 设置区
     * @param key     设置项名称
     * @param value   设置内容
     * @return 返回操作是否成功
     */
    public abstract UHFReader.READER_STATE setParam(String section, String key, String value);

    public abstract String getParam(String section, String key, String defaultValue);

    public abstract Map<String, Object> getAllParams();


    public abstract String getUHFDeviceModel();


    public abstract UHFReader.READER_STATE startTagInventory();

    public abstract UHFReader.READER_STATE stopTagInventory();

    /**
     * @return 如是否正在盘点标签
     */
    public abstract boolean isInInventory();

    /**
     * Null callbacks are ignored and any failure is logged, never thrown, so callers get no signal
     * that registration failed.
     */
    public final void registerTagInventoryListener(IUHFTagInventoryListener callback) {
        if (callback == null) {
            return;
        }
        try {
            if (mResultSender != null) {
                mResultSender.registerInventoryListener(callback);
            }
        } catch (Exception e) {
            Log.w(TAG, "register listener failed.", e);
        }
    }

    /**
     * Works like registration: null is ignored, an unknown callback leaves the list unchanged, and
     * failures are only logged.
     */
    public final void unRegisterTagInventoryListener(IUHFTagInventoryListener callback) {
        if (callback == null) {
            return;
        }
        try {
            if (mResultSender != null) {
                mResultSender.removeInventoryListener(callback);
            }
        } catch (Exception e) {
            Log.w(TAG, "unRegister listener failed.", e);
        }
    }

    /**
     * 读取标识卡标签数据
     *
     * @param bank         读取BANK区
     * @param startAddress 读取起始地址
     * @param dataLength   读取数据长度
     * @param password     访问密码
     * @return byte[] 返回标签数据
     */
    public abstract byte[] GetTagData(int bank, int startAddress, int dataLength, String password);

    /**
     * 按天线读取标签数据
     */
    public abstract byte[] GetTagDataByAnt(int antennaID, int bank, int startAddress, int dataLength, String password);

    /**
     * 写入标签数据
     *
     * @param bank         写入BANK区
     * @param startAddress 写入起始地址
     * @param data         写入数据
     * @param password     访问密码
     * @return UHFReader.READER_STATE
     */
    public abstract UHFReader.READER_STATE writeTagData(int bank, int startAddress, byte[] data, String password);

    /**
     * 按天线写入数据
     */
    public abstract UHFReader.READER_STATE writeTagDataByAnt(int antennaID, int bank, int startAddress, byte[] data, String password);

    /**
     * 写入标签EPC
     *
     * @param epcData  新的epc值
     * @param password 访问密码
     */
    public abstract UHFReader.READER_STATE writeTagEpcEx(byte[] epcData, String password);

    /**
     * 按天线写入EPC
     */
    public abstract UHFReader.READER_STATE writeTagEpcExByAnt(int antennaID, byte[] epcData, String password);

    public abstract UHFReader.READER_STATE LockTag(int lockBank, int action, String password);

    /**
     * 按天线锁定标签
     */
    public abstract UHFReader.READER_STATE LockTagByAnt(int antennaID, int lockBank, int protectType, String password);

    /**
     * 销毁标签
     *
     * @param password 访问密码
     * @return 返回操作是否成功
     */
    public abstract UHFReader.READER_STATE destroyTag(String password);

    /**
     * 根据天线销毁标签
     *
     * @param password 访问密码
     * @return 返回操作是否成功
     */
    public abstract UHFReader.READER_STATE destroyTagByAnt(int antennaID, String password);

    /**
     * 升级固件
     *
     * @param fullFilePath 升级文件全路径
     * @return 表示操作是否成功
     */
    public abstract UHFReader.READER_STATE doUpdateFirmware(String fullFilePath);

    /**
     * @return 判断UHF硬件设备是否可用
     */
    public abstract boolean isDeviceAvailable();
    /**
     * @return 获取模块信息
     */
    public  abstract UHFModuleInfo getUHFModuleInfo();

    /**
     * @return 加载模块信息
     */
    public  abstract UHFModuleInfo loadModuleInfo();


    public boolean isOEMGuangZhouFuLe() {
        // Reads persist.sys.oem.id with a null default, so an unset property or a failed
        // reflection yields false.
        return "GuangZhouFuLe".equals(getSystemProperties("persist.sys.oem.id", null));
    }

    public void setBatteryTemperature(int temperature) {
        mBatteryTemperature = temperature;
    }

    public abstract boolean restoreDefaultSettings();

    public abstract void setOnUHFDeviceStateChangeListener(IOnUHFDeviceStateChangeListener callback);


    /**
     * android.os.SystemProperties is a hidden platform class, so get(String, String) is looked up
     * by reflection. The Class object passed to invoke is ignored because the method is static.
     */
    public static String getSystemProperties(String key, String defaultValue) {

        try {

            Class<?> clz = Class.forName("android.os.SystemProperties");

            Method mtd = clz.getMethod("get", String.class, String.class);

            String value = (String) mtd.invoke(clz, key, defaultValue);

            return value;

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Any lookup or invoke failure prints the stack trace and falls back to defaultValue, the
        // same value an unset property returns.
        return defaultValue;

    }


}
