/*
 * Starts the application on a random port and calls its grabber endpoints over HTTP through
 * TestRestTemplate, against three local sites: a Python script serving tracking pages at SITE, an
 * in-process HttpServer at FAKE that answers 500 or serves a one-row form, and DOWN, a port where
 * nothing listens. The DynamicPropertySource points dhl.url and fedex.urls at these sites before
 * the context is built, and startSite waits until the script accepts connections before any test
 * runs. Tests that change the service's dhlUrl field by reflection, or that read the shared
 * failures counter, put them back afterwards so later tests start from the same state.
 */
package com.telletro.scm.scmtdecappgrabber;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.sun.net.httpserver.HttpServer;
import com.telletro.scm.scmtdecappgrabber.model.ShipmentInfoGrabberObj;
import com.telletro.scm.scmtdecappgrabber.payload.response.ShipmentInfoGrabberResponse;
import com.telletro.scm.scmtdecappgrabber.service.GrabberService;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/** The DHL and FedEx grabber endpoints through the running application against the tracking-site stand-in in stubs/. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GrabberApiTest {
    /**
     * The port is chosen once when the class loads, so the property source and startSite use the
     * same number; the Python script is started on it in startSite.
     */
    private static final String SITE = "http://127.0.0.1:" + freePort();
    private static final String KNOWN = "4021118801,4021118802,4021118803";
    /** Failing pages (status 500, counted in failures; the second runs meanwhile) and, at /fedex, a FedEx-like form with a Sea row. */
    private static final String FAKE = "http://127.0.0.1:" + freePort();
    /**
     * No server is ever started on this port, so every request to it fails to connect, which
     * drives the no-answer path.
     */
    private static final String DOWN = "http://127.0.0.1:" + freePort();
    /**
     * Answer of the fake /fedex page to a posted form: inside #content the fourth table holds a
     * header row, a label row and one data row for 4021118804 with HAMBURG and Sea among its
     * cells.
     */
    private static final String SEA = "<div id=\"content\"><table></table><table></table><table></table><table><tr><td>Sea</td></tr><tr><td>No.</td></tr>"
            + "<tr><td><a href=\"#\">4021118804</a></td><td>DE to HK</td><td>Dec 04, 2026</td><td>Not Applicable</td><td>Not Applicable</td>"
            + "<td>HAMBURG</td><td>Sea</td><td>MSC ANNA</td></tr></table></div>";
    /**
     * Counts requests the fake server answers with 500; tests read it with getAndSet(0) so the
     * next one starts from zero.
     */
    private static final AtomicInteger failures = new AtomicInteger();
    /**
     * Run on the fake server's handler thread during the second failing request, before its 500 is
     * sent; volatile because tests assign it on the test thread.
     */
    private static volatile Runnable meanwhile = () -> { };
    private static Process site;
    private static HttpServer fake;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private GrabberService service;

    @DynamicPropertySource
    static void dhlUrl(DynamicPropertyRegistry registry) {
        // Resolved when the context starts, so the service's dhlUrl field begins as SITE + /dhl;
        // tests that change that field put this same value back.
        registry.add("dhl.url", () -> SITE + "/dhl");
        // The form URLs getFedexData may fetch; the refusal test expects a url outside this list,
        // FAKE/internal, to give exception rows without any request reaching FAKE.
        registry.add("fedex.urls", () -> String.join(",", SITE + "/fedex", FAKE + "/fedex", FAKE + "/failing", DOWN + "/fedex"));
    }

    @BeforeAll
    static void startSite() throws Exception {
        // Binds to the port chosen for FAKE, read from the text after its last colon.
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(FAKE.substring(FAKE.lastIndexOf(':') + 1))), 0);
        // HttpServer hands a request to the context with the longest matching path prefix, so this
        // root context gets every path except /fedex, such as /failing and /internal, and each one
        // counts as a failure.
        fake.createContext("/", exchange -> {
            // Only the second failure runs the hook, so the nested call finishes while the outer
            // call is partway through its attempts.
            if (failures.incrementAndGet() == 2) {
                meanwhile.run();
            }
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // GET gives a form with a tracknumbers textarea that posts back to /fedex; any other
        // method gives the SEA table.
        fake.createContext("/fedex", exchange -> {
            byte[] page = ("<html><body>" + (exchange.getRequestMethod().equals("GET") ? "<form method=\"post\" action=\"/fedex\">"
                    + "<textarea name=\"tracknumbers\"></textarea><input type=\"submit\" value=\"Track\"></form>" : SEA)
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        fake.start();
        String port = SITE.substring(SITE.lastIndexOf(':') + 1);
        // The script path is resolved against the working directory, and its output and errors
        // share one log file.
        site = new ProcessBuilder("python3", "../stubs/scmtdecappgrabber/tracking_site.py", port)
                .redirectErrorStream(true).redirectOutput(new File("target/tracking_site.log")).start();
        // Up to 100 connection attempts 100 ms apart, about ten seconds in all; the first accepted
        // connection ends the setup.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("tracking site stand-in did not start");
    }

    @AfterAll
    static void stopSite() {
        site.destroy();
        fake.stop(0);
    }

    @Test
    void dhlRowsForEveryKnownNumberAndNoneForAnUnknownOne() throws Exception {
        // The unknown number is appended to the known ones to show it adds no row while the others
        // still come back.
        List<ShipmentInfoGrabberObj> rows = get("getDhlData?hawbList=" + KNOWN + ",4029999999");
        // containsExactly also checks order: the rows are expected as 01, 03, 02, not in the order
        // they were asked for.
        assertThat(rows).extracting("billNo", "hawbNo", "direction", "transportMode", "mawbNo", "ccrn", "flightNo", "vrn",
                "port", "country", "packageQty", "forwarder", "isException").containsExactly(
                tuple("4021118801", "4021118801", "Import", "A", "020-12345675", null, "LH796", null, "FRANKFURT", "DE", 3, "DHL", false),
                tuple("4021118803", "4021118803", "Import", "R", null, "C123456789", null, "ZG1234", "SHENZHEN", "CN", 5, "DHL", false),
                tuple("4021118802", "4021118802", "Export", "A", "160-98765432", null, "CX880", null, "LOS ANGELES", "US", 12, "DHL", false));
        assertThat(rows.get(0).getDeptArrDate()).isEqualTo(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01"));
        assertThat(get("getDhlData?hawbList=4029999999")).isEmpty();
    }

    @Test
    void fedexRowsFromTheAirAndRoadTablesAndNoneForAnUnknownNumber() throws Exception {
        List<ShipmentInfoGrabberObj> rows = get("getFedexData?url=" + SITE + "/fedex&hawbList=" + KNOWN);
        // Flight numbers from this endpoint keep a space, LH 796, where getDhlData gives LH796.
        assertThat(rows).extracting("billNo", "hawbNo", "direction", "transportMode", "mawbNo", "ccrn", "flightNo", "vrn",
                "port", "country", "forwarder", "isException").containsExactly(
                tuple("4021118801", "4021118801", "Import", "A", "020-12345675", null, "LH 796", null, "FRANKFURT", "DE", "FEDEX", false),
                tuple("4021118802", "4021118802", "Export", "A", "160-98765432", null, "CX 880", null, "LOS ANGELES", "US", "FEDEX", false),
                tuple("4021118803", "4021118803", "Import", "R", null, "C123456789", null, "ZG1234", "SHENZHEN", "CN", "FEDEX", false));
        assertThat(rows.get(2).getDeptDate()).isEqualTo(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-03"))
                .isEqualTo(rows.get(2).getDeptArrDate());
        assertThat(get("getFedexData?url=" + SITE + "/fedex&hawbList=4029999999")).isEmpty();
    }

    @Test
    void fedexRowOfAnotherTransportModeKeepsItsDataWithoutModeFlightOrVehicle() {
        // The fake form's answer holds only a Sea row: direction, port and country are still
        // filled, while transportMode, flightNo and vrn stay null.
        assertThat(get("getFedexData?url=" + FAKE + "/fedex&hawbList=4021118804")).extracting("billNo", "direction", "transportMode",
                "flightNo", "vrn", "port", "country", "isException").containsExactly(tuple("4021118804", "Import", null, null, null, "HAMBURG", "DE", false));
    }

    @Test
    void fedexUrlThatIsNoAllowedFormIsRefusedWithoutFetchingIt() {
        assertThat(get("getFedexData?url=" + FAKE + "/internal&hawbList=A,B")).extracting("forwarder", "billNo", "isException")
                .containsExactly(tuple("FEDEX", "A", true), tuple("FEDEX", "B", true));
        // Zero shows the fake root handler never saw a request; getAndSet also clears the counter
        // for later tests.
        assertThat(failures.getAndSet(0)).isZero();
    }

    @Test
    void aCallThatSucceedsWhileAnotherRetriesLeavesTheOthersRetryCountAlone() {
        try {
            // During the second failing attempt a successful call to the script's form runs.
            meanwhile = () -> get("getFedexData?url=" + SITE + "/fedex&hawbList=4021118801");
            assertThat(get("getFedexData?url=" + FAKE + "/failing&hawbList=A")).extracting("isException").containsExactly(true);
            // Four requests reach the failing page even though a successful call ran between them,
            // so that call left this one's retry count alone.
            assertThat(failures.getAndSet(0)).isEqualTo(4);
            // getDhlData takes its site from this field, so setting it by reflection points it at
            // the failing page without restarting the context.
            ReflectionTestUtils.setField(service, "dhlUrl", FAKE + "/failing");
            // The nested call needs the real page, so the field is switched for it and switched
            // back before the handler sends its 500.
            meanwhile = () -> {
                ReflectionTestUtils.setField(service, "dhlUrl", SITE + "/dhl");
                get("getDhlData?hawbList=4021118801");
                ReflectionTestUtils.setField(service, "dhlUrl", FAKE + "/failing");
            };
            assertThat(get("getDhlData?hawbList=A")).extracting("isException").containsExactly(true);
            assertThat(failures.getAndSet(0)).isEqualTo(4);
        } finally {
            ReflectionTestUtils.setField(service, "dhlUrl", SITE + "/dhl");
            meanwhile = () -> { };
            failures.set(0);
        }
    }

    @Test
    void siteThatDoesNotAnswerGivesOneExceptionRowPerNumberAfterTheRetries() {
        // Connections to DOWN are refused, so after the retries each number still gets its own
        // exception row.
        assertThat(get("getFedexData?url=" + DOWN + "/fedex&hawbList=A,B")).extracting("forwarder", "billNo", "isException")
                .containsExactly(tuple("FEDEX", "A", true), tuple("FEDEX", "B", true));
        ReflectionTestUtils.setField(service, "dhlUrl", DOWN + "/dhl");
        try {
            assertThat(get("getDhlData?hawbList=A,B")).extracting("forwarder", "billNo", "isException")
                    .containsExactly(tuple("DHL", "A", true), tuple("DHL", "B", true));
        } finally {
            ReflectionTestUtils.setField(service, "dhlUrl", SITE + "/dhl");
        }
        // the retry budget is full again for the next call
        assertThat(get("getDhlData?hawbList=4021118801")).extracting("isException").containsExactly(false);
    }

    /**
     * TestRestTemplate resolves the relative path against the application's random port; the list
     * is taken out of the response wrapper.
     */
    private List<ShipmentInfoGrabberObj> get(String query) {
        return rest.getForObject("/api/grabber/" + query, ShipmentInfoGrabberResponse.class).getShipmentInfoGrabberObjList();
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed and the number is
     * returned for a server that binds it later.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
