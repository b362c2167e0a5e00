package com.telnetec.obiwan.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflect on the somewhat opaque inner workings of the Android BLE stack.
 */
class GattDebugger {

    /**
     * Checks the conditions required for a write to a GATT characteristic to succeed.
     *
     * @return text explaining what may be going wrong.
     */
    static String getFailingWriteCharacteristicReason(
            BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bleCharacteristic ) {
        // The checks run in order, and the first failing one is returned. A write needs at least
        // one of the two write property bits.
        if (( bleCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE ) == 0 &&
            ( bleCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE ) == 0 ) {
            return "Characteristic properties are neither PROPERTY_WRITE nor PROPERTY_WRITE_NO_RESPONSE";
        }

        try {
            // Private platform fields are read by name. If a field is absent or of another type,
            // that check is skipped and the next one runs. getDeclaredField looks only at the
            // runtime class, not its superclasses.
            Field field = bluetoothGatt.getClass().getDeclaredField( "mService" );
            field.setAccessible( true );
            Object mService = field.get( bluetoothGatt );

            if ( mService == null ) {
                return "service is null";
            }
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            // not much we can do here ...
        }

        try {
            Field field = bluetoothGatt.getClass().getDeclaredField( "mClientIf" );
            field.setAccessible( true );
            // The boxed value is cast to int; a non-Integer field raises ClassCastException, which
            // the catch below absorbs.
            int mClientIf = ( int ) field.get( bluetoothGatt );

            if ( mClientIf == 0 ) {
                return "mClientIf == 0";
            }
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            // not much we can do here ...
        }

        if ( bleCharacteristic.getValue() == null ) {
            return "characteristic.getValue() == null";
        }

        BluetoothGattService service = bleCharacteristic.getService();
        if (service == null) {
            return "characteristic.getService() == null";
        }

        try {
            // getDevice is reached by reflection, since it is not accessible from this package.
            Method getDeviceMethod = service.getClass().getDeclaredMethod( "getDevice" );

            getDeviceMethod.setAccessible( true );

            BluetoothDevice device = ( BluetoothDevice ) getDeviceMethod.invoke( service );

            if (device == null) {
                return "Bluetooth device is null";
            }

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // not much we can do here; possibly our reflection should change with different Android
            // versions
        }

        try {
            Field field = bluetoothGatt.getClass().getDeclaredField( "mDeviceBusy" );
            field.setAccessible( true );
            // This catch does not include ClassCastException, unlike the ones above.
            Boolean mDeviceBusy = ( Boolean ) field.get( bluetoothGatt );

            if ( mDeviceBusy ) {
                return "BluetoothGatt is busy";
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Exceptions thrown if the private member is not found or accessible.
            // Not much we can do here; possibly our reflection should change with different Android
            // versions
        }


        // This is returned when every check passed or was skipped.
        return "unknown; check logs for possible exception";
    }

    /**
     * Checks the conditions required for a write to a GATT descriptor to succeed.
     *
     * @return text explaining what may be going wrong.
     */
    static String getFailingWriteDescriptorReason(
            BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor ) {

        // This mirrors the characteristic version without the property-bit check. It walks from
        // the descriptor to its characteristic and then to the service.
        try {
            Field field = bluetoothGatt.getClass().getDeclaredField( "mService" );
            field.setAccessible( true );
            Object mService = field.get( bluetoothGatt );

            if ( mService == null ) {
                return "service is null";
            }
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            // not much we can do here ...
        }

        try {
            Field field = bluetoothGatt.getClass().getDeclaredField( "mClientIf" );
            field.setAccessible( true );
            int mClientIf = ( int ) field.get( bluetoothGatt );

            if ( mClientIf == 0 ) {
                return "mClientIf == 0";
            }
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            // not much we can do here ...
        }

        if ( descriptor.getValue() == null ) {
            return "descriptor.getValue() == null";
        }

        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        if (characteristic == null) {
            return "descriptor.getCharacteristic() == null";
        }

        BluetoothGattService service = characteristic.getService();
        if (service == null) {
            return "characteristic.getService() == null";
        }

        try {
            Method getDeviceMethod = service.getClass().getDeclaredMethod( "getDevice" );

            getDeviceMethod.setAccessible( true );

            BluetoothDevice device = ( BluetoothDevice ) getDeviceMethod.invoke( service );

            if (device == null) {
                return "Bluetooth device is null";
            }

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // not much we can do here; possibly our reflection should change with different Android
            // versions
        }

        try {
            Field field = bluetoothGatt.getClass().getDeclaredField( "mDeviceBusy" );
            field.setAccessible( true );
            Boolean mDeviceBusy = ( Boolean ) field.get( bluetoothGatt );

            if ( mDeviceBusy ) {
                return "BluetoothGatt is busy";
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Exceptions thrown if the private member is not found or accessible.
            // Not much we can do here; possibly our reflection should change with different Android
            // versions
        }


        return "unknown; check logs for possible exception";
    }


}
