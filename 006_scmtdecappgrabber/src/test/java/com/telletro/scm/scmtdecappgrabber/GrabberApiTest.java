package com.telletro.scm.scmtdecappgrabber;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.telletro.scm.scmtdecappgrabber.model.ShipmentInfoGrabberObj;
import com.telletro.scm.scmtdecappgrabber.payload.response.ShipmentInfoGrabberResponse;
import com.telletro.scm.scmtdecappgrabber.service.GrabberService;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.List;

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
    private static final String SITE = "http://127.0.0.1:" + freePort();
    private static final String KNOWN = "4021118801,4021118802,4021118803";
    private static Process site;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private GrabberService service;

    @DynamicPropertySource
    static void dhlUrl(DynamicPropertyRegistry registry) {
        registry.add("dhl.url", () -> SITE + "/dhl");
    }

    @BeforeAll
    static void startSite() throws Exception {
        String port = SITE.substring(SITE.lastIndexOf(':') + 1);
        site = new ProcessBuilder("python3", "../stubs/006_scmtdecappgrabber/tracking_site.py", port)
                .redirectErrorStream(true).redirectOutput(new File("target/tracking_site.log")).start();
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
    }

    @Test
    void dhlRowsForEveryKnownNumberAndNoneForAnUnknownOne() throws Exception {
        List<ShipmentInfoGrabberObj> rows = get("getDhlData?hawbList=" + KNOWN + ",4029999999");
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
    void siteThatDoesNotAnswerGivesOneExceptionRowPerNumberAfterTheRetries() {
        String down = "http://127.0.0.1:" + freePort();
        assertThat(get("getFedexData?url=" + down + "/fedex&hawbList=A,B")).extracting("forwarder", "billNo", "isException")
                .containsExactly(tuple("FEDEX", "A", true), tuple("FEDEX", "B", true));
        ReflectionTestUtils.setField(service, "dhlUrl", down + "/dhl");
        try {
            assertThat(get("getDhlData?hawbList=A,B")).extracting("forwarder", "billNo", "isException")
                    .containsExactly(tuple("DHL", "A", true), tuple("DHL", "B", true));
        } finally {
            ReflectionTestUtils.setField(service, "dhlUrl", SITE + "/dhl");
        }
        // the retry budget is full again for the next call
        assertThat(get("getDhlData?hawbList=4021118801")).extracting("isException").containsExactly(false);
    }

    private List<ShipmentInfoGrabberObj> get(String query) {
        return rest.getForObject("/api/grabber/" + query, ShipmentInfoGrabberResponse.class).getShipmentInfoGrabberObjList();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
