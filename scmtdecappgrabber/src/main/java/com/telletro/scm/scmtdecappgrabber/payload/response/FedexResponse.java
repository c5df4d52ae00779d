/*
 * Wraps a list of ShipmentInfoGrabberObj rows as a response payload; the no-argument constructor
 * leaves the list null and the other stores the given list reference.
 */
package com.telletro.scm.scmtdecappgrabber.payload.response;

import com.telletro.scm.scmtdecappgrabber.model.ShipmentInfoGrabberObj;

import java.util.List;

public class FedexResponse {

	private List<ShipmentInfoGrabberObj> shipmentInfoGrabberObjList;

	public FedexResponse() {

	}

	public FedexResponse(final List<ShipmentInfoGrabberObj> shipmentInfoGrabberObjList) {
		this.shipmentInfoGrabberObjList = shipmentInfoGrabberObjList;
	}

	public List<ShipmentInfoGrabberObj> getShipmentInfoGrabberObjList() {
		return this.shipmentInfoGrabberObjList;
	}

	public void setShipmentInfoGrabberObjList(final List<ShipmentInfoGrabberObj> shipmentInfoGrabberObjList) {
		this.shipmentInfoGrabberObjList = shipmentInfoGrabberObjList;
	}

}
