/*
 * Carries one shipment's tracking details as a serializable bean, with one getter and setter per
 * field and no other logic. Every field starts null except isException, which starts false.
 * GrabberService fills air rows with mawbNo and flightNo and road rows with ccrn and vrn, and puts
 * the parsed HAWB in both billNo and hawbNo. Rows it gives up on carry only forwarder, billNo and
 * isException.
 */
package com.telletro.scm.scmtdecappgrabber.model;

import java.io.Serializable;
import java.util.Date;

public class ShipmentInfoGrabberObj implements Serializable {

	/**
	 * Fixed so that Java serialization treats instances written before a compatible field change
	 * as the same class.
	 */
	private static final long serialVersionUID = 1L;
	
	// Hawb/Hbl
	private String	billNo;
	/**
	 * Set by GrabberService only when the AWB/CCRN cell is exactly 10 characters, in which case
	 * mawbNo stays null.
	 */
	private String  ccrn;

	private String	mawbNo;

	private String	hawbNo;

	private String	flightNo;
	
	private String	vesselName;
	private String	voyageNo;
	
	/**
	 * GrabberService sets country only from the text after the last comma of a destination; port
	 * then holds the text before it.
	 */
	private String	country;
	private String	port;

	private String 	vrn;
	
	private String 	containerNo;

	// Date of Departure/Arrival
	private Date 	deptArrDate;

	private Date	deptDate;

	// Direction (Import/Export)
	private String	direction;
	
	/**
	 * Holds a Transport_mode code such as "A" or "R", not the constant name.
	 */
	private String	transportMode;
	
	/**
	 * Stays null when the quantity cell is empty.
	 */
	private Integer	packageQty;

	private String	forwarder;
	
	/**
	 * Boxed, so setIsException(null) can leave getIsException returning null despite the false
	 * default.
	 */
	private Boolean	isException = false;

	public String getBillNo() {
		return this.billNo;
	}

	public void setBillNo(final String billNo) {
		this.billNo = billNo;
	}

	public String getCcrn() {
		return this.ccrn;
	}

	public void setCcrn(final String ccrn) {
		this.ccrn = ccrn;
	}

	public String getMawbNo() {
		return this.mawbNo;
	}

	public void setMawbNo(final String mawbNo) {
		this.mawbNo = mawbNo;
	}
	
	public String getHawbNo() {
		return this.hawbNo;
	}

	public void setHawbNo(final String hawbNo) {
		this.hawbNo = hawbNo;
	}

	public String getFlightNo() {
		return this.flightNo;
	}

	public void setFlightNo(final String flightNo) {
		this.flightNo = flightNo;
	}

	public String getVesselName() {
		return this.vesselName;
	}

	public void setVesselName(final String vesselName) {
		this.vesselName = vesselName;
	}

	public String getVoyageNo() {
		return this.voyageNo;
	}

	public void setVoyageNo(final String voyageNo) {
		this.voyageNo = voyageNo;
	}

	public String getCountry() {
		return this.country;
	}

	public void setCountry(final String country) {
		this.country = country;
	}

	public String getPort() {
		return this.port;
	}

	public void setPort(final String port) {
		this.port = port;
	}
	
	public String getVrn() {
		return this.vrn;
	}

	public void setVrn(final String vrn) {
		this.vrn = vrn;
	}
	
	public String getContainerNo() {
		return this.containerNo;
	}

	public void setContainerNo(final String containerNo) {
		this.containerNo = containerNo;
	}

	public Date getDeptArrDate() {
		return this.deptArrDate;
	}

	public void setDeptArrDate(final Date deptArrDate) {
		this.deptArrDate = deptArrDate;
	}

	public String getDirection() {
		return this.direction;
	}

	public void setDirection(final String direction) {
		this.direction = direction;
	}

	public String getTransportMode() {
		return this.transportMode;
	}

	public void setTransportMode(final String transportMode) {
		this.transportMode = transportMode;
	}

	public Integer getPackageQty() {
		return this.packageQty;
	}

	public void setPackageQty(final Integer packageQty) {
		this.packageQty = packageQty;
	}

	public String getForwarder() {
		return this.forwarder;
	}

	public void setForwarder(final String forwarder) {
		this.forwarder = forwarder;
	}


	public Boolean getIsException() {
		return this.isException;
	}

	public void setIsException(final Boolean isException) {
		this.isException = isException;
	}

	public Date getDeptDate() {
		return deptDate;
	}

	public void setDeptDate(Date deptDate) {
		this.deptDate = deptDate;
	}


	
}
