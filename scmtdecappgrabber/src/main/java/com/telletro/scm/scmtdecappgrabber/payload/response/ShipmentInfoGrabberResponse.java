/*
 * Response payload holding a list of shipment rows, a single shipment row, or both, each settable
 * through its own constructor or setter.
 */
package com.telletro.scm.scmtdecappgrabber.payload.response;

import com.telletro.scm.scmtdecappgrabber.model.ShipmentInfoGrabberObj;

import java.util.List;

public class ShipmentInfoGrabberResponse {
	private List<ShipmentInfoGrabberObj> shipmentInfoGrabberObjList;
	private ShipmentInfoGrabberObj shipmentInfoGrabberObj;

	/**
	 * Sets only the list; shipmentInfoGrabberObj stays null.
	 */
	public ShipmentInfoGrabberResponse(List<ShipmentInfoGrabberObj> shipmentInfoList) {
		shipmentInfoGrabberObjList = shipmentInfoList;
	}

	/**
	 * Leaves both fields null until the setters are called.
	 */
	public ShipmentInfoGrabberResponse() {

	}

	/**
	 * Stores both references as given, so later changes to the caller's list show through
	 * getShipmentInfoGrabberObjList.
	 */
	public ShipmentInfoGrabberResponse(final List<ShipmentInfoGrabberObj> shipmentInfoGrabberObjList,
			final ShipmentInfoGrabberObj shipmentInfoGrabberObj) {
		this.shipmentInfoGrabberObjList = shipmentInfoGrabberObjList;
		this.shipmentInfoGrabberObj = shipmentInfoGrabberObj;
	}

	public List<ShipmentInfoGrabberObj> getShipmentInfoGrabberObjList() {
		return this.shipmentInfoGrabberObjList;
	}

	public ShipmentInfoGrabberObj getShipmentInfoGrabberObj() {
		return this.shipmentInfoGrabberObj;
	}

	public void setShipmentInfoGrabberObjList(final List<ShipmentInfoGrabberObj> shipmentInfoGrabberObjList) {
		this.shipmentInfoGrabberObjList = shipmentInfoGrabberObjList;
	}

	public void setShipmentInfoGrabberObj(final ShipmentInfoGrabberObj shipmentInfoGrabberObj) {
		this.shipmentInfoGrabberObj = shipmentInfoGrabberObj;
	}

}
