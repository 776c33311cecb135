// Stand-in for the ksoap2 library (not served by any registry), written for this project's calls only.
package org.ksoap2;

/**
 * A SOAP envelope: the object sent in the Body and the object read back from
 * the answer's Body.
 */
public class SoapEnvelope {

	/** SOAP 1.1, the only version this project uses. */
	public static final int VER11 = 110;

	protected static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	protected static final String XSD = "http://www.w3.org/2001/XMLSchema";

	/** The first element of the answer's Body, set by the transport. */
	public Object bodyIn;

	/** The object written into the request's Body. */
	public Object bodyOut;

	/** Only VER11 is written and read, whatever the version. */
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
