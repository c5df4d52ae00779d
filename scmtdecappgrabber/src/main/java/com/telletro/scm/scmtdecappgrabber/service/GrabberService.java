/*
 * Looks up DHL shipments by loading a tracking page in HtmlUnit, typing the HAWB list into its
 * airbill text area, submitting the first form and turning the result tables into
 * ShipmentInfoGrabberObj rows. In each table the header row chooses the direction, and every row
 * with six or more bold cells becomes one shipment. A 10-character AWB/CCRN cell marks a row as
 * road rather than air. Any exception during an attempt is logged and the same call recurses, up
 * to maxRetry extra attempts counted in the per-thread retryCount. Once those run out, one
 * isException row per comma-separated HAWB is returned instead. Each attempt opens its own
 * WebClient and closes it in finally.
 */
package com.telletro.scm.scmtdecappgrabber.service;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Scrapes DHL tracking results into ShipmentInfoGrabberObj rows. retryCount is held per thread, so
 * each call on this Spring singleton counts only its own retries.
 */
@Service
public class GrabberService {
    private static final Logger log = LoggerFactory.getLogger(GrabberService.class);

    /**
     * Tracking page address from the dhl.url property. The page must have a text area named
     * airbill and, in its first form, an input whose value is Submit, or the lookup throws and is
     * retried.
     */
    @Value("${dhl.url}")
    private String dhlUrl;
    
    /**
     * Extra attempts after the first, so one call makes at most four page requests.
     */
    private static final int maxRetry = 3;
    /**
     * Reset to 0 after a successful parse and when retries run out, so the next call on the same
     * thread starts fresh.
     */
    private final ThreadLocal<Integer> retryCount = ThreadLocal.withInitial(() -> 0);
    /**
     * Milliseconds, as HtmlUnit's setTimeout expects; longTimeout is the three-minute alternative.
     */
    private static final int timeout = 60000;
    private static final int longTimeout = 180000;

    public List<ShipmentInfoGrabberObj> grabDHLInfoFromWebpage(String hawbList) {
        List<ShipmentInfoGrabberObj> lsShipmentInfoGrabberObj = new ArrayList<>();
        WebClient webClient = null;

        try {
            // Pause before each page request
            Thread.sleep(1000);
            // Arguments in order: no insecure SSL, no redirects, no CSS, JavaScript on, throw on
            // script errors, and the normal 60000 ms timeout. A script error on the page therefore
            // fails the attempt and triggers a retry.
            webClient = initialWebClient(BrowserVersion.FIREFOX_24, false, false, false, true, true, false);
            
            // Restrict the TLS protocol versions offered
            webClient.getOptions().setSSLClientProtocols(new String[] { "TLSv1.1", "TLSv1.2" });

            // Redirects are turned off for this client, so a redirecting response is not followed.
            HtmlPage page = webClient.getPage(dhlUrl);
            HtmlTextArea inputBox = page.getElementByName("airbill");
            inputBox.setText(hawbList);
            // Assumes the Submit input lives in the page's first form.
            HtmlForm form = page.getForms().get(0);
            HtmlSubmitInput submitButton = form.getInputByValue("Submit");
            HtmlPage targetPage = submitButton.click();
            
            // Checked before "Invalid Airwaybill", so a page containing both texts counts as a
            // failure; throwing here sends the lookup through the retry path.
            if (targetPage.asText().contains("No information available")) {
                throw new Exception();
            } else if (targetPage.asText().contains("Invalid Airwaybill")) {
                // An invalid-airwaybill page yields no rows, yet still counts as success and
                // resets retryCount.
                ;
            } else {
                // Every table in the page is scanned in document order, and each one starts again
                // from its own header row.
                List<HtmlElement> tableElements = (List<HtmlElement>) targetPage.getByXPath("//table");
                if (!tableElements.isEmpty()) {
                    ShipmentInfoGrabberObj shipmentInfoGrabberObj = null;
                    String destinationTitle = "";
                    for (int i = 0; i < tableElements.size(); i++) {
                        HtmlElement shipmentElement = tableElements.get(i);
                        List<HtmlElement> trElements = shipmentElement.getElementsByTagName("tr");
                        if (!trElements.isEmpty()) {
                            for (int j = 0; j < trElements.size(); j++) {
                                HtmlElement trElement = trElements.get(j);
                                DomNodeList<HtmlElement> bElements = trElement.getElementsByTagName("b");

                                // The first row of each table is the header. Its fifth bold cell
                                // holds the destination column title, which decides the direction
                                // for the rows below; a table without one gives no direction.
                                if (j == 0) {
                                    // Destination title
                                    destinationTitle = bElements.size() > 4 ? bElements.get(4).getTextContent().trim() : "";
                                } else {
                                    // Only rows with all six bold cells (indexes 0 to 5) are data rows.
                                    if (bElements.size() > 5) {
                                        // Each data row gets a fresh object. "Loading" is tested
                                        // first, and a title containing neither "Loading" nor
                                        // "Discharge" leaves direction null.
                                        shipmentInfoGrabberObj = new ShipmentInfoGrabberObj();
                                        shipmentInfoGrabberObj.setForwarder(ShipmentInfoGrabberDefination.HTML_Supported_forwarder.DHL.getValue());

                                        // Direction (Import or Export)
                                        if (destinationTitle.contains("Loading")) {
                                            // Import
                                            shipmentInfoGrabberObj.setDirection(ShipmentInfoGrabberDefination.Direction.Import.getValue());
                                        } else if (destinationTitle.contains("Discharge")) {
                                            // Export
                                            shipmentInfoGrabberObj.setDirection(ShipmentInfoGrabberDefination.Direction.Export.getValue());
                                        }

                                        String hwbNo = bElements.get(0).getTextContent().trim();
                                        // All whitespace is removed, so a cell reading "XX 123"
                                        // becomes "XX123".
                                        String flightNoOrVrnNo = bElements.get(1).getTextContent().trim().replaceAll("\\s+", "");
                                        String departureContent = bElements.get(2).getTextContent().trim();
                                        String awbNoOrCcrn = bElements.get(3).getTextContent().trim();
                                        String destination = bElements.get(4).getTextContent().trim();
                                        String quantity = bElements.get(5).getTextContent().trim();

                                        // Set HWB
                                        shipmentInfoGrabberObj.setBillNo(hwbNo);
                                        shipmentInfoGrabberObj.setHawbNo(hwbNo);

                                        // Set departure date
                                        if (departureContent != null && !departureContent.isEmpty()) {
                                            // Text that does not parse as dd-MM-yyyy yields null,
                                            // so deptArrDate stays null rather than the attempt
                                            // failing.
                                            Date departureDate = convertDateStringToDate("dd-MM-yyyy", departureContent);
                                            shipmentInfoGrabberObj.setDeptArrDate(departureDate);
                                        }

                                        // Set destination (port & country)
                                        shipmentInfoGrabberObj.setPort(destination);
                                        // Expects "port, country". Text with no comma stays the
                                        // port, with no country.
                                        if (destination.contains(",")) {
                                            // Splits at the last comma, so a destination "A, B, C"
                                            // gives port "A, B" and country "C"; a trailing comma
                                            // gives an empty country.
                                            String port = destination.substring(0, destination.lastIndexOf(",")).trim();
                                            String country = destination.substring(destination.lastIndexOf(",") + 1).trim();
                                            shipmentInfoGrabberObj.setPort(port);
                                            shipmentInfoGrabberObj.setCountry(country);
                                        }

                                        // Quantity
                                        if (quantity != null && !quantity.isEmpty()) {
                                            // Text that is not a plain integer throws
                                            // NumberFormatException, which discards every row
                                            // parsed so far and retries the whole lookup.
                                            shipmentInfoGrabberObj.setPackageQty(Integer.parseInt(quantity));
                                        }

                                        // If AWB/CCRN no's length is 10, means CCRN. Road transport.
                                        if (awbNoOrCcrn.length() == 10) {
                                            // Example: a 10-character value is stored as ccrn with
                                            // mode "R"; any other length, empty included, goes to
                                            // mawbNo with mode "A".
                                            shipmentInfoGrabberObj.setTransportMode(ShipmentInfoGrabberDefination.Transport_mode.Road.getValue());
                                            shipmentInfoGrabberObj.setCcrn(awbNoOrCcrn);
                                            shipmentInfoGrabberObj.setVrn(flightNoOrVrnNo.replace(" ", ""));
                                        } else {
                                            shipmentInfoGrabberObj.setTransportMode(ShipmentInfoGrabberDefination.Transport_mode.Air.getValue());
                                            shipmentInfoGrabberObj.setMawbNo(awbNoOrCcrn);
                                            // Remove space in flight no
                                            shipmentInfoGrabberObj.setFlightNo(flightNoOrVrnNo.replace(" ", ""));
                                        }

                                        lsShipmentInfoGrabberObj.add(shipmentInfoGrabberObj);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached after a completed parse, including an empty or invalid-airwaybill result.
            retryCount.set(0);
        } catch (Exception e) {
            log.error("Error [During access DHL webpage][" + hawbList + "]: ", e);

            // Trace: failures with the count at 0, 1 and 2 each add one and recurse, so the fourth
            // failed attempt sees 3 and ends the retries.
            if (retryCount.get() == maxRetry) {
                log.error("Error [Reached maximum retry during retireval]");
                retryCount.set(0);

                // split drops only trailing empty entries, so "A,,B" gives three placeholder rows,
                // the middle one with an empty billNo.
                String[] lsHawbs = hawbList.split(",");
                for (String hawb : lsHawbs) {
                    ShipmentInfoGrabberObj shipmentInfoGrabberObj = new ShipmentInfoGrabberObj();
                    shipmentInfoGrabberObj.setForwarder(ShipmentInfoGrabberDefination.HTML_Supported_forwarder.DHL.getValue());
                    shipmentInfoGrabberObj.setBillNo(hawb.trim());
                    shipmentInfoGrabberObj.setIsException(true);
                    lsShipmentInfoGrabberObj.add(shipmentInfoGrabberObj);
                }
                return lsShipmentInfoGrabberObj;
            }

            retryCount.set(retryCount.get() + 1);
            log.error("Re-try : " + retryCount.get());

            // The retry runs inside this catch, before finally, so this attempt's WebClient stays
            // open until the nested call returns.
            lsShipmentInfoGrabberObj = grabDHLInfoFromWebpage(hawbList);
            
            return lsShipmentInfoGrabberObj;
        } finally {
            if (webClient != null) {
                // Closes the windows of this attempt's client on every exit, including the early
                // return from exhausted retries.
                webClient.closeAllWindows();
            }
        }

        return lsShipmentInfoGrabberObj;
    }

    private Date convertDateStringToDate(String dateFormat, String strDate) {
        log.debug("Start convertDateStringToDate");

        // A new formatter per call, since SimpleDateFormat keeps parse state and is not
        // thread-safe on this shared service.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Date date = null;

        try {
            // A ParseException is printed and swallowed, so the method returns null. A null
            // strDate would throw NullPointerException instead, which the caller avoids by
            // checking for empty text first.
            date = formatter.parse(strDate.trim());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        log.debug("End convertDateStringToDate");

        return date;
    }

    /**
     * Builds a fresh client from the flags. longTimeOut picks longTimeout (180000 ms) over timeout
     * (60000 ms), and the one call here passes false.
     */
    private WebClient initialWebClient(BrowserVersion browserVersion, boolean useInsecureSSL, boolean enableRedirect,
            boolean enableCss, boolean enableJs, boolean throwJsException, boolean longTimeOut) {
        WebClient webClient = new WebClient(browserVersion);
        webClient.getOptions().setUseInsecureSSL(useInsecureSSL);
        webClient.getOptions().setRedirectEnabled(enableRedirect);
        webClient.getOptions().setCssEnabled(enableCss);
        webClient.getOptions().setJavaScriptEnabled(enableJs);
        webClient.getOptions().setThrowExceptionOnScriptError(throwJsException);
        if (longTimeOut) {
            webClient.getOptions().setTimeout(longTimeout);
        } else {
            webClient.getOptions().setTimeout(timeout);
        }

        return webClient;
    }

}
