/*
 * Simulates a BLE peripheral for Robolectric tests. Its constructor puts a connection interceptor
 * on the device's shadow, so each connectGatt yields a PhoneGattStack that links up at once if the
 * accessory is on, or waits in pending until switchOn. The GATT layout and the characteristic
 * names come from a raw JSON resource; services() builds each connection's copy from it, and read
 * and write dispatch on the characteristic name. A firmware update loops: a header write, a block
 * request by notification, data writes, then the next request or a CRC check.
 */
package com.telnetec.obiwan.accessory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the Voyager ("Orion") Bluetooth accessory, a BLE peripheral: it advertises its
 * name, serves the GATT services and characteristics of res/raw/orion_gatt_spec.json (UUIDs read
 * from that file), answers reads from its own state (device information, battery, chassis colour,
 * device state), sends notifications (battery, mute button, PTT button, Opus audio up, firmware
 * update requests) and takes the app's writes (App Notification settings, PTT Sink and Opus Audio
 * Sinks, firmware header and data, client errors). Use with {@link PhoneGattStack}.
 * <p>
 * Its firmware image format: a 16-byte header (int32 LE total file length, int32 LE CRC-32 of
 * the bytes after the header, 8 bytes version text), then the image. It asks for the image in
 * blocks of up to {@link #FW_BLOCK} bytes (request cmd 0: offset, length), reports progress
 * after each block (cmd 1: status 0, percent), and at the end status 0/100 or 1 (checksum failed).
 */
public class VoyagerAccessory {
    /**
     * A full block arrives as ten data writes, because each data write contributes at most 20
     * bytes.
     */
    static final int FW_BLOCK = 200;

    public final String name;
    public final String address;
    public final BluetoothDevice device;

    public String model = "onyx2";
    public String serial = "VY-000123";
    public String bootloader = "1.0.0";
    public String firmware = "2.1.0";
    public String hardware = "rev C";
    public int battery = 80;
    public int batteryStatus = 0;
    /**
     * The Device Color ID read sends this as a 4-byte little-endian int. The pairing test stores a
     * ChassisColor ordinal here.
     */
    public int chassisColor = 2;
    public int deviceState = 10;

    /** What the app wrote, by characteristic name, in order. */
    public final List<String> writes = new CopyOnWriteArrayList<>();
    /** App Notification settings written by the app, keyed by their key byte. */
    public final Map<Integer, byte[]> appNotifications = new HashMap<>();
    /** Opus frames played from the Audio Sinks, per stream (the key written to PTT Sink). */
    public final List<byte[]> framesPlayed = new CopyOnWriteArrayList<>();
    /**
     * These volatile fields are set on the stack thread, from write, and read by tests on their
     * own thread.
     */
    public volatile byte[] streamKey;
    public volatile int streamsEnded;
    public volatile byte[] firmwareReceived;
    public volatile Integer clientError;

    /**
     * Every instance created since the last switchAllOff, used only by switchAllOff.
     */
    private static final List<VoyagerAccessory> made = new CopyOnWriteArrayList<>();
    private ScanResult advertising;
    private final Map<UUID, JSONObject> spec = new HashMap<>();
    private final Map<String, UUID> uuids = new HashMap<>();
    private final List<JSONObject> serviceSpecs = new ArrayList<>();
    private final List<PhoneGattStack> links = new CopyOnWriteArrayList<>();
    /**
     * links holds connections the accessory has accepted, and pending holds those made while it
     * was off until switchOn moves them. closed removes a link from both.
     */
    private final List<PhoneGattStack> pending = new CopyOnWriteArrayList<>();
    private boolean on;
    /**
     * The first half of an Opus frame from Sink 1 or 3, waiting for its second half on Sink 2 or
     * 4.
     */
    private byte[] pendingFirstHalf;
    private byte[] fwHeader;
    private ByteArrayOutputStream fwImage;
    /**
     * fwLength is the whole file length from the header, header included. fwAsked counts the bytes
     * still expected in the current block.
     */
    private int fwLength;
    private int fwAsked;

    public VoyagerAccessory(String name, String address) {
        this.name = name;
        this.address = address;
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(gatt -> {
            // Shadow.extract returns a PhoneGattStack only when the test runs with that shadow
            // configured; otherwise this cast fails.
            PhoneGattStack link = Shadow.extract(gatt);
            if (on) {
                links.add(link);
                link.linkUp(this);
            } else {
                pending.add(link);
            }
        });
        loadSpec(context);
        made.add(this);
    }

    /** Switches off every accessory made so far (the phone's earlier surroundings). */
    static void switchAllOff() {
        for (VoyagerAccessory accessory : made) {
            accessory.switchOff();
        }
        // Clearing the list means a later switchAllOff does not touch these instances again.
        made.clear();
    }

    private void loadSpec(Context context) {
        try (InputStream in = context.getResources().openRawResource(
                context.getResources().getIdentifier("orion_gatt_spec", "raw", context.getPackageName()))) {
            JSONArray services = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("services");
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                serviceSpecs.add(service);
                JSONArray characteristics = service.getJSONArray("characteristics");
                for (int j = 0; j < characteristics.length(); j++) {
                    JSONObject c = characteristics.getJSONObject(j);
                    UUID uuid = UUID.fromString(c.getString("uuid"));
                    // spec maps each UUID to its JSON entry for read and write dispatch, and uuids
                    // maps each name to its UUID for notify. If a name repeats, the last UUID
                    // wins.
                    spec.put(uuid, c);
                    uuids.put(c.getString("name"), uuid);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Powered on: it advertises, and a pending autoConnect from the phone links up. */
    public void switchOn() {
        on = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        advertising = new ScanResult(device, advertisement(), -50, System.nanoTime());
        // The result is stored in the scanner for scans started later, and the loop below pushes
        // it to the callbacks of scans already running.
        scanner.addScanResult(advertising);
        for (android.bluetooth.le.ScanCallback scan : scanner.getScanCallbacks()) {
            scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertising);
        }
        // Links the phone keeps open (autoConnect) come up again.
        for (PhoneGattStack link : links) {
            link.linkUp(this);
        }
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing from pending inside the
        // loop is allowed and each pending link is moved once.
        for (PhoneGattStack link : pending) {
            pending.remove(link);
            links.add(link);
            link.linkUp(this);
        }
    }

    private ScanRecord advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // Two AD structures: a fixed 3-byte one, then a name element whose length byte counts the
        // type byte plus the name. For example, "Voyager 4F2A" is 12 bytes, so its length byte is
        // 13 and the buffer is 3+2+12 = 17 bytes.
        ByteBuffer ad = ByteBuffer.allocate(3 + 2 + nameBytes.length);
        ad.put(new byte[]{2, 0x01, 0x06});
        ad.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        try {
            return (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) ad.array());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The GATT database, as a new client copy for one connection. */
    List<BluetoothGattService> services() {
        List<BluetoothGattService> result = new ArrayList<>();
        for (JSONObject serviceSpec : serviceSpecs) {
            // Every service is created as primary. loadSpec has already required each
            // characteristics array and each characteristic uuid through the throwing getters.
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceSpec.optString("uuid")),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            JSONArray characteristics = serviceSpec.optJSONArray("characteristics");
            for (int j = 0; j < characteristics.length(); j++) {
                JSONObject c = characteristics.optJSONObject(j);
                int properties = 0;
                if (c.optBoolean("read")) {
                    properties |= BluetoothGattCharacteristic.PROPERTY_READ;
                }
                if (c.optBoolean("notify")) {
                    properties |= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                }
                // Write properties go only to characteristics that are neither readable nor
                // notifying. requires-write-command gives write-without-response alone; otherwise
                // the characteristic gets both write kinds. For example, read:true gives
                // PROPERTY_READ only, and writeCharacteristic then refuses it.
                if (!c.optBoolean("read") && !c.optBoolean("notify")) {
                    properties |= c.optBoolean("requires-write-command")
                            ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            : BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
                }
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                        UUID.fromString(c.optString("uuid")), properties, 0);
                if (c.optBoolean("notify")) {
                    // Each notifying characteristic gets the standard client characteristic
                    // configuration descriptor, which the app can write through writeDescriptor.
                    characteristic.addDescriptor(new BluetoothGattDescriptor(
                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                service.addCharacteristic(characteristic);
            }
            result.add(service);
        }
        return result;
    }

    /**
     * Called from PhoneGattStack.close, so a closed link is never linked up or notified again.
     */
    void closed(PhoneGattStack link) {
        links.remove(link);
        pending.remove(link);
    }

    public boolean isConnected() {
        // Only accepted links that are up count. A link pending until switchOn, or one that has
        // dropped, does not.
        for (PhoneGattStack link : links) {
            if (link.isLinked()) {
                return true;
            }
        }
        return false;
    }

    private String nameOf(UUID uuid) {
        JSONObject c = spec.get(uuid);
        return c == null ? null : c.optString("name");
    }

    /** A read request from the phone; null refuses it. */
    byte[] read(UUID uuid) {
        // Unknown UUIDs, and names with no case below, yield null, which PhoneGattStack reports as
        // GATT_READ_NOT_PERMITTED.
        String characteristic = nameOf(uuid);
        if (characteristic == null) {
            return null;
        }
        switch (characteristic) {
            case "Model Number String":
                return model.getBytes(StandardCharsets.UTF_8);
            case "Serial Number String":
                return serial.getBytes(StandardCharsets.UTF_8);
            // Firmware Revision String answers with bootloader, and Software Revision String
            // answers with firmware, the field a completed update replaces.
            case "Firmware Revision String":
                return bootloader.getBytes(StandardCharsets.UTF_8);
            case "Software Revision String":
                return firmware.getBytes(StandardCharsets.UTF_8);
            case "Hardware Revision String":
                return hardware.getBytes(StandardCharsets.UTF_8);
            case "Battery Level":
                return new byte[]{(byte) battery};
            case "Battery Status":
                return new byte[]{(byte) batteryStatus};
            case "Device State":
                return new byte[]{(byte) deviceState};
            case "Device Color ID":
                // For example, chassisColor 2 is sent as the bytes 02 00 00 00.
                return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(chassisColor).array();
            case "James Bonding":
                return new byte[]{1};
            default:
                return null;
        }
    }

    /** A write from the phone. */
    void write(UUID uuid, byte[] value) {
        String characteristic = nameOf(uuid);
        // Every write is logged before the null checks; an unknown UUID is logged as null.
        writes.add(characteristic);
        if (characteristic == null || value == null) {
            return;
        }
        switch (characteristic) {
            case "Orion App Notification":
                if (value.length > 0) {
                    // The first byte is the key and the rest is the setting, so a later write with
                    // the same key replaces the earlier one. The key is the signed byte, so 0x80
                    // becomes -128. An empty write is ignored.
                    appNotifications.put((int) value[0], java.util.Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case "PTT Sink":
                // An empty write ends a stream and is counted. Any other value starts a new stream
                // with that key and discards a half frame left over from before.
                if (value.length == 0) {
                    streamsEnded++;
                } else {
                    streamKey = value;
                    pendingFirstHalf = null;
                }
                break;
            case "Opus Audio Sink 1":
            case "Opus Audio Sink 3":
                // A first half under 20 bytes is the whole frame.
                if (value.length < 20) {
                    framesPlayed.add(value);
                    pendingFirstHalf = null;
                } else {
                    // It waits for Sink 2 or 4. A new first half arriving here replaces one that
                    // was never completed.
                    pendingFirstHalf = value;
                }
                break;
            case "Opus Audio Sink 2":
            case "Opus Audio Sink 4":
                // A second half with no waiting first half is dropped.
                if (pendingFirstHalf != null) {
                    byte[] frame = new byte[pendingFirstHalf.length + value.length];
                    System.arraycopy(pendingFirstHalf, 0, frame, 0, pendingFirstHalf.length);
                    System.arraycopy(value, 0, frame, pendingFirstHalf.length, value.length);
                    framesPlayed.add(frame);
                    pendingFirstHalf = null;
                }
                break;
            case "FW Update Info":
                // The header also starts the image buffer, so fwImage.size() counts from the start
                // of the file and request offsets are file offsets. For example, a 16-byte header
                // write makes the first request start at offset 16.
                fwHeader = value;
                fwLength = ByteBuffer.wrap(value, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                fwImage = new ByteArrayOutputStream();
                fwImage.write(value, 0, value.length);
                askForFirmware();
                break;
            case "FW Update Data":
                // Data that arrives outside an update, or beyond the bytes asked for, is ignored.
                // Only the first min(20, fwAsked) bytes of a write are kept.
                if (fwImage != null && fwAsked > 0) {
                    int take = Math.min(20, fwAsked);
                    fwImage.write(value, 0, take);
                    fwAsked -= take;
                    if (fwAsked == 0) {
                        firmwareBlockDone();
                    }
                }
                break;
            case "Orion Client Error":
                // A client error ends any update in progress. Its value is the little-endian int
                // in the first 4 bytes.
                clientError = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
                fwImage = null;
                break;
            default:
                break;
        }
    }

    private void askForFirmware() {
        int offset = fwImage.size();
        // For a 516-byte file (a 16-byte header plus a 500-byte image), the requests are offset 16
        // with length 200, then 216 with 200, then 416 with 100.
        fwAsked = Math.min(FW_BLOCK, fwLength - offset);
        notify("FW Update Request", ints(0, offset, fwAsked));
    }

    private void firmwareBlockDone() {
        if (fwImage.size() < fwLength) {
            // The percentage counts the whole file, header included, and uses integer division: in
            // the 516-byte example, 216*100/516 = 41, then 416*100/516 = 80.
            notify("FW Update Request", ints(1, 0, fwImage.size() * 100 / fwLength));
            askForFirmware();
            return;
        }
        byte[] image = fwImage.toByteArray();
        fwImage = null;
        CRC32 crc = new CRC32();
        // The CRC covers everything after the 16-byte header. It is compared with header bytes 4–7
        // as signed ints, which is how firmwareFile writes it.
        crc.update(image, 16, image.length - 16);
        int expected = ByteBuffer.wrap(fwHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if ((int) crc.getValue() == expected) {
            firmwareReceived = image;
            // Header bytes 8–15 become the new version. A version shorter than 8 bytes leaves zero
            // bytes, and trim removes them because they are below space.
            firmware = new String(fwHeader, 8, 8, StandardCharsets.UTF_8).trim();
            notify("FW Update Request", ints(1, 0, 100));
        } else {
            notify("FW Update Request", ints(1, 1, 100));
        }
    }

    private static byte[] ints(int... values) {
        // Each value becomes 4 little-endian bytes, in order; for example, ints(0, 16, 200) is 12
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /** Sends a notification of the named characteristic to the connected phone. */
    public void notify(String characteristic, byte[] value) {
        // The notification goes to every accepted link, and PhoneGattStack delivers it only if
        // that link is up and has discovered the characteristic.
        for (PhoneGattStack link : links) {
            link.notification(uuids.get(characteristic), value);
        }
    }

    public void setBattery(int percent, int status) {
        battery = percent;
        batteryStatus = status;
        // Updates the values that later reads return, then notifies both, level first.
        notify("Battery Level", new byte[]{(byte) percent});
        notify("Battery Status", new byte[]{(byte) status});
    }

    public void pressMute(boolean muted) {
        // Sends 1 for muted and 0 for unmuted; nothing is stored.
        notify("Mute Button", new byte[]{(byte) (muted ? 1 : 0)});
    }

    /**
     * PTT button down (a one-byte key: plain stream; 2+ bytes: encrypted), the Opus frames in
     * real time, button up.
     */
    public void talk(byte[] streamKey, List<byte[]> opusFrames) {
        notify("PTT Source", streamKey);
        int sequence = 0;
        for (byte[] frame : opusFrames) {
            int first = Math.min(20, frame.length);
            // Frames alternate between the source pairs 1/2 and 3/4: sequence 0 uses 1 and 2,
            // sequence 1 uses 3 and 4, and sequence 2 goes back to 1 and 2.
            int source = (sequence % 2) * 2 + 1;
            notify("Opus Audio Source " + source, java.util.Arrays.copyOfRange(frame, 0, first));
            // Frames of 20 bytes or more are split after byte 20. A frame of exactly 20 bytes
            // sends an empty second half, which a sink needs in order to complete it.
            if (frame.length >= 20) {
                notify("Opus Audio Source " + (source + 1), java.util.Arrays.copyOfRange(frame, first, frame.length));
            }
            sequence++;
            // One 20 ms frame at a time, as its encoder makes them.
            try {
                // The sleep runs on the caller's thread, so talk blocks for about 20 ms per frame.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A single zero byte marks button up.
        notify("PTT Source", new byte[]{0});
    }

    /** Switched off: the link drops. */
    public void switchOff() {
        on = false;
        if (advertising != null) {
            try {
                // The scanner's scanResults field is reached through reflection to remove this
                // result, so scans started later no longer see this accessory.
                java.lang.reflect.Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
                results.setAccessible(true);
                ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
                ((java.util.Set<?>) results.get(scanner)).remove(advertising);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            advertising = null;
        }
        // The links stay in links, so a later switchOn brings them up again.
        for (PhoneGattStack link : links) {
            link.linkDown();
        }
    }

    /** Makes a firmware file in this accessory's format. */
    public static byte[] firmwareFile(String version, byte[] image) {
        // The layout matches what firmwareBlockDone checks: the length at offset 0, the CRC of the
        // image at 4, the version at 8 (cut to 8 bytes and zero-padded), and the image from 16.
        // For example, a 500-byte image gives a 516-byte file.
        byte[] file = new byte[16 + image.length];
        System.arraycopy(image, 0, file, 16, image.length);
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(file.length).putInt((int) crc.getValue());
        byte[] versionBytes = version.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(versionBytes, 0, file, 8, Math.min(8, versionBytes.length));
        return file;
    }
}
