/*
 * Stand-in for the SD-10 spectrometer (the device cannot be had here), on Robolectric's Bluetooth
 * shadows. While switched on and not connected it advertises the service UUID
 * 4d756e73-656c-6cde-92b1-3b0cb21f4bf7 with its name; it accepts the GATT handshake that
 * BluetoothWork performs, answers the commands of the munsell-lib stand-in (format at the top of
 * stubs/munsell-lib/munsell-lib.c) and keeps a device's state: shutter, calibration (needed after
 * power-on until a calibration with the shutter closed), battery and charging, error status, the
 * sample under it (31 reflectances, 400..700 nm) and the last result. A measurement or calibration
 * completes a moment later with its event (193, 195); a button press sends 194; a change of shutter
 * or charging sends 196; switching off drops the link. Everything it sends to the app leaves from
 * its own thread, as a phone's Bluetooth stack delivers callbacks.
 */
package org.garsaza.gamutcheck.sd10;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class Sd10Device implements AutoCloseable {
    static final UUID ADVERTISED = UUID.fromString("4d756e73-656c-6cde-92b1-3b0cb21f4bf7");
    static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    static final UUID NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How long a measurement or a calibration takes. */
    static final long WORK_MS = 500;

    private final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    private final String name;
    private final ScheduledExecutorService radio =
        Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "sd10-radio"));

    private volatile boolean on;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile boolean notifying;
    private volatile boolean shutterClosed;
    private volatile boolean calibrated;
    private volatile boolean charging;
    private volatile boolean measuring;
    private volatile int battery = 80;
    private volatile long errorStatus;
    private volatile double[] sample = new double[31];
    private int method;
    private int mFactor;
    private double[] lastResult;
    private int lastMFactor;

    public Sd10Device(BluetoothAdapter adapter, String address, String name) {
        this.adapter = adapter;
        this.name = name;
        device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::onConnect);
        radio.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ controls

    public void switchOn() {
        radio.execute(() -> {
            on = true;
            calibrated = false;
            lastResult = null;
        });
    }

    public void switchOff() {
        radio.execute(() -> {
            on = false;
            measuring = false;
            BluetoothGatt g = gatt;
            if (g != null) {
                ((ShadowBluetoothGatt) Shadow.extract(g)).notifyDisconnection(device.getAddress());
            }
        });
    }

    /** The sample under the device: reflectances (0..1) at 400, 410, ... 700 nm. */
    public void setSample(double[] reflectance) {
        sample = Arrays.copyOf(reflectance, 31);
    }

    public void setShutterClosed(boolean closed) {
        radio.execute(() -> {
            if (shutterClosed != closed) {
                shutterClosed = closed;
                send(196);
            }
        });
    }

    public void setCharging(boolean value) {
        radio.execute(() -> {
            if (charging != value) {
                charging = value;
                send(196);
            }
        });
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    public void setErrorStatus(long value) {
        errorStatus = value;
    }

    public void pressButton() {
        radio.execute(() -> send(194));
    }

    /** True from an accepted measurement command until its result is ready. */
    public boolean isMeasuring() {
        return measuring;
    }

    @Override
    public void close() {
        radio.shutdownNow();
    }

    // ------------------------------------------------------------------ radio

    private void advertise() {
        if (!on || gatt != null) return;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(ADVERTISED, name)), -50,
            SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null
                && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, the complete list of 128-bit service UUIDs (one), and the complete local name when there is one. */
    public static byte[] advertisement(UUID service, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06, 17, 0x07});
        out.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        if (name != null) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.write(n.length + 1);
            out.write(0x09);
            out.writeBytes(n);
        }
        return out.toByteArray();
    }

    /** Runs inside the app's connectGatt, before the app holds its BluetoothGatt. */
    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = Shadow.extract(g);
        BluetoothGattCallback callback = shadow.getGattCallback();
        if (!on) {
            // nobody answers: the phone gives up on the connection
            radio.schedule(() -> callback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED),
                300, TimeUnit.MILLISECONDS);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(relay);
        radio.execute(() -> {
            gatt = g;
            app = callback;
            notifying = false;
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** Robolectric answers the app's GATT calls inline; this hands each answer on from the radio thread. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            radio.execute(() -> {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) {
                    gatt = null;
                    measuring = false;
                }
                app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            radio.execute(() -> app.onMtuChanged(g, Math.min(mtu, 247), status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            radio.execute(() -> {
                notifying = true;
                app.onDescriptorWrite(g, d, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] command = c.getValue().clone();
            radio.execute(() -> {
                app.onCharacteristicWrite(g, c, status);
                answer(command);
            });
        }
    };

    // ------------------------------------------------------------------ device

    private void send(int... bytes) {
        BluetoothGatt g = gatt;
        if (g == null || !notifying) return;
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        BluetoothGattCharacteristic c = g.getService(SERVICE).getCharacteristic(NOTIFY);
        c.setValue(value);
        app.onCharacteristicChanged(g, c, value);
    }

    private void answer(byte[] command) {
        int op = command[0];
        switch (op) {
            case 'O':
                send(op, 0);
                break;
            case 'S':
                send(op, 0, shutterClosed ? 1 : 0, calibrated ? 1 : 0, battery, charging ? 1 : 0, on ? 1 : 0,
                    (int) (errorStatus >>> 24), (int) (errorStatus >>> 16), (int) (errorStatus >>> 8), (int) errorStatus);
                break;
            case 'M':
                boolean known = command[1] == 1 || command[1] == 6;
                if (known) {
                    method = command[1];
                    mFactor = command[2];
                }
                send(op, known ? 0 : 1);
                break;
            case 'E':
                boolean measure = method == 1 && calibrated && !shutterClosed && !measuring;
                send(op, measure ? 0 : 1);
                if (measure) {
                    measuring = true;
                    BluetoothGatt g = gatt;
                    radio.schedule(() -> {
                        if (!measuring || gatt != g) return;
                        measuring = false;
                        lastResult = sample.clone();
                        lastMFactor = mFactor;
                        send(193);
                    }, WORK_MS, TimeUnit.MILLISECONDS);
                }
                break;
            case 'C':
                send(op, method == 6 ? 0 : 1);
                if (method == 6) {
                    BluetoothGatt g = gatt;
                    radio.schedule(() -> {
                        if (gatt != g) return;
                        calibrated = shutterClosed;
                        send(195);
                    }, WORK_MS, TimeUnit.MILLISECONDS);
                }
                break;
            case 'R':
                int[] result = new int[3 + 62];
                result[0] = op;
                result[1] = lastResult == null ? 1 : 0;
                result[2] = lastMFactor;
                for (int i = 0; lastResult != null && i < 31; i++) {
                    int v = (int) Math.round(lastResult[i] * 10000);
                    result[3 + 2 * i] = v >> 8;
                    result[4 + 2 * i] = v;
                }
                send(result);
                break;
            default:
                send(254);
        }
    }
}
