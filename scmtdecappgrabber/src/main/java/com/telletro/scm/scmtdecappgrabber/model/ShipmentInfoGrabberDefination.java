/*
 * Defines string-backed enums for the fixed codes stored in shipment records, such as forwarder
 * names, direction, transport mode, country and Panalpina file codes. Every enum keeps its code in
 * a field set by its constructor and returns it from getValue. Its fromValue turns a code back
 * into a constant: it scans values() in declaration order and throws IllegalArgumentException
 * carrying the input when nothing matches. GrabberService stores getValue() strings in
 * ShipmentInfoGrabberObj rather than the constants, so fromValue is how such a string becomes a
 * constant again.
 */
package com.telletro.scm.scmtdecappgrabber.model;

public class ShipmentInfoGrabberDefination {
	public static enum Supported_forwarder {
		SF("SF"), DHL("DHL"), TLKDUMMYDEV("TLKDUMMYDEV");

		private String value = null;

		Supported_forwarder(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		/**
		 * Matching uses String.equals, so it is case-sensitive: "SF" gives SF but "sf" throws. A
		 * null argument matches nothing and throws with a null message.
		 */
		public static final Supported_forwarder fromValue(String v) {
			for (Supported_forwarder ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}
	}

	/**
	 * "DHL" is a value here and also in Supported_forwarder, so the string alone does not say
	 * which enum it came from; GrabberService stores this enum's DHL value as the forwarder.
	 */
	public static enum HTML_Supported_forwarder {
		DHL("DHL"), FEDEX("FEDEX"), BOLLORE("BOLLORE"), UPS("UPS"), PANALPINA("PANALPINA"), SCHENKER("SCHENKER"),
		JAS("JAS"), DSV("DSV");

		private String value = null;

		HTML_Supported_forwarder(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		public static final HTML_Supported_forwarder fromValue(String v) {
			for (HTML_Supported_forwarder ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}

		/**
		 * Runs the same scan as fromValue but reports a miss as false instead of throwing, so it
		 * can guard a later fromValue call; null gives false.
		 */
		public static final boolean contains(String v) {
			for (HTML_Supported_forwarder ename : values()) {
				if (ename.getValue().equals(v)) {
					return true;
				}
			}
			return false;
		}
	}

	public static enum Direction {
		Import("Import"), Export("Export");

		private String value = null;

		Direction(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		public static final Direction fromValue(String v) {
			for (Direction ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}
	}

	public static enum Transport_mode {
		/**
		 * Values are one-letter codes, not the constant names: fromValue("A") gives Air,
		 * fromValue("Air") throws, and River uses "I".
		 */
		Air("A"), Road("R"), Sea("S"), River("I");

		private String value = null;

		Transport_mode(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		public static final Transport_mode fromValue(String v) {
			for (Transport_mode ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}
	}

	public static enum Country_code {
		/**
		 * Two- and three-letter codes sit side by side, so "HK" and "HKG" resolve to different
		 * constants.
		 */
		HK("HK"), CN("CN"), HKG("HKG"), MO("MO");

		private String value = null;

		Country_code(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		public static final Country_code fromValue(String v) {
			for (Country_code ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}
	}

	public static enum Country_name {
		/**
		 * The value has a space where the constant name has an underscore, so fromValue needs
		 * "HONG KONG".
		 */
		HONG_KONG("HONG KONG");

		private String value = null;

		Country_name(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		public static final Country_name fromValue(String v) {
			for (Country_name ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}
	}

	// Panalpina File type
	public static enum Panalpina_filetype {
		AE1("AE1"), AE3("AE3"), AT1("AT1"), SE1("SE1"), SI1("SI1"), SE2("SE2");

		private String value = null;

		Panalpina_filetype(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		public static final Panalpina_filetype fromValue(String v) {
			for (Panalpina_filetype ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}
	}

	public static enum Panalpina_status {
		/**
		 * Values are display text with mixed case, spaces and parentheses; fromValue("DELIVERY")
		 * throws, while "Delivery" and "ARR (Hawb)" resolve.
		 */
		DELIVERY("Delivery"), ARRIVAL("Arrival"), ARR_HAWB("ARR (Hawb)");

		private String value = null;

		Panalpina_status(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		public static final Panalpina_status fromValue(String v) {
			for (Panalpina_status ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}
	}

	public static enum Function_name {
		/**
		 * Each value is a longer name ending in ShipmentInfoGrabber, so fromValue("Avery") throws
		 * and only "AveryShipmentInfoGrabber" resolves to Avery.
		 */
		Avery("AveryShipmentInfoGrabber"), 
		Airbus("AirbusShipmentInfoGrabber"), 
		Kering("KeringShipmentInfoGrabber"),
		Thermo("ThermoShipmentInfoGrabber"),
		Loreal("LorealShipmentInfoGrabber"),
		StockX("StockXShipmentInfoGrabber");

		private String value = null;

		Function_name(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		public static final Function_name fromValue(String v) {

			for (Function_name ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}
	}

	public static enum HTML_method {
		POST("POST"), GET("GET");

		private String value = null;

		HTML_method(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		public static final HTML_method fromValue(String v) {
			for (HTML_method ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}
	}

	public static enum Splitter {
		/**
		 * The comma matches the delimiter GrabberService uses to split a HAWB list into
		 * placeholder rows.
		 */
		COMMA(",");

		private String value = null;

		Splitter(final String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}

		public static final Splitter fromValue(String v) {
			for (Splitter ename : values()) {
				if (ename.getValue().equals(v)) {
					return ename;
				}
			}
			throw new IllegalArgumentException(v);
		}
	}
}
