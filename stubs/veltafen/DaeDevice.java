/*
 * Stand-in for a DAE network device (the real hardware can't be had here), for veltafen.MainWindow.
 * UDP 30303: answers "Discovery..." with its name line and MAC. HTTP: sys.xml gives a <LoginKey>,
 * sys.xml?pw= logs in when pw is MD5(password + key), sys.xml?ip= (logged in) changes its address;
 * daeweb answers GET and stores the file of a multipart POST. TFTP: takes firmware.hex and, like a
 * device writing its flash, acknowledges the last block after 6 s.
 * Start: java [-Dpassword=admin -Dname=DAE-STANDIN -Dmac=00-04-A3-00-00-01 -Daddress=127.0.0.1]
 *        stubs/veltafen/DaeDevice.java [httpPort (80) [tftpPort (69)]]
 */
package daestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

public class DaeDevice {

    public final String name, mac, password;
    public volatile String ip;       // the address the device has (sys.xml?ip= changes it)
    public volatile byte[] bin, hex; // the parts received: daeweb upload, TFTP file
    public int httpPort;
    private final InetAddress address;
    private int key;
    private boolean loggedIn;

    public DaeDevice(String address, String name, String mac, String password) throws IOException {
        this.address = InetAddress.getByName(address);
        this.ip = address;
        this.name = name;
        this.mac = mac;
        this.password = password;
    }

    interface Loop {
        void run() throws Exception;
    }

    private static void loop(Loop body) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    body.run();
                } catch (Exception e) {
                    System.out.println("stand-in: " + e);
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void start(int http, int tftpPort) throws IOException {
        DatagramSocket discovery = new DatagramSocket(30303, address);
        loop(() -> {
            DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
            discovery.receive(p);
            if (new String(p.getData(), 0, p.getLength()).startsWith("Discovery")) {
                byte[] r = (name + "\r\n" + mac + "\r\n").getBytes();
                discovery.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            }
        });
        HttpServer server = HttpServer.create(new InetSocketAddress(address, http), 0);
        server.createContext("/sys.xml", this::sys);
        server.createContext("/daeweb", this::daeweb);
        server.start();
        httpPort = server.getAddress().getPort();
        DatagramSocket tftp = new DatagramSocket(tftpPort, address);
        loop(() -> receiveFile(tftp));
    }

    private synchronized void sys(HttpExchange x) throws IOException {
        String q = x.getRequestURI().getRawQuery();
        if (q == null) {
            loggedIn = false;
        } else if (q.startsWith("pw=")) {
            loggedIn = q.substring(3).equals(md5(password + key));
        } else if (q.startsWith("ip=") && loggedIn) {
            ip = q.substring(3);
            System.out.println("stand-in: address changed to " + ip);
        }
        reply(x, loggedIn ? "<response><IP>" + ip + "</IP></response>"
                : "<response><LoginKey>" + (key = new Random().nextInt(100000)) + "</LoginKey></response>");
    }

    private void daeweb(HttpExchange x) throws IOException {
        if ("POST".equals(x.getRequestMethod())) {
            byte[] body = x.getRequestBody().readAllBytes();
            String type = x.getRequestHeaders().getFirst("Content-Type");
            String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
            String s = new String(body, StandardCharsets.ISO_8859_1);
            int from = s.indexOf("\r\n\r\n") + 4;
            bin = Arrays.copyOfRange(body, from, s.indexOf(boundary, from));
            System.out.println("stand-in: daeweb stored " + bin.length + " bytes");
        }
        reply(x, "<html><body>DAE web</body></html>");
    }

    private static void reply(HttpExchange x, String body) throws IOException {
        byte[] b = body.getBytes();
        x.sendResponseHeaders(200, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    /** One TFTP write request (RFC 1350, octet mode) on a socket of its own. */
    private void receiveFile(DatagramSocket tftp) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[516], 516);
        tftp.receive(p);
        byte[] d = p.getData();
        if (p.getLength() < 4 || d[0] != 0 || d[1] != 2) {
            return;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (DatagramSocket s = new DatagramSocket(0, address)) {
            s.connect(p.getSocketAddress());
            // A silent client ends the transfer after 15 s: receive throws SocketTimeoutException,
            // which loop prints, and the last acknowledgement is not resent, though RFC 1350 lets
            // a receiver that times out retransmit its last packet.
            s.setSoTimeout(15000);
            int block = 0;
            while (true) {
                s.send(new DatagramPacket(new byte[]{0, 4, (byte) (block >> 8), (byte) block}, 4));
                s.receive(p);
                int n = (d[2] & 255) << 8 | (d[3] & 255);
                // An error packet (opcode 5) from the client does not end the transfer here: like
                // any packet that is not the next data block, it only sends the last
                // acknowledgement again until the timeout, whereas RFC 1350 ends a transfer on an
                // error packet.
                if (d[1] == 3 && n == ((block + 1) & 0xFFFF)) {
                    file.write(d, 4, p.getLength() - 4);
                    block = n;
                    if (p.getLength() < 516) {
                        Thread.sleep(6000); // writing the flash
                        hex = file.toByteArray(); // stored before the last acknowledgement, which ends the client's upload
                        s.send(new DatagramPacket(new byte[]{0, 4, (byte) (block >> 8), (byte) block}, 4));
                        break;
                    }
                }
            }
        }
        System.out.println("stand-in: TFTP received " + hex.length + " bytes");
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        DaeDevice device = new DaeDevice(System.getProperty("address", "127.0.0.1"),
                System.getProperty("name", "DAE-STANDIN"), System.getProperty("mac", "00-04-A3-00-00-01"),
                System.getProperty("password", "admin"));
        device.start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 69);
        System.out.println("stand-in: device " + device.ip + " HTTP " + device.httpPort);
    }
}
