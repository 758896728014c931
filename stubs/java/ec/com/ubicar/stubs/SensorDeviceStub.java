// Stand-in for the Bluetooth sensor device: see the class comment and README.
package ec.com.ubicar.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for the temperature/humidity sensor device, a Bluetooth SPP device that can't be had
 * here. It plays the device's side of the frames over Robolectric's Bluetooth socket, which
 * ShadowSensorDevice hands it when the app connects to its address. Frames end in CRLF and are
 * sent one at a time, each once the app has read the one before.
 * <ul>
 * <li>On connect: {@code >BT;firmware}; then {@code >VA;counter;temperature;humidity} for each
 * reading given to sendReading (counter: registers saved), except in file mode.</li>
 * <li>{@code >SV;register}: saves the register, answers {@code >SVK;}.</li>
 * <li>{@code >MDF} / {@code >MDS}: file mode on / off.</li>
 * <li>{@code >LS}: {@code >FL;name;size;checksum} per file, the next after each {@code >NXT},
 * then {@code >EDL;count}.</li>
 * <li>{@code >FLE;name}: {@code >FLE;line;checksum} per line, the next after each {@code >NXT},
 * then {@code >OK;total} (XOR of the line checksums); {@code >NFE;} for a file it lacks.</li>
 * <li>{@code >ERR} sends the last list or file frame again; {@code >AOK} gets no answer.</li>
 * </ul>
 * A checksum is the XOR of the bytes before the last ';', as a signed byte in decimal, the rule
 * of the app's DataUtils.checkSum.
 */
public class SensorDeviceStub {

    private static final Map<String, SensorDeviceStub> devices = new ConcurrentHashMap<>();

    private final String address;
    private final String firmware;
    private final LinkedBlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> saved = new ArrayList<>();
    private final Map<String, List<String>> files = new LinkedHashMap<>();
    private final List<Thread> threads = new ArrayList<>();
    private volatile boolean fileMode;
    private volatile boolean answering = true;
    private List<String> transfer;
    private int transferIndex;

    public SensorDeviceStub(String address, String firmware) {
        this.address = address;
        this.firmware = firmware;
        devices.put(address, this);
    }

    static SensorDeviceStub at(String address) {
        return devices.get(address);
    }

    /**
     * Stops every device; call it after each test.
     */
    public static void reset() {
        for (SensorDeviceStub device : devices.values()) {
            for (Thread thread : device.threads) {
                thread.interrupt();
            }
        }
        devices.clear();
    }

    public synchronized void addFile(String name, String... lines) {
        files.put(name, Arrays.asList(lines));
    }

    public void sendReading(String temperature, String humidity) {
        if (!fileMode) {
            outgoing.add(">VA;" + savedRegisters().size() + ";" + temperature + ";" + humidity);
        }
    }

    /**
     * Keeps every later frame back, as a device that stops answering does.
     */
    public void stopAnswering() {
        answering = false;
    }

    /**
     * Sends a frame as it is, for the device's other messages (such as {@code >SER;}).
     */
    public void sendFrame(String frame) {
        outgoing.add(frame);
    }

    public synchronized List<String> savedRegisters() {
        return new ArrayList<>(saved);
    }

    /**
     * The frames the app sent, without their CRLF.
     */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /**
     * Waits up to timeoutMillis for count frames starting with header; returns those received.
     */
    public synchronized List<String> awaitFrames(String header, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<String> found = framesStartingWith(header);
        while (found.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
            found = framesStartingWith(header);
        }
        return found;
    }

    private List<String> framesStartingWith(String header) {
        List<String> found = new ArrayList<>();
        for (String frame : received) {
            if (frame.startsWith(header)) {
                found.add(frame);
            }
        }
        return found;
    }

    public static byte checkSum(String text) {
        byte sum = 0;
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            sum ^= b;
        }
        return sum;
    }

    /**
     * Called when the app opens its socket to this address: starts the device's two sides.
     */
    void attach(BluetoothSocket socket) throws IOException {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        final OutputStream toApp = shadow.getInputStreamFeeder();
        final InputStream appInput = socket.getInputStream();
        final BufferedReader fromApp = new BufferedReader(new InputStreamReader(shadow.getOutputStreamSink(), StandardCharsets.US_ASCII));
        outgoing.add(">BT;" + firmware);
        start(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        String frame = outgoing.take();
                        while (!answering || appInput.available() > 0) {
                            Thread.sleep(10);
                        }
                        toApp.write((frame + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        toApp.flush();
                    }
                } catch (InterruptedException | IOException e) {
                    // The device is switched off.
                }
            }
        });
        start(new Runnable() {
            @Override
            public void run() {
                try {
                    String frame;
                    while ((frame = fromApp.readLine()) != null) {
                        handle(frame);
                    }
                } catch (IOException e) {
                    // The app closed its socket.
                }
            }
        });
    }

    private void start(Runnable runnable) {
        Thread thread = new Thread(runnable, "sensor-device-" + address);
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    private synchronized void handle(String frame) {
        received.add(frame);
        notifyAll();
        String header = frame.split(";")[0];
        String payload = frame.substring(Math.min(frame.length(), header.length() + 1));
        switch (header) {
            case ">SV":
                saved.add(payload);
                outgoing.add(">SVK;");
                break;
            case ">MDF":
                fileMode = true;
                break;
            case ">MDS":
                fileMode = false;
                break;
            case ">LS":
                transfer = new ArrayList<>();
                for (Map.Entry<String, List<String>> file : files.entrySet()) {
                    int size = 0;
                    for (String line : file.getValue()) {
                        size += line.length() + 2;
                    }
                    transfer.add(">FL;" + withCheckSum(file.getKey() + ";" + size));
                }
                transfer.add(">EDL;" + files.size());
                startTransfer();
                break;
            case ">FLE":
                List<String> lines = files.get(payload);
                if (lines == null) {
                    outgoing.add(">NFE;");
                    break;
                }
                transfer = new ArrayList<>();
                byte total = 0;
                for (String line : lines) {
                    total ^= checkSum(line);
                    transfer.add(">FLE;" + withCheckSum(line));
                }
                transfer.add(">OK;" + total);
                startTransfer();
                break;
            case ">NXT":
                if (transfer != null && transferIndex + 1 < transfer.size()) {
                    transferIndex++;
                    outgoing.add(transfer.get(transferIndex));
                }
                break;
            case ">ERR":
                if (transfer != null) {
                    outgoing.add(transfer.get(transferIndex));
                }
                break;
            default:
                // >BTK, >VAK, >AL and >AOK are only recorded.
                break;
        }
    }

    private void startTransfer() {
        transferIndex = 0;
        outgoing.add(transfer.get(0));
    }

    private static String withCheckSum(String text) {
        return text + ";" + checkSum(text);
    }
}
