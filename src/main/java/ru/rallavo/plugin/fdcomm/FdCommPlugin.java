/*
 * Gives the Capacitor web layer access to serial devices: open registers a SerialPort under a
 * fresh integer id, write and close look it up by that id, and handleOnDestroy closes whatever is
 * still registered. Each SerialPort opens the device through native methods, wraps the returned
 * descriptor in input and output streams, and starts a background thread that polls, reads and
 * emits "received" events carrying the portId and the bytes. Bytes cross the bridge as Base64
 * without line wrapping in both directions. A path that is already registered is rejected, so it
 * must be closed before it can be opened again.
 */
package ru.rallavo.plugin.fdcomm;

import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@CapacitorPlugin(name = "FdComm")
public class FdCommPlugin extends Plugin {

    /**
     * Ids start at 1 and are not reused, so an id that was closed later gets "not found" instead
     * of reaching another port.
     */
    private final AtomicInteger nextPortId = new AtomicInteger(1);
    private final Map<Integer, SerialPort> ports = new ConcurrentHashMap<>();

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");
        JSObject ret = new JSObject();
        ret.put("value", value + "ok-data");
        call.resolve(ret);
    }

    @PluginMethod
    public void open(PluginCall call) {
        // Without arguments the call opens "/dev/ttyS1" at 115200 baud.
        String port = call.getString("port", "/dev/ttyS1");
        int baudrate = call.getInt("baudrate", 115200);

        // Проверим не открыт ли уже этот порт
        for (SerialPort sp : ports.values()) {
            if (port.equals(sp.getPortPath())) {
                call.reject("Порт " + port + " уже открыт.");
                return;
            }
        }

        // The id is taken before construction, so a failed open still uses up a number: if id 1
        // fails, the next successful open returns 2.
        int id = nextPortId.getAndIncrement();
        try {
            SerialPort sp = new SerialPort(new File(port), baudrate, id);
            ports.put(id, sp);
            JSObject ret = new JSObject();
            ret.put("portId", id);
            call.resolve(ret);
        } catch (Exception e) {
            // Catching Exception covers both the IOException and the SecurityException that the
            // constructor can throw.
            call.reject("Ошибка открытия порта " + port, e);
        }
    }

    @PluginMethod
    public void write(PluginCall call) {
        Integer portId = call.getInt("portId");
        String base64 = call.getString("base64");

        if (portId == null || base64 == null) {
            call.reject("Не заданы portId или base64");
            return;
        }

        SerialPort sp = ports.get(portId);
        if (sp == null) {
            call.reject("Подключение с указанным portId не найдено");
            return;
        }

        try {
            // NO_WRAP matches the encoding used for "received" events.
            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
            sp.write(data);
            call.resolve();
        } catch (Exception e) {
            call.reject("Ошибка записи в порт", e);
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        Integer portId = call.getInt("portId");

        if (portId == null) {
            call.reject("portId не задан");
            return;
        }

        // Removing before closing means a repeated close of the same id is rejected instead of
        // closing twice.
        SerialPort sp = ports.remove(portId);
        if (sp == null) {
            call.reject("Подключение с указанным portId не найдено");
            return;
        }

        sp.close(); // завершает поток чтения и закрывает порт
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Closes every port left open when the plugin is destroyed, then empties the map.
        for (SerialPort sp : ports.values()) {
            sp.close();
        }
        ports.clear();
    }

    // Последовательный порт на основе нативной библиотеки SerialPort
    private class SerialPort {
        static {
            // Loads the native "SerialPort" library when the class is initialized, before any of
            // its native methods can be called.
            System.loadLibrary("SerialPort");
        }

        private final String TAG;
        private final int baudrate;
        private final String portPath;
        private final int portId;
        private FileDescriptor mFd;
        private FileInputStream inputStream;
        private FileOutputStream outputStream;

        /**
         * Volatile because close writes it on the caller's thread while the read thread checks it.
         */
        private volatile boolean running = false;
        private Thread readThread;

        public SerialPort(File device, int baudrate, int portId) throws IOException {
            this.portId = portId;
            this.portPath = device.getAbsolutePath();
            this.baudrate = baudrate;
            this.TAG = "SerialPort[" + portId + "]";

            // If the process lacks read or write access, it runs chmod 777 as a child process and
            // waits for it; a nonzero exit or a failure to run becomes a SecurityException.
            if (!device.canRead() || !device.canWrite()) {
                try {
                    String cmd = "chmod 777 " + portPath;
                    Log.i(TAG, "Выполнение команды: " + cmd);
                    if (Runtime.getRuntime().exec(new String[] {"chmod", "777", portPath}).waitFor() != 0) {
                        throw new IOException(cmd);
                    }
                } catch (IOException | InterruptedException e) {
                    Log.e(TAG, "chmod не удался", e);
                    throw new SecurityException();
                }
            }

            // A null descriptor from the native open is turned into an IOException, so no streams
            // or thread are created.
            mFd = nativeSerialPortOpen(portPath, baudrate);
            if (mFd == null) {
                Log.e(TAG, "nativeSerialPortOpen вернул null");
                throw new IOException("Не удалось открыть порт " + portPath);
            }

            inputStream = new FileInputStream(mFd);
            outputStream = new FileOutputStream(mFd);

            // running must be true before the thread starts, or readLoop would exit at once.
            running = true;
            startReadThread();
        }

        private void startReadThread() {
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            });
            readThread.start();
        }

        private void readLoop() {
            byte[] buffer = new byte[1024];
            try {
                while (running) {
                    // Reads only after the poll reports data, and re-checks running after every
                    // poll so that close can stop the loop.
                    boolean data = nativeSerialPortPoll(100);
                    if (!running) {
                        Log.d(TAG, "Соединение закрыто, завершаем readLoop");
                        break;
                    }

                    if (!data) {
                        continue;
                    }

                    int size = inputStream.read(buffer);
                    if (size > 0) {
                        // Copies only the bytes actually read; a burst longer than 1024 bytes
                        // arrives as several events.
                        byte[] bytes = Arrays.copyOf(buffer, size);
                        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

                        JSObject event = new JSObject();
                        event.put("portId", portId);
                        event.put("base64", base64);
                        // Re-checking running keeps data that was read during close from reaching
                        // listeners.
                        if (running){ notifyListeners("received", event);
                            Log.d(TAG, "Получены данные: " + base64);}
                    }
                }
                Log.d(TAG, "readLoop завершён");
            } catch (IOException e) {
                // close shuts the input stream, so an IOException after running is cleared is the
                // expected end and is logged only at debug level.
                if (running) {
                    Log.e(TAG, "Ошибка чтения", e);
                } else {
                    Log.d(TAG, "Чтение завершено");
                }
            }
        }

        public void write(byte[] data) throws IOException {
            // The Base64 copy is made only for the debug log; the raw bytes are what is written.
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            Log.d(TAG, "Отправка данных: " + base64);
            outputStream.write(data);
            outputStream.flush();
        }

        public void close() {
            // Clearing running first makes the read loop and its exception handler treat the
            // stream closure below as a normal shutdown.
            running = false;

            // Принудительно закрываем потоки, чтобы прервать блокирующие операции
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {}

            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException ignored) {}

            // Waits at most one second for the reader; the native close runs afterwards even if
            // the thread is still alive.
            if (readThread != null && readThread.isAlive()) {
                readThread.interrupt();
                try {
                    readThread.join(1000); // ждать не дольше 1 секунды
                } catch (InterruptedException e) {
                    Log.e(TAG, "Ошибка ожидания завершения потока чтения", e);
                }
            }

            nativeSerialPortClose();
            Log.i(TAG, "Успешно закрыт");
        }

        public String getPortPath() {
            return portPath;
        }

        public native FileDescriptor nativeSerialPortOpen(String path, int baudrate);
        public native int nativeSerialPortClose();
        public native boolean nativeSerialPortPoll(int timeout);
    }
}
