// Stand-in for the ksoap2 library (not served by any registry), written for this project's calls only.
package org.ksoap2.serialization;

/** One named value of a SoapObject. */
public class PropertyInfo {

	String name;
	Object value;
	Object type;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
