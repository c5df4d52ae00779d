/*
 * Provides a Swing window that finds devices on the local network by UDP broadcast, changes a
 * selected device's IP address over HTTP, and uploads firmware. A scan sends a discovery datagram
 * to each broadcast address and passes every reply to the shared device table. IP changes and
 * firmware uploads first log in through an MD5 challenge on sys.xml. The firmware file is split at
 * its first "MPFS" marker into a binary part, posted over HTTP, and a hex part, sent over TFTP.
 * The widgets live in static fields filled by init, so the static helpers only work once the
 * constructor has run.
 */
package veltafen;

import GUtils.Dialogs;
import GUtils.FileValidator;

import GWidgets.GWindow;

import StylishWidgets.GButton;

import Utils.LoginState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Main application window; the constructor stores the instance in the static field me so that
 * static code and background threads can use it as the parent of their dialogs.
 */
class MainWindow extends GWindow {

    static Color darkColor = new Color(0, 0, 143);
    private final Dimension appFormSize = new Dimension(700, 430);
    public static JPanel rightWrapper;
    public static JPanel rightWrapperInner;
    public static JPanel statusWrapper;
    private final Color bgColor = Color.white;
    /**
     * Device table shared by scanning, IP change and upgrade; getCurrentDevice supplies the target
     * address and getGlobalHTTPPort the HTTP port for every device request.
     */
    private static DAEDevices devices;
    private static JButton scanDevicesBtn;
    public static JButton changeIPBtn;
    public static JButton updateFrmBtn;
    public static final String version = "- ver. 1.13";
    /**
     * Set in the constructor and again in onChangeIPClicked; used as the dialog owner by static
     * methods that have no this.
     */
    public static MainWindow me;
    private JPanel statusBar;
    public static JLabel statusMsg;
    public static JProgressBar progressBar;
    public static JFileChooser fileChooser;
    /**
     * Names of the two temporary parts written by SplitFile in the user's home directory and read
     * back by uploadFile; each split overwrites them.
     */
    public static final String hexfile = "dae_tmpfile1.hex";
    public static final String binfile = "dae_tmpfile2.bin";
    public static int updateSeconds = 0;
    public static int updateSecondsOffset = 0;
    public static int counter = 0;
    /**
     * Set while a scan or upgrade runs; the scan clears it only if it found at least one device,
     * and the upgrade thread clears it when it ends.
     */
    public static boolean scanning = false;
    /**
     * Only written, to the prefix of the status text shown during the binary upload stage.
     */
    public static String message = "";
    public static JPanel HTTPPortWrapper;

    /**
     * Builds and wires the window before hiding the splash screen, so the splash stays up while
     * widgets and listeners are created.
     */
    public MainWindow(SplashScreen splashScreen) {
        me = this;
        me.setTitle("Denkovi Finder " + version);
        // init must run before createConnections, because the listeners are attached to buttons
        // that init creates.
        init();
        createConnections();
        splashScreen.setVisible(false);
        setVisible(true);
    }

    /**
     * Creates the right-hand button column, the status bar with its progress bar, the device table
     * and the file chooser, and stores them in the static fields the rest of the class uses.
     */
    private void init() {

        // A missing or unreadable icon only leaves the default icon; the IOException is ignored so
        // the window still opens.
        try {
            setIconImage(
                    ImageIO.read(getClass().getResource("/resources/Actions-page-zoom-icon.png"))
            );
        } catch (IOException ee) {
        }

        setBackground(Color.LIGHT_GRAY);

        setStaticSize(appFormSize);

        makeCentral();

        //--------------------Right wrapper--------------------
        rightWrapper = new JPanel(new BorderLayout(5, 5));
        rightWrapper.setBackground(Color.white);
        rightWrapper.setPreferredSize(new Dimension(200, appFormSize.height));
        rightWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(rightWrapper, BorderLayout.EAST);

        //Devices table
        devices = new DAEDevices(this);

        //****************STATUS BAR*******************
        statusWrapper = new JPanel(new BorderLayout(5, 5));
        statusWrapper.setBackground(Color.orange);
        statusWrapper.setOpaque(true);
        statusWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        statusMsg = new JLabel("tetststs");
        statusWrapper.add(statusMsg, BorderLayout.CENTER);
        statusWrapper.setPreferredSize(new Dimension(190, 29));
        progressBar = new JProgressBar();
        progressBar.setPreferredSize(new Dimension(190, 16));
        statusWrapper.add(progressBar, BorderLayout.EAST);
        add(statusWrapper, BorderLayout.SOUTH);

        // Four equal rows: Scan, Change IP, Upgrade and the HTTP port panel.
        rightWrapperInner = new JPanel(new GridLayout(4, 1, 5, 5));
        rightWrapperInner.setBackground(Color.white);
        rightWrapperInner.setPreferredSize(new Dimension(100, 160));

        scanDevicesBtn = new GButton("Scan");
        rightWrapperInner.add(scanDevicesBtn);

        changeIPBtn = new GButton("Change IP");
        rightWrapperInner.add(changeIPBtn);

        updateFrmBtn = new GButton("Upgrade");
        rightWrapperInner.add(updateFrmBtn);
        rightWrapperInner.add(HTTPPortWrapper);

        rightWrapper.add(rightWrapperInner, BorderLayout.NORTH);

        // The logo is optional: a read failure skips it without affecting the rest of the layout.
        try {
            ImageIcon image = new ImageIcon(
                    ImageIO.read(getClass().getResource("/resources/small.JPG"))
            );
            JLabel imageLabel = new JLabel(image);
            rightWrapper.add(imageLabel, BorderLayout.SOUTH);
            imageLabel.setBounds(525, 320, 150, 35);

        } catch (IOException ee) {
        }

        // Starts in the idle state: buttons enabled, progress bar hidden, status text empty.
        enableGUI();
        fileChooser = new JFileChooser();

    }

    /**
     * Attaches the three button handlers; each handler starts its own worker thread, so the event
     * thread is not blocked by network calls.
     */
    private void createConnections() {

        scanDevicesBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Any exception from starting the scan is printed and otherwise ignored.
                try {
                    onScanClicked();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });

        changeIPBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onChangeIPClicked();
            }
        });

        updateFrmBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onUpdateFirmwareClicked();
            }
        });
    }

    /**
     * Collects, for every interface that is up and not loopback, each IPv4 broadcast address as
     * "address;interface name"; the scan uses only the part before the semicolon. A
     * SocketException ends the search and returns whatever was collected, possibly an empty list.
     */
    public static ArrayList<String> getBroadcastAddresses() {

        ArrayList<String> result = new ArrayList<String>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface ni = en.nextElement();
                if (ni.isLoopback()) {
                    continue;
                }
                if (ni.isUp()) {
                    List<InterfaceAddress> list = ni.getInterfaceAddresses();
                    Iterator<InterfaceAddress> it = list.iterator();

                    while (it.hasNext()) {
                        InterfaceAddress ia = it.next();
                        if (ia.getBroadcast() != null) {
                            String res = ia.getBroadcast().toString().substring(1) + ";" + ni.getDisplayName();
                            result.add(res);
                        }

                    }
                }
            }
        } catch (SocketException e) {
        }
        return result;
    }

    /**
     * Sends a one-byte "." datagram to ip:Port, retrying up to five times but stopping after the
     * first send that does not throw; uploadTFTP calls it just before opening the TFTP session.
     */
    static void sendUDPPacket(String ip, int Port) {
        for (int i = 0; i < 5; i++) {
            DatagramSocket sock = null;
            DatagramPacket dp;
            String s = null;
            DatagramPacket reply = null;
            String DiscoveryString = ".";
            InetAddress host = null;

            try {
                sock = new DatagramSocket();

                host = InetAddress.getByName(ip);

                byte[] b = DiscoveryString.getBytes();
                dp = new DatagramPacket(b, b.length, host, Port);

                sock.setBroadcast(true);
                sock.send(
                        dp);
                break;
            } catch (Exception e) {
            } finally {
                if (sock != null) {
                    sock.close();
                }
            }
        }
    }

    /**
     * Broadcasts a discovery datagram to port 30303 at the given address, then reads replies and
     * adds each one to the device table.
     */
    public void Scan(String ip) {

        int Port = 30303;
        DatagramSocket sock = null;
        DatagramPacket dp;
        String answer = null;
        DatagramPacket reply = null;
        String DiscoveryString = "Discovery: Who is out there?";
        InetAddress host = null;

        try {
            sock = new DatagramSocket();
            // Each receive waits at most one second, which bounds how long one address is scanned.
            sock.setSoTimeout(1000);
            host = InetAddress.getByName(ip);

            byte[] b = DiscoveryString.getBytes();
            dp = new DatagramPacket(b, b.length, host, Port);

            sock.setBroadcast(true);
            sock.send(
                    dp);
        } catch (Exception e) {
        }

        // 65536 bytes holds any UDP payload, so a reply is never cut short.
        byte[] buffer = new byte[65536];
        reply = new DatagramPacket(buffer, buffer.length, host, Port);

        // skipInterf counts receive failures since the last parsed reply; more than five in a row
        // ends the loop, so a silent network costs about six seconds per address.
        int skipInterf = 0;
        int maxSkip = 5;

        // At most 100 receive attempts per address, whether or not replies keep arriving.
        for (int i = 0; i < 100; i++) {

            try {
                sock.receive(reply);
            } catch (Exception e) {
                if (++skipInterf > maxSkip) {
                    break;
                } else {
                    continue;
                }
            }
            String curIp;
            try {
                byte[] data = reply.getData();
                answer = new String(data, 0, reply.getLength());
                // The reply is a name line ending in CRLF followed by a 17-character MAC such as
                // "00:11:22:33:44:55"; macStart points just past the CRLF, so the name passed on
                // still ends with CRLF.
                int macStart = answer.indexOf("\r\n") + 2;

                curIp = reply.getAddress().toString().substring(1);

                // A reply that is too short to slice throws here and is skipped without resetting
                // the failure counter.
                devices.addNewDeviceToList(answer.substring(0, macStart), answer.substring(macStart, macStart + 17), curIp);

                skipInterf = 0;
            } catch (Exception e) {
            }

        }
        if (sock != null) {
            sock.close();
        }
    }

    public static String SendHttpRequest(String IP, String Port, String Page, int timeout, int retry) {
        for (int i = 0; i < retry; i++) {
            try {

                String response = "";

                URL newUrl = new URL("http://" + IP + ":" + Port + "/" + Page);

                URLConnection con = newUrl.openConnection();
                con.setConnectTimeout(timeout);
                con.setReadTimeout(timeout);
                try (InputStream in = con.getInputStream()) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String inputLine;

                    while ((inputLine = br.readLine()) != null) {
                        response += inputLine;
                    }
                    return response;
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Returns the MD5 of the input's bytes as 32 lowercase hex digits, or an empty string if MD5
     * is not available.
     */
    public static String getMD5(String input) {
        String hashtext = "";
        try {
            //Create MessageDigest object for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] messageDigest = md.digest(input.getBytes());

            // Convert message digest into signum representation
            BigInteger number = new BigInteger(1, messageDigest);

            //Convert message digest into hex value
            hashtext = number.toString(16);

            // Zero pad it to the full 32 chars
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
        } catch (NoSuchAlgorithmException e) {
        }
        return hashtext;
    }

    /**
     * Reports whether the text holds a LoginKey element: a missing start or end tag makes
     * substring throw, which gives false.
     */
    private static boolean checkLoginKey(String in) {
        try {
            String loginkey = in.substring(in.indexOf("<LoginKey>") + 10,
                    in.indexOf("</LoginKey>"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Logs in by challenge and response: sys.xml either answers without a LoginKey element,
     * meaning no password is needed, or gives a numeric key. The MD5 of the password followed by
     * the key is then sent back as the pw parameter. Each request waits up to 5 seconds and is
     * tried three times.
     */
    static LoginState DeviceLogin(String myIP, String myPort, String m_asDevicePassword) {
        statusMsg.setText("Log-in... ");

        String reply = SendHttpRequest(myIP, myPort, "sys.xml", 5000, 3);
        if (reply == null) {
            // When sys.xml does not answer, a reply from the daeweb page tells a device with only
            // the upload page apart from one that cannot be reached.
            if (SendHttpRequest(myIP, myPort, "daeweb", 5000, 3) == null) {
                return LoginState.LOGIN_CONNECTION_TIMEOUT;
            }
            return LoginState.LOGIN_DAEWEB_FOUND_BUT_SYS_XML_NOT_FOUND;
        }

        if (!reply.contains("<LoginKey>")) {
            return LoginState.LOGIN_OK;
        }

        // Slices between the tags: "<LoginKey>" is 10 characters long, so for
        // "<LoginKey>1234</LoginKey>" the key is "1234".
        String loginkey = reply.substring(reply.indexOf("<LoginKey>") + 10,
                reply.indexOf("</LoginKey>"));

        try {
            // The key must parse as an int; any other text is reported as an invalid key, before a
            // password hash is built.
            Integer.parseInt(loginkey);
        } catch (NumberFormatException z) {
            return LoginState.LOGIN_INVALID_KEY_NUMBER;
        }

        // With password "abc" and key "1234" the hashed text is "abc1234"; the plain password is
        // never sent.
        String stringMD5Password = getMD5(m_asDevicePassword + loginkey);

        reply = SendHttpRequest(myIP, myPort, "sys.xml?pw=" + stringMD5Password, 5000, 3);

        if (reply == null) {
            return LoginState.LOGIN_CONNECTION_TIMEOUT;
        }

        // A device that accepts the hash stops sending the key, so seeing the key again means the
        // password was rejected.
        if (reply.contains("<LoginKey>")) {
            return LoginState.LOGIN_WRONG_PASSWORD;
        }

        return LoginState.LOGIN_OK;
    }

    /**
     * Runs the scan on a new thread: clears the table, scans every interface broadcast address
     * plus one global address, waits until the table reports it is ready, then restores the GUI.
     */
    private void onScanClicked() {

        new Thread() {
            @Override
            public void run() {
                scanning = true;
                disableGUI();
                statusMsg.setText("Scanning...");
                devices.clear();
                devices.startRefreshTable();
                ArrayList<String> addresses = new ArrayList<String>();
                addresses = getBroadcastAddresses();
                addresses.add(System.getProperty("veltafen.broadcast", "255.255.255.255") + ";broadcast");
                progressBar.setMinimum(0);
                // One progress step per address, so with two interfaces and the extra address the
                // bar moves in thirds.
                progressBar.setMaximum(addresses.size());
                progressBar.setValue(0);
                progressBar.setVisible(true);
                for (int i = 0; i < addresses.size(); i++) {
                    statusMsg.setText("Scanning " + addresses.get(i));
                    progressBar.setValue(i + 1);
                    Scan(addresses.get(i).split(";")[0]);
                }

                // Polls every 10 ms until the device table has finished processing the replies;
                // interrupts are ignored and do not end the wait.
                do {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException stepThru) {
                    }
                } while (!devices.scaningReady());

                enableGUI();
                devices.stopRefreshTable();
                if (devices.count() > 0) {
                    scanning = false;
                }

            }
        }.start();

    }
    private static final String PATTERN
            = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    public static boolean validate(final String ip) {
        Pattern pattern = Pattern.compile(PATTERN);
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    /**
     * Checks with InetAddress.isReachable for up to 5 seconds; an unknown host or any other
     * failure counts as unreachable.
     */
    public boolean isIPReachable(String IP) {
        try {
            InetAddress address = InetAddress.getByName(IP);
            return address.isReachable(5000);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Asks for the password and new address, then sends the change. Returns "OK" on success, an
     * empty string when the user cancels, or an error text that onChangeIPClicked shows in a
     * dialog.
     */
    public String changeIP() {
        String IP = devices.getCurrentDevice().getIp();

        int port = 0;
        try {
            // If the port field does not parse as a number the port stays 0.
            port = devices.getGlobalHTTPPort();
        } catch (NumberFormatException n) {

        }

        String pass = Dialogs.getPassword(me, "Login", "Enter a password:");
        if (pass == null) {
            return "";
        }
        if (DeviceLogin(IP, String.valueOf(port), pass) == LoginState.LOGIN_OK) {
            try {
                String newIP = JOptionPane.showInputDialog(this, "Set IP address ",
                        "Change IP", JOptionPane.QUESTION_MESSAGE);

                if (newIP == null) {
                    return "";
                }

                if (!validate(newIP)) {
                    return "IP address is not valid!";
                }

                // Only probes the new address when it differs from the current one, so re-entering
                // the same address skips the 5-second check and the warning.
                if (!IP.equalsIgnoreCase(newIP) && isIPReachable(newIP)) {
                    if (JOptionPane.showConfirmDialog(this,
                            "Another device with same IP (" + newIP + ") is found in same network, proceed ?",
                            "Warning",
                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {                        
                        return "";
                    }
                }

                statusMsg.setText("Changing IP... (Device will be rebooted automaticaly!)");
                
                // One try with a 10-second timeout; the success dialog below is shown whatever
                // this request returns.
                SendHttpRequest(IP, String.valueOf(port), "sys.xml?ip=" + newIP, 10000, 1);                

            } catch (Exception e) {
                return e.getMessage();
            }
        } else {
            return "Device Login failed!\nPlease check out HTTP port and password";
        }
        JOptionPane.showMessageDialog(this, "Device IP changed successfully!", "OK",
                JOptionPane.INFORMATION_MESSAGE);
        return "OK";
    }

    /**
     * Does nothing unless a row is selected; otherwise runs changeIP on a new thread with the
     * buttons disabled and shows any error text it returns.
     */
    private void onChangeIPClicked() {
        if (devices.devicesTable.getSelectedRow() < 0) {
            return;
        }

        me = this;
        new Thread() {
            @Override
            public void run() {
                disableGUI();
                try {
                    String res = changeIP();
                    // "OK" and an empty result need no dialog: success has already been reported
                    // and an empty string means the user cancelled.
                    if (!res.equalsIgnoreCase("OK")) {
                        if (!res.equalsIgnoreCase("")) {
                            JOptionPane.showMessageDialog(me, res, "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(me, ex.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
                }

                statusMsg.setText("");
                enableGUI();
            }
        }.start();

    }

    /**
     * Picks a .fmw file, checks it with FileValidator, and on a new thread uploads it to the
     * selected device in full mode, showing the result as an error dialog if it contains "ERROR".
     */
    public static void onUpdateFirmwareClicked() {
        if (devices.devicesTable.getSelectedRow() < 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                scanning = true;
                FileFilter filter = new FileNameExtensionFilter("Firmware File (.fmw)", "fmw");
                // Turning off the all-files filter leaves the firmware filter as the only choice
                // in the dialog.
                fileChooser.setAcceptAllFileFilterUsed(false);
                fileChooser.setFileFilter(filter);
                int rVal = fileChooser.showOpenDialog(me);
                if (rVal == JFileChooser.APPROVE_OPTION) {
                    String fileName = fileChooser.getSelectedFile().getPath();
                    VeltaFen.mw.setTitle("Denkovi Finder " + version + " - " + fileName);

                    FileValidator hexValidator = new FileValidator(fileName);

                    if (hexValidator.isValidHexFile()) {

                        try {

                            // Resets the bar to a 0 to 100 range; uploadBinFile scales its
                            // progress against this maximum.
                            initGUI();
                            disableGUI();

                            String res = uploadFile(false, fileName,
                                    devices.getCurrentDevice().getIp(), devices.getGlobalHTTPPort(), TFTP.DEFAULT_PORT);
                            enableGUI();

                            if (res.contains("ERROR")) {
                                JOptionPane.showMessageDialog(me, res, "Error",
                                        JOptionPane.ERROR_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(me, res, "OK",
                                        JOptionPane.DEFAULT_OPTION);
                            }

                        } catch (IOException ex) {
                            JOptionPane.showMessageDialog(me, "File access denied!", "Error",
                                    JOptionPane.DEFAULT_OPTION);
                        } catch (IP.IPOutOfRangeException ex) {
                            JOptionPane.showMessageDialog(me, ex.getMessage(), "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        } catch (IP.IPNoValidAddressException ex) {
                            JOptionPane.showMessageDialog(me, ex.getMessage(), "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }

                    } else {
                        JOptionPane.showMessageDialog(me, "Invalid or corrupted file!",
                                "Error", JOptionPane.ERROR_MESSAGE);
                    }

                }

                // Re-enables only the upgrade button here; on the upload path enableGUI has
                // already restored the others.
                updateFrmBtn.setEnabled(true);
                scanning = false;
            }
        }.start();

    }

    public static boolean uploadBinFile(String IPAddr, String Port, String uploadPath, File imageFile) {

        try {

            statusMsg.setText("Uploading web server, please don't interrupt!");
            final int uploadFileLength = (int) imageFile.length();
            String url = "http://" + IPAddr + ":" + Port + "/" + uploadPath;

            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpPost post = new HttpPost(url);

                MyFileBody fileBody = new MyFileBody(imageFile);
                // report upload progress on the status bar
                fileBody.setListener(new IStreamListener() {
                    int written = 0;

                    @Override
                    public void counterChanged(int delta) {
                        written += delta;
                        // Scales bytes written to the bar range: with a maximum of 100 and a
                        // 200000-byte file, 50000 bytes written gives 100 * 50000 / 200000 = 25.
                        int progress = progressBar.getMaximum() * written / uploadFileLength;
                        progressBar.setValue(progress);
                        int percent = progressBar.getValue() * 100 / progressBar.getMaximum();

                        // Capped at 98% so the display never reaches the 99% that the later TFTP
                        // stage shows.
                        if (percent >= 98) {
                            percent = 98;
                        }
                        statusMsg.setText("Uploading (BIN) " + percent + "%, please don't interrupt (max 5 min)!");
                    }
                });

                HttpEntity entity = MultipartEntityBuilder.create()
                        .addPart("file", fileBody).build();

                post.setEntity(entity);

                try (CloseableHttpResponse response = client.execute(post)) {
                    if (response.getStatusLine().getStatusCode() >= 400) {
                        return false;
                    }
                }
            }

            return true;
        } catch (Exception stepThru) {
        }
        return false;
    }

    /**
     * Builds the Knuth-Morris-Pratt failure table: failure[i] is the length of the longest proper
     * prefix of pattern[0..i] that is also its suffix. "ABAB" gives [0, 0, 1, 2]; "MPFS" has no
     * repeats and gives all zeros.
     */
    private static int[] computeFailure(byte[] pattern) {
        int[] failure = new int[pattern.length];
        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            // On a mismatch falls back to the next shorter border instead of restarting, which
            // keeps the whole build linear in the pattern length.
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }

        return failure;
    }

    /**
     * Finds the first occurrence of the pattern in the text.
     */
    public static int indexOf(byte[] data, byte[] pattern) {
        // Scans the data once, never moving backwards in it; j is the number of pattern bytes
        // matched so far.
        int[] failure = computeFailure(pattern);

        int j = 0;
        if (data.length == 0) {
            return -1;
        }

        for (int i = 0; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                // j reaches the pattern length at the match's last byte, so the start is i -
                // length + 1: "MPFS" ending at index 603 starts at 600.
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * Splits the firmware file at the first "MPFS": the bytes before it go to the hex temp file,
     * the bytes from the marker on go to the binary temp file. Returns false on any failure,
     * including a file with no marker, where the negative index makes the first write throw.
     */
    public static boolean SplitFile(String fileName) {

        String hexFilePath = System.getProperty("user.home")
                + System.getProperty("file.separator")
                + hexfile;
        String binFilePath = System.getProperty("user.home")
                + System.getProperty("file.separator")
                + binfile;

        try {

            File sFile = new File(fileName);
            InputStream sFileInputStream = new FileInputStream(sFile);
            long length = sFile.length();
            // Read the whole source file into memory
            byte[] sFileBytes = new byte[(int) length];
            int offset = 0, numRead = 0;
            
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full or end of stream is reached.
            while (offset < sFileBytes.length
                    && (numRead = sFileInputStream.read(sFileBytes, offset, sFileBytes.length - offset)) >= 0) {
                offset += numRead;
            }

            sFileInputStream.close();

            // Delimeter ==> MPFS
            int indexMPFS = indexOf(sFileBytes, "MPFS".getBytes());

            // File 1
            try (FileOutputStream out = new FileOutputStream(hexFilePath, false)) {
                // For a 1000-byte file with the marker at 600, the hex part gets bytes 0 to 599.
                out.write(sFileBytes, 0, indexMPFS);
            }

            // File 2
            FileOutputStream out = new FileOutputStream(binFilePath, false);
            // The binary part gets the remaining 400 bytes and starts with "MPFS" itself.
            out.write(sFileBytes, indexMPFS, (int) length - indexMPFS);
            out.close();

            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Sleeps for ms milliseconds; an interrupt just ends the sleep early.
     */
    public static void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs the full upgrade: validate the address, split the file, log in unless OnlyBinMode, post
     * the binary part to daeweb, wait 20 seconds, log in again and send the hex part over TFTP.
     * Results starting with "ERROR" are treated as failures by the caller.
     */
    public static String uploadFile(boolean OnlyBinMode, String fileName,
            String deviceIP, int httpPort, int tftpPort)
            throws FileNotFoundException, UnknownHostException, IOException, NullPointerException,
            IP.IPOutOfRangeException, IP.IPNoValidAddressException {

        String hexFilePath = System.getProperty("user.home")
                + System.getProperty("file.separator")
                + hexfile;
        String binFilePath = System.getProperty("user.home")
                + System.getProperty("file.separator")
                + binfile;

        // validates the address, throws on an invalid one
        new IP(deviceIP);
        String pass = null;

        // Splitting happens before any password prompt, so a bad file is reported without
        // contacting the device.
        if (!SplitFile(fileName)) {
            return "ERROR:Invalid or corrupted file!";
        }

        if (!OnlyBinMode) {
            pass = Dialogs.getPassword(me, "Login", "Enter a password:");
            if (pass == null) {
                return "ERROR";
            }

            LoginState reply = DeviceLogin(devices.getCurrentDevice().getIp(),
                    String.valueOf(devices.getGlobalHTTPPort()), pass);

            // Only a wrong password or a timeout stops the upgrade here; a device that has daeweb
            // but no sys.xml, or one reporting another login state, still gets the binary upload.
            if (reply != LoginState.LOGIN_DAEWEB_FOUND_BUT_SYS_XML_NOT_FOUND) {

                if (reply == LoginState.LOGIN_WRONG_PASSWORD) {
                    return "ERROR:Device Login failed!\nPlease check out HTTP port and password!";
                } else if (reply == LoginState.LOGIN_CONNECTION_TIMEOUT) {
                    return "ERROR:Device not fount (timeout)!";
                }
            }

        }

        //----------------------------------------------------------
        //UPLOAD TO HTTP
        //----------------------------------------------------------
        message = "Uploading (BIN) ";
        {
            statusMsg.setText("Uploading (BIN) 0%, please don't interrupt!");
            // On failure this restores the buttons and port field itself but leaves the upgrade
            // button to the calling thread.
            if (!uploadBinFile(deviceIP, String.valueOf(httpPort), "daeweb", new File(binFilePath))){
                statusMsg.setText("");
                progressBar.setVisible(false);
                changeIPBtn.setEnabled(true);
                scanDevicesBtn.setEnabled(true);
                devices.globalHTTPPortTf.setEditable(true);
                return "ERROR:Connection to the device lost!";
                }
        }
                    
                    try {
                        System.out.println("Wait");
                        // Fixed 20-second pause between the binary upload and the second login.
                        Thread.sleep(20000);                        
                    } catch (InterruptedException ex) {
                        Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    if (OnlyBinMode) {
                        return "Firmware uploaded successfully!";
                    }

                    //----------------------------------------------------------
                    //UPLOAD TO TFTP
                    //----------------------------------------------------------
                    LoginState reply = DeviceLogin(devices.getCurrentDevice().getIp(),
                            String.valueOf(devices.getGlobalHTTPPort()), pass);
                    statusMsg.setText("Uploading (TFTP) 99%, please don't interrupt (max 5 min)!");
                    if (reply == LoginState.LOGIN_OK) {
                        // Five one-second pauses before the first TFTP attempt.
                        Sleep(1000);
                        Sleep(1000);
                        Sleep(1000);
                        Sleep(1000);
                        Sleep(1000);

                        // Up to five rounds of uploadTFTP, each making up to five transfer
                        // attempts, so at most 25 transfers before the timeout result.
                        for (int i = 0; i < 5; i++) {

                            if (uploadTFTP(hexFilePath, deviceIP, tftpPort).equalsIgnoreCase("OK")) {
                                return "Firmware uploaded successfully!";
                            }
                            statusMsg.setText("Uploading (TFTP-" + (i + 2) + ") 99%, please don't interrupt (max 5 min)!");
                        }
                        return "ERROR: TFTP timeout!";

                    } else {
                        return "ERROR:" + reply.toString() + "!";
                    }

                }
    
    /**
     * Sends the hex file as "firmware.hex" in ASCII mode to IP:tftpPort, trying up to five times
     * with a 2-second packet timeout. Returns "OK", the lookup error text, or "TFTP timeout!".
     */
    private static String uploadTFTP(String hexFilePath, String IP, int tftpPort) {

        InetAddress ia;
        try {
            ia = InetAddress.getByName(IP);
        } catch (Exception e) {
            return e.getMessage();
        }

        // A datagram goes to the TFTP port before the client opens its session.
        sendUDPPacket(IP, tftpPort);

        TFTPClient tftp = new TFTPClient();

        tftp.setDefaultTimeout(2000);

        for (int i = 0; i < 5; i++) {
            // The file is reopened for each attempt so every transfer starts from the first byte.
            try (InputStream is = new FileInputStream(new File(hexFilePath))) {
                tftp.open();
                long startTime = System.currentTimeMillis();
                tftp.sendFile("firmware.hex", TFTP.ASCII_MODE, is, ia, tftpPort);
                long endTime= System.currentTimeMillis();
                
                // a transfer that ends within 5 s is treated as failed
                if (endTime-startTime > 5000) {
                    tftp.close();
                    return "OK";
                }
                else {
                    tftp.close();
                                        
                }
            } catch(Exception e) {
                tftp.close();
            }
        }        
        return "TFTP timeout!";
    }

    /**
     * Returns to the idle state: all three buttons and the port field enabled, progress bar hidden
     * and status text cleared.
     */
    private static void enableGUI() {
        progressBar.setVisible(false);
        changeIPBtn.setEnabled(true);
        updateFrmBtn.setEnabled(true);
        scanDevicesBtn.setEnabled(true);
        devices.globalHTTPPortTf.setEditable(true);
        statusMsg.setText("");
    }
    
    /**
     * Sets a 0 to 100 range and a zero value before a firmware upload reports progress.
     */
    private static void initGUI(){
        progressBar.setMaximum(100);
        progressBar.setMinimum(0);
        progressBar.setValue(0);
        progressBar.repaint();
    }

    /**
     * Blocks new actions and port edits while a task runs, and shows the progress bar; enableGUI
     * reverses every change made here.
     */
    private static void disableGUI() {
        changeIPBtn.setEnabled(false);
        scanDevicesBtn.setEnabled(false);
        updateFrmBtn.setEnabled(false);
        progressBar.setVisible(true);
        progressBar.repaint();
        devices.globalHTTPPortTf.setEditable(false);
    }
}
