// Stand-in for the ksoap2 library (not served by any registry), written for this project's calls only.
package org.ksoap2.serialization;

/** An element of the answer that holds only text. */
public class SoapPrimitive {

	private final String value;

	SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
