/*
 * Serves shipment-tracking lookups over HTTP under api/grabber. For FedEx it checks the requested
 * url against the configured fedex.urls list and loads that page in a headless HtmlUnit browser.
 * It then pastes the comma-separated hawb list into the tracknumbers box, submits the Track form,
 * and turns the rows of the fourth and fifth tables under div#content into ShipmentInfoGrabberObj
 * records. Any exception restarts the whole grab through recursion, counted per thread in
 * retryCount. Once that limit is reached, each hawb comes back as a record flagged as an
 * exception. DHL lookups are handed straight to GrabberService.
 */
package com.telletro.scm.scmtdecappgrabber.controller;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomNodeList;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSubmitInput;
import com.gargoylesoftware.htmlunit.html.HtmlTextArea;
import com.telletro.scm.scmtdecappgrabber.model.ShipmentInfoGrabberDefination;
import com.telletro.scm.scmtdecappgrabber.model.ShipmentInfoGrabberObj;
import com.telletro.scm.scmtdecappgrabber.payload.response.FedexResponse;
import com.telletro.scm.scmtdecappgrabber.payload.response.ShipmentInfoGrabberResponse;
import com.telletro.scm.scmtdecappgrabber.service.GrabberService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/grabber")
public class GrabberController {

    private final static Logger log = LoggerFactory.getLogger(GrabberController.class);
    //auto retry limit
    private static int maxRetry = 3;
    //retries of the call in progress on this thread
    private final ThreadLocal<Integer> retryCount = ThreadLocal.withInitial(() -> 0);
    //sleep time limit in ms & interval time in ms
    private static int sleepTimeLimit = 180 * 500;
    private static int sleepInterval = 1000;
    // html unit grabber object timeout in ms
    private static int timeout = 60000;
    /**
     * This three-minute timeout is used instead of the one-minute timeout only when
     * initialWebClient is called with longTimeOut true; the FedEx grab asks for the short one.
     */
    private static int longTimeout = 180000;

    //FedEx tracking forms that the url parameter may name
    @Value("${fedex.urls}")
    private List<String> fedexUrls;

    /**
     * Injected through the constructor and used only for the DHL lookup.
     */
    private final GrabberService grabberService;

    public GrabberController(GrabberService grabberService) {
        this.grabberService = grabberService;
    }

    /**
     * Returns HTTP 200 with the parsed rows. Exceptions inside the grab are caught and come back
     * as rows flagged as exceptions, and a result page containing Invalid yields an empty list.
     */
    @GetMapping(value = "/getFedexData", produces = "application/json")
    public ResponseEntity<FedexResponse> getFedexData(@RequestParam(name = "url") @NotBlank @Valid String url,
                                                      @RequestParam(name = "hawbList") @NotBlank @Valid String hawbList) {
        List<ShipmentInfoGrabberObj> shipmentInfoList = grabFedexInfoFromWebpage(url, hawbList);
        return ResponseEntity.ok(new FedexResponse(shipmentInfoList));
    }

    /**
     * hawbList is passed unchanged to GrabberService, which scrapes DHL and builds the rows.
     */
    @GetMapping(value = "/getDhlData", produces = "application/json")
    public ResponseEntity<ShipmentInfoGrabberResponse> getDhlData(
            @RequestParam(name = "hawbList") @Valid String hawbList) {
        log.info("hawbList   " + hawbList);
        List<ShipmentInfoGrabberObj> shipmentInfoList = grabberService.grabDHLInfoFromWebpage(hawbList);
        return ResponseEntity.ok(new ShipmentInfoGrabberResponse(shipmentInfoList));
    }

    /*
     * grab fedex tracking infomation from fedex webpage
     */
    private List<ShipmentInfoGrabberObj> grabFedexInfoFromWebpage(final String url, final String hawbList) {
        // Holds the result of this attempt. On a retry it is replaced by the nested call's list,
        // and at the retry limit by exception rows.
        List<ShipmentInfoGrabberObj> lsFedexShipmentInfoGrabberObj = new ArrayList<>();

        //init web client object target to grab fedex tracking
        WebClient webClient = null;

        try {
            // A url not in fedex.urls throws inside the try, so it is logged and retried like any
            // other failure and ends as exception rows.
            if (!fedexUrls.contains(url)) {
                throw new IllegalArgumentException("url is not a FedEx tracking form named in fedex.urls: " + url);
            }
            // Emulates Firefox 24 with insecure SSL, redirects, CSS and JavaScript all off, script
            // errors not thrown and the 60000 ms timeout, so the form page's scripts are never
            // run.
            webClient = initialWebClient(BrowserVersion.FIREFOX_24, false,
                    false, false, false, false, false);
            webClient.getOptions().setSSLInsecureProtocol("TLSv1.2");

            HtmlPage page = webClient.getPage(url);

            //get textarea by name(tracknumbers)
            HtmlTextArea inputBox = page.getElementByName("tracknumbers");
            //set hawp value
            inputBox.setText(hawbList);

            //get form to contain button " submit"
            HtmlForm form = page.getForms().get(0);
            // Uses the first form on the page. getInputByValue throws if no input has the value
            // Track, and getElementByName above throws if there is no tracknumbers element; either
            // sends the call into the retry path.
            HtmlSubmitInput submitButton = form.getInputByValue("Track");

            // Now submit the form by clicking the button and get back the
            // second page.
            HtmlPage targetPage = submitButton.click();
            // If the text contains Invalid anywhere, nothing is parsed and the list stays empty,
            // with no retry and no exception rows.
            if (!targetPage.asText().contains("Invalid")) {
                // Get tracking number table
                List<HtmlElement> divImportShipment;
                // Only the first div with id content is searched; without one the result is empty.
                divImportShipment = (List<HtmlElement>) targetPage.getByXPath("//div[@id='content']");
                if (divImportShipment.size() > 0) {
                    HtmlElement element = divImportShipment.get(0);
                    DomNodeList<HtmlElement> tableElements = element.getElementsByTagName("table");
                    // Tables are picked by position. The fourth table (index 3) and, if present,
                    // the fifth (index 4) are parsed the same way, and their rows are appended in
                    // that order. A page with three or fewer tables yields nothing.
                    if (tableElements.getLength() > 3) {
                        HtmlElement tableShipment = tableElements.get(3);
                        log.info("hawbList:" + hawbList);
                        DomNodeList<HtmlElement> trElements = tableShipment.getElementsByTagName("tr");

                        //process shipping tracking information table
                        List<ShipmentInfoGrabberObj> lsShipmentInfoGrabberObj = processFedexShippingInfoTable(trElements);
                        if (lsShipmentInfoGrabberObj != null) {
                            lsFedexShipmentInfoGrabberObj.addAll(lsShipmentInfoGrabberObj);
                        }
                    }
                    if (tableElements.getLength() > 4) {
                        HtmlElement tableShipment = tableElements.get(4);
                        log.info("hawbList1:" + hawbList);
                        DomNodeList<HtmlElement> trElements = tableShipment.getElementsByTagName("tr");
                        //process shipping tracking information table
                        List<ShipmentInfoGrabberObj> lsShipmentInfoGrabberObj = processFedexShippingInfoTable(trElements);
                        if (lsShipmentInfoGrabberObj != null) {
                            lsFedexShipmentInfoGrabberObj.addAll(lsShipmentInfoGrabberObj);
                        }
                    }
                }
            }

            // Reset on success so the next request handled on this thread starts with a full retry
            // budget.
            retryCount.set(0);
            if (webClient != null) {
                webClient.closeAllWindows();
            }
        } catch (Exception e) {
            log.error("Error [During access Fedex webpage][" + hawbList + "]: " + e);
            //set exception when retry reach to the maximum limited
            if (retryCount.get() == maxRetry) {
                log.error("Error [Reached maximum retry during retireval]");
                // Cleared before returning so later calls on this thread do not start at the
                // limit.
                retryCount.set(0);
                // Builds one exception row per comma-separated hawb, trimmed. For example, "A1,
                // B2" gives rows with bill numbers A1 and B2, where only forwarder and the
                // exception flag are also set.
                String[] lsHawbs = hawbList.split(",");
                lsFedexShipmentInfoGrabberObj = new ArrayList<ShipmentInfoGrabberObj>();
                for (String hawb : lsHawbs) {
                    ShipmentInfoGrabberObj shipmentInfoGrabberObj = new ShipmentInfoGrabberObj();
                    shipmentInfoGrabberObj.setForwarder(ShipmentInfoGrabberDefination.HTML_Supported_forwarder.FEDEX.getValue());
                    shipmentInfoGrabberObj.setBillNo(hawb.trim());
                    shipmentInfoGrabberObj.setIsException(true);
                    lsFedexShipmentInfoGrabberObj.add(shipmentInfoGrabberObj);
                }
                return lsFedexShipmentInfoGrabberObj;
            }

            //re-try
            retryCount.set(retryCount.get() + 1);
            log.error("Re-try : " + retryCount.get());
            // The retry runs at once with no wait. Its result, whether parsed rows or exception
            // rows, becomes this call's result.
            lsFedexShipmentInfoGrabberObj = grabFedexInfoFromWebpage(url, hawbList);
        } finally {
            // Closes each attempt's client, but only after any nested retry has returned, so one
            // client per attempt stays open until the recursion unwinds.
            if (webClient != null) {
                webClient.closeAllWindows();
            }
        }
        return lsFedexShipmentInfoGrabberObj;
    }

    /*
     * process fedex shipping tracking information table
     * 0 Tracking Number
     * 1 From
     * 2 Depart Date
     * 3 Air way Bill
     * 4 CCRN
     * 5 Port
     * 6 Transport Mode
     * 7 Flight Number OR Vehicle Registration Number
     */
    private List<ShipmentInfoGrabberObj> processFedexShippingInfoTable(DomNodeList<HtmlElement> trElements) {
        // Never returns null; an empty tr list or a table with only two rows gives an empty list.
        List<ShipmentInfoGrabberObj> lsShipmentInfoGrabberObj = new ArrayList<ShipmentInfoGrabberObj>();

        if (trElements.getLength() > 0) {
            for (int i = 0; i < trElements.getLength(); i++) {
                // The first two rows are never parsed. Every later row becomes one record, even if
                // its cells are missing or empty.
                if (i >= 2) {
                    ShipmentInfoGrabberObj shipmentInfoGrabberObj = new ShipmentInfoGrabberObj();

                    /*initial value*/
                    shipmentInfoGrabberObj.setForwarder(ShipmentInfoGrabberDefination.HTML_Supported_forwarder.FEDEX.getValue());


                    // Cells are read by position in the column order listed above. Cells past
                    // index 7 are ignored, and missing cells leave their fields unset.
                    DomNodeList<HtmlElement> tdElements = trElements.get(i).getElementsByTagName("td");
                    for (int j = 0; j < tdElements.getLength(); j++) {
                        if (j == 0) {
                            //get tracking number
                            List<HtmlElement> aElements = tdElements.get(j).getElementsByTagName("a");
                            // The tracking number comes from the first link in the cell and fills
                            // both the bill and hawb numbers; a cell without a link leaves both
                            // unset.
                            if (aElements.size() > 0) {
                                shipmentInfoGrabberObj.setBillNo(aElements.get(0).getTextContent().trim());
                                shipmentInfoGrabberObj.setHawbNo(aElements.get(0).getTextContent().trim());
                            }
                        } else if (j == 1) {
                            //get country
                            String country = tdElements.get(j).getTextContent().trim();
                            //departure country code
                            String departCountry = country.substring(0, 2);

                            //destination country code
                            String destCountry = country.substring(country.length() - 2, country.length());

                            //if destination country not equal 'HK, the direction = export
                            //otherwise, it is import direction
                            if (destCountry.equals(ShipmentInfoGrabberDefination.Country_code.HK.getValue())) {
                                // The first two and last two characters of the From cell are taken
                                // as departure and destination codes. "US ... HK" has destination
                                // HK, so country is US and direction Import, while "HK ... US"
                                // gives country US and Export. A cell shorter than two characters
                                // throws and fails the whole attempt.
                                shipmentInfoGrabberObj.setCountry(departCountry);
                                shipmentInfoGrabberObj.setDirection(ShipmentInfoGrabberDefination.Direction.Import.getValue());
                            } else {
                                shipmentInfoGrabberObj.setCountry(destCountry);
                                shipmentInfoGrabberObj.setDirection(ShipmentInfoGrabberDefination.Direction.Export.getValue());
                            }
                        } else if (j == 2) {
                            //get departure date
                            String departureContent = tdElements.get(j).getTextContent().trim();

                            //convert departureContent to be Date type
                            if (!departureContent.equals("")) {
                                // Parsed with an English-locale formatter, and deptArrDate and
                                // deptDate both get the same value. An unparseable value logs an
                                // error and stores null, while an empty cell leaves both fields
                                // unset.
                                Date departureDate = convertDateStringToDate("MMM dd, yyyy", departureContent);
                                shipmentInfoGrabberObj.setDeptArrDate(departureDate);
                                shipmentInfoGrabberObj.setDeptDate(departureDate);
                            }

                        } else if (j == 3) {
                            //get air way bill
                            String airWaybill = tdElements.get(j).getTextContent().trim();

                            // Only the exact text Not Applicable leaves mawbNo unset; any other
                            // text, including empty, is stored.
                            if (!airWaybill.equals("Not Applicable")) {
                                shipmentInfoGrabberObj.setMawbNo(airWaybill);
                            }
                        } else if (j == 4) {
                            //get CCRN
                            String ccrn = tdElements.get(j).getTextContent().trim();

                            // Same rule as the air waybill: Not Applicable leaves ccrn unset.
                            if (!ccrn.equals("Not Applicable")) {
                                shipmentInfoGrabberObj.setCcrn(ccrn);
                            }
                        } else if (j == 5) {
                            //get port
                            String port = tdElements.get(j).getTextContent().trim();

                            // Port is stored as read, even when empty.
                            shipmentInfoGrabberObj.setPort(port);
                        } else if (j == 6) {
                            //get transport mode
                            String transMode = tdElements.get(j).getTextContent().trim();

                            // Only the exact texts Air and Road set a mode. Any other text leaves
                            // it unset, and then column 7 is dropped as well.
                            if (transMode.equals("Air")) {
                                shipmentInfoGrabberObj.setTransportMode(ShipmentInfoGrabberDefination.Transport_mode.Air.getValue());
                            } else if (transMode.equals("Road")) {
                                shipmentInfoGrabberObj.setTransportMode(ShipmentInfoGrabberDefination.Transport_mode.Road.getValue());
                            }

                        } else if (j == 7) {
                            //get Flight number OR Vrn
                            String flightOrVrnNo = tdElements.get(j).getTextContent().trim();

                            // Relies on column 6 being handled earlier in this loop, because the
                            // mode set there decides whether this cell is a flight number or a
                            // vehicle registration.
                            if (ShipmentInfoGrabberDefination.Transport_mode.Air.getValue().equals(shipmentInfoGrabberObj.getTransportMode())) {
                                shipmentInfoGrabberObj.setFlightNo(flightOrVrnNo);

                            } else if (ShipmentInfoGrabberDefination.Transport_mode.Road.getValue().equals(shipmentInfoGrabberObj.getTransportMode())) {
                                // Removes every TRUCK: prefix, so TRUCK:XY123 becomes XY123.
                                // replaceAll reads it as a regex, but the prefix has no special
                                // characters.
                                shipmentInfoGrabberObj.setVrn(flightOrVrnNo.replaceAll("TRUCK:", ""));
                            }

                        }
                    }

                    lsShipmentInfoGrabberObj.add(shipmentInfoGrabberObj);
                }
            }
        }


        return lsShipmentInfoGrabberObj;
    }

    /**
     * Builds a fresh client per call with the given browser emulation and options. longTimeOut
     * chooses between the three-minute and one-minute page timeouts.
     */
    private WebClient initialWebClient(BrowserVersion browserVersion, boolean useInsecureSSL, boolean enableRedirect, boolean enableCss,
                                       boolean enableJs, boolean throwJsException, boolean longTimeOut) {
        WebClient webClient = new WebClient(browserVersion);
        webClient.getOptions().setUseInsecureSSL(useInsecureSSL);
        webClient.getOptions().setRedirectEnabled(enableRedirect);
        webClient.getOptions().setCssEnabled(enableCss);
        webClient.getOptions().setJavaScriptEnabled(enableJs);
        webClient.getOptions().setThrowExceptionOnScriptError(throwJsException);
        //html Unit Grabber Object set timeout
        if (longTimeOut) {
            webClient.getOptions().setTimeout(longTimeout);
        } else {
            webClient.getOptions().setTimeout(timeout);
        }
        return webClient;
    }

    /**
     * This function convert the given date string to date
     *
     * @param dateFormat the date format
     * @param strDate    the date in string type
     * @return the date in Date type
     */
    private Date convertDateStringToDate(String dateFormat, String strDate) {
        log.debug("Start convertDateStringToDate");
        // Creates a new formatter per call because SimpleDateFormat is not thread-safe, so
        // concurrent requests never share one.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Date date = null;
        try {
            // Returns null when parsing fails, so callers get a null date rather than an
            // exception. The formatter is lenient by default and parses from the start of the
            // string.
            date = formatter.parse(strDate.trim());
        } catch (ParseException e) {
            log.error("Error [During convert date string to date]: " + e);
        }
        log.debug("End convertDateStringToDate");
        return date;
    }
}
