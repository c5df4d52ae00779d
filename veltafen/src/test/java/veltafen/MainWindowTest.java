package veltafen;

import static org.junit.jupiter.api.Assertions.*;

import GUtils.FileValidator;
import Utils.LoginState;
import daestub.DaeDevice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scan, Change IP and Upgrade through MainWindow against the device stand-in on 127.0.0.1 (needs a display: Xvfb). */
class MainWindowTest {

    static final String HEX = ":0400000001020304F2\r\n:00000001FF\r\n";
    static final String BIN = "MPFS\u0002\u0001web pages";
    static final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<>();
    static DaeDevice device;
    static MainWindow mw;
    static DAEDevices devices;
    static String port;

    @BeforeAll
    static void start() throws Exception {
        device = new DaeDevice("127.0.0.1", "DAE-TEST", "00-04-A3-11-22-33", "secret");
        device.start(0, 69);
        port = String.valueOf(device.httpPort);
        mw = new MainWindow(new SplashScreen());
        Field f = MainWindow.class.getDeclaredField("devices");
        f.setAccessible(true);
        devices = (DAEDevices) f.get(null);
        devices.globalHTTPPortTf.setText(port);
        answerDialogs();
    }

    /**
     * Answers each dialog that opens: its text field gets the next answer, then OK or Yes is pressed. A dialog is
     * answered from the poll after the one that first sees it, as JOptionPane clears its value once it is shown.
     */
    static void answerDialogs() {
        Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<>());
        Set<Window> done = Collections.newSetFromMap(new WeakHashMap<>());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing() && !seen.add(w) && done.add(w)) {
                                press(components(w, new ArrayList<>()));
                            }
                        }
                    });
                    Thread.sleep(100);
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void press(List<Component> cs) {
        cs.stream().filter(c -> c instanceof JTextField).findFirst()
                .ifPresent(c -> ((JTextField) c).setText(answers.poll()));
        cs.stream().filter(c -> c instanceof JButton && (((JButton) c).getText().equals(UIManager.getString("OptionPane.okButtonText"))
                || ((JButton) c).getText().equals(UIManager.getString("OptionPane.yesButtonText"))))
                .findFirst().ifPresent(c -> ((JButton) c).doClick());
    }

    static List<Component> components(Container c, List<Component> out) {
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container) {
                components((Container) k, out);
            }
        }
        return out;
    }

    static void showDevices() throws Exception {
        devices.startRefreshTable();
        while (!devices.scaningReady()) {
            Thread.sleep(10);
        }
        devices.stopRefreshTable();
    }

    @Test
    void scanFillsTheTable() throws Exception {
        devices.clear();
        mw.Scan("127.0.0.1");
        showDevices();
        assertEquals(1, devices.devicesTable.getRowCount());
        assertEquals("DAE-TEST", devices.devicesTable.getValueAt(0, 0).toString().trim());
        assertEquals("00-04-A3-11-22-33", devices.devicesTable.getValueAt(0, 1));
        assertEquals("127.0.0.1", devices.devicesTable.getValueAt(0, 2));
    }

    @Test
    void deviceLogin() throws Exception {
        assertEquals(LoginState.LOGIN_OK, MainWindow.DeviceLogin("127.0.0.1", port, "secret"));
        assertEquals(LoginState.LOGIN_WRONG_PASSWORD, MainWindow.DeviceLogin("127.0.0.1", port, "wrong"));
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(LoginState.LOGIN_CONNECTION_TIMEOUT, MainWindow.DeviceLogin("127.0.0.1", "" + closed, "secret"));
    }

    @Test
    void changeIPReachesTheDevice() throws Exception {
        devices.addNewDeviceToList("DAE-TEST\r\n", "00-04-A3-11-22-33", "127.0.0.1");
        showDevices();
        SwingUtilities.invokeAndWait(() -> devices.devicesTable.setRowSelectionInterval(0, 0));
        Collections.addAll(answers, "secret", "127.0.0.300");
        assertEquals("IP address is not valid!", mw.changeIP());
        Collections.addAll(answers, "wrong");
        assertTrue(mw.changeIP().startsWith("Device Login failed!"));
        Collections.addAll(answers, "secret", "127.0.0.2");
        assertEquals("OK", mw.changeIP());
        assertEquals("127.0.0.2", device.ip);
    }

    @Test
    void upgradeDeliversBothParts(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        Path fmw = Files.write(home.resolve("a.fmw"), (HEX + BIN).getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(MainWindow.SplitFile(fmw.toString()));

        File bin = home.resolve(MainWindow.binfile).toFile();
        assertTrue(MainWindow.uploadBinFile("127.0.0.1", port, "daeweb", bin));
        assertEquals(BIN, new String(device.bin, StandardCharsets.ISO_8859_1));
        assertEquals(100, MainWindow.progressBar.getValue());

        Method tftp = MainWindow.class.getDeclaredMethod("uploadTFTP", String.class, String.class, int.class);
        tftp.setAccessible(true);
        assertEquals("OK", tftp.invoke(null, home.resolve(MainWindow.hexfile).toString(), "127.0.0.1", 69));
        assertEquals(HEX, new String(device.hex, StandardCharsets.ISO_8859_1));

        // a device that acknowledges at once: each try ends within 5 s, so each of the 5 tries must send the whole file again
        List<String> files = new CopyOnWriteArrayList<>();
        TFTP quick = new TFTP();
        quick.open(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (quick.isOpen()) {
                try {
                    TFTPPacket p = quick.receive();
                    if (p instanceof TFTPWriteRequestPacket) {
                        TFTP session = new TFTP();
                        session.open();
                        session.send(new TFTPAckPacket(p.getAddress(), p.getPort(), 0));
                        TFTPDataPacket d = (TFTPDataPacket) session.receive();
                        files.add(new String(d.getData(), d.getDataOffset(), d.getDataLength(), StandardCharsets.ISO_8859_1));
                        session.send(new TFTPAckPacket(p.getAddress(), p.getPort(), 1));
                        session.close();
                    }
                } catch (Exception e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            assertEquals("TFTP timeout!", tftp.invoke(null, home.resolve(MainWindow.hexfile).toString(), "127.0.0.1", quick.getLocalPort()));
            assertEquals(Collections.nCopies(5, HEX), files);
        } finally {
            quick.close();
        }
    }

    @Test
    void fileValidator(@TempDir Path dir) throws Exception {
        String[] bad = {HEX.replace("F2", "F3"), HEX.replace(":00000001FF", ""), ":04000000010203\r\n:00000001FF\r\n",
            HEX + ":00000001FF\r\n", "hex\r\n"};
        assertTrue(valid(dir, HEX + BIN));
        assertFalse(valid(dir, HEX));
        for (String hex : bad) {
            assertFalse(valid(dir, hex + BIN), hex);
        }
    }

    static boolean valid(Path dir, String content) throws Exception {
        return new FileValidator(Files.write(dir.resolve("f.fmw"), content.getBytes(StandardCharsets.ISO_8859_1)).toString())
                .isValidHexFile();
    }

    @Test
    void ip() {
        assertDoesNotThrow(() -> new IP("192.168.0.255"));
        assertThrows(IP.IPOutOfRangeException.class, () -> new IP("192.168.0.256"));
        assertThrows(IP.IPNoValidAddressException.class, () -> new IP("192.168.0"));
        assertThrows(IP.IPNoValidAddressException.class, () -> new IP("a.b.c.d"));
    }
}
