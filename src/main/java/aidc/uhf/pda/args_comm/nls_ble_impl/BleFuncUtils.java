/*
 * Static helpers for Bluetooth bonding, connection checks and GATT notifications. Most pairing
 * operations look up BluetoothDevice methods by name through reflection and unbox their Boolean
 * result. The adapter-wide helpers walk the default adapter's bonded set and compare devices by
 * address string. isBleBusy relies on readBleBusyField to read a private BluetoothGatt field.
 */
package aidc.uhf.pda.args_comm.nls_ble_impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BleFuncUtils {

    /**
     * Matches by address string rather than object identity, so a separately obtained
     * BluetoothDevice for the same address still counts as bonded.
     */
    public static boolean isDevHasBonded(BluetoothDevice dev)
    {
        BluetoothAdapter locAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> locBondDevs = locAdapter.getBondedDevices();
        String  strNewDevAddr = dev.getAddress();
        for(BluetoothDevice obj : locBondDevs)
        {
            if(obj.getAddress().equals(strNewDevAddr))
            {
                return  true;
            }
        }
        return  false;
    }

    /**
     * Unbonds every bonded device except the one whose address equals notRemoveAddr; the first
     * failing removal is rethrown unchecked and stops the loop.
     */
    public static void removeOtherBleBonded(String notRemoveAddr)
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> btDeviceSet = btAdapter.getBondedDevices();
        for (BluetoothDevice btDevice1 : btDeviceSet) {
            if(btDevice1.getAddress().equals(notRemoveAddr)){
                continue;
            }
            try {
                removeBond(btDevice1.getClass(), btDevice1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The method is found with getDeclaredMethod and made accessible; any failure is printed and
     * reported as not connected.
     */
    public static boolean isDevHasConnected(BluetoothDevice dev)
    {
        try {
            Method m = BluetoothDevice.class.getDeclaredMethod("isConnected");
            m.setAccessible(true);
            boolean bConnected = (boolean)m.invoke(dev);
            if(bConnected)
            {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return  false;
    }


    /**
     * The PIN is converted with the platform default charset; reflection failures propagate to the
     * caller.
     */
    public static boolean autoBond(Class btClass, BluetoothDevice btDevice,
                                   String strPin) throws Exception {
        Method autoBondMethod = btClass.getMethod("setPin",
                new Class[]{byte[].class});

        Boolean result = (Boolean) autoBondMethod.invoke(btDevice, new Object[]{strPin.getBytes()});
        return result.booleanValue();
    }
    static public boolean  createBond(Class btClass, BluetoothDevice btDevice)
            throws Exception {
        // getMethod finds public methods only, including inherited ones; a missing method throws
        // NoSuchMethodException to the caller.
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }
    static public boolean removeBond(Class<?> btClass, BluetoothDevice btDevice)
            throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    /**
     * Removes only the first bonded device whose address equals mac; if none matches, nothing
     * happens.
     */
    public static void removeBond(String mac) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> btDeviceSet = btAdapter.getBondedDevices();
        for (BluetoothDevice btDevice1 : btDeviceSet) {
            if(btDevice1.getAddress().equals(mac)){
                try {
                    removeBond(btDevice1.getClass(), btDevice1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                break;
            }

        }
    }

    /**
     * Returns the device's answer; false when the call fails, whose exception is only printed.
     */
    static public boolean setPin(Class<? extends BluetoothDevice> btClass,
                                 BluetoothDevice btDevice, String pinStr) throws Exception {
        Boolean returnValue = false;
        try {
            // getDeclaredMethod searches btClass itself only, not its superclasses, so btClass
            // must be the class that declares setPin.
            Method setPinMethod = btClass.getDeclaredMethod("setPin",
                    new Class[]{byte[].class});
            returnValue = (Boolean) setPinMethod.invoke(btDevice,
                    new Object[]{pinStr.getBytes()});
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.TRUE.equals(returnValue);
    }
    static public boolean cancelPairingUserInput(Class<?> btClass,
                                                 BluetoothDevice device)
            throws Exception {
        Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
        Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke(device);
        return returnValue.booleanValue();
    }
    static public boolean cancelBondProcess(Class<?> btClass,
                                            BluetoothDevice device) throws Exception {
        Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");
        Boolean returnValue = (Boolean) cancelBondProcessMethod.invoke(device);
        return returnValue.booleanValue();
    }
    static public void printAllInform(Class clsShow) {
        try {

            Method[] hideMethod = clsShow.getMethods();
            int i = 0;
            for (; i < hideMethod.length; i++) {
            }
            Field[] allFields = clsShow.getFields();

            for (i = 0; i < allFields.length; i++) {
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void setPairingConfirmation(Class<?> class1,
                                              BluetoothDevice device, boolean isConfirm) throws Exception {

        // The invoke result is discarded, so the caller learns of failure only through exceptions.
        Method setPairingConfirmation = class1.getDeclaredMethod("setPairingConfirmation",
                boolean.class);
        setPairingConfirmation.invoke(device,isConfirm);
    }

    /**
     * Returns false at the first failing step: missing GATT or characteristic, no notify property,
     * local registration refused, descriptor absent, or write not started.
     */
    public static boolean enableNotification(BluetoothGatt bluetoothGatt, boolean enable, BluetoothGattCharacteristic characteristic, UUID descriptor)
    {
        if (bluetoothGatt == null || characteristic == null)
        {
            return false;
        }

        // characteristic must support notify
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            return false;
        }

        // Local registration alone only routes incoming notifications to the callback; the
        // descriptor write below is what tells the remote device to send them.
        boolean enableChar = bluetoothGatt.setCharacteristicNotification(characteristic,enable);
        if(enableChar == false)
        {
            return false;
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(descriptor);
        if (clientConfig == null){
            return  false;
        }

        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // The write completes asynchronously, so true means the request was started, not that the
        // remote accepted it.
        boolean wdResult = bluetoothGatt.writeDescriptor(clientConfig);
        return  wdResult;
    }


    public static Object readBleBusyField(Object obj, String name) throws  IllegalAccessException, NoSuchFieldException
    {
        // getDeclaredField looks at the runtime class only, so a field declared in a superclass is
        // not found.
        Class<?> c = obj.getClass();

        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        Object retV = f.get(obj);
        return retV;
    }

    /**
     * A failed field lookup also returns false, so callers cannot tell "not busy" from "unknown".
     */
    static public boolean isBleBusy(BluetoothGatt bluetoothGatt)  {
        Object retObj = null;
        try {
            retObj = readBleBusyField(bluetoothGatt, "mDeviceBusy");
            return  (boolean)retObj;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return false;
    }

}
