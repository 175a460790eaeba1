/*
 * Checks the Bluetooth helpers against Robolectric's shadow adapter and GATT. The first test
 * covers bond lookup by address and connection state. The second covers enableNotification, which
 * must refuse a characteristic that lacks the notify property or the CONFIG descriptor and, once
 * both are present, writes the enable value into that descriptor.
 */
package rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aidc.uhf.pda.args_comm.nls_ble_impl.BleFuncUtils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth helpers on Android's Bluetooth classes. */
@RunWith(RobolectricTestRunner.class)
public class BleFuncUtilsTest {
    /**
     * UUID of the descriptor that enableNotification writes to; each call passes it in.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Test
    public void bondedDevicesAreFoundByAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
        Set<BluetoothDevice> devices = new HashSet<>();
        devices.add(bonded);
        shadowOf(adapter).setBondedDevices(devices);
        // A new device object for the same address counts as bonded, so the lookup goes by
        // address, not by object.
        assertTrue(BleFuncUtils.isDevHasBonded(adapter.getRemoteDevice("00:11:22:33:44:55")));
        assertFalse(BleFuncUtils.isDevHasBonded(adapter.getRemoteDevice("66:77:88:99:AA:BB")));
        // Being bonded does not make a device count as connected.
        assertFalse(BleFuncUtils.isDevHasConnected(bonded));
    }

    @Test
    public void notificationsNeedTheNotifyPropertyAndTheDescriptor() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The empty callback suffices: the test needs only a GATT object to pass in.
        BluetoothGatt gatt = device.connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
        });
        BluetoothGattCharacteristic readOnly = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // No notify property: refused even though the GATT exists.
        assertFalse(BleFuncUtils.enableNotification(gatt, true, readOnly, CONFIG));

        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Notify property but no CONFIG descriptor: still refused.
        assertFalse(BleFuncUtils.enableNotification(gatt, true, notifying, CONFIG));
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE);
        notifying.addDescriptor(descriptor);
        // Lets the shadow GATT accept notification for this characteristic, so the call can go on
        // to the descriptor.
        shadowOf(gatt).allowCharacteristicNotification(notifying);
        BleFuncUtils.enableNotification(gatt, true, notifying, CONFIG);
        // The return value is not checked here; success shows as the enable value now held by the
        // descriptor.
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
        // The helper does not report the GATT as busy after the notification setup.
        assertFalse(BleFuncUtils.isBleBusy(gatt));
    }
}
