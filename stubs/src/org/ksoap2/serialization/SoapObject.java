// Stand-in for the ksoap2 library (not served by any registry), written for this project's calls only.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * A complex element: the request's method element, or an element of the answer
 * with child elements (or with neither children nor text). Each property is a
 * child: a SoapObject, a SoapPrimitive, or null for an xsi:nil element.
 */
public class SoapObject {

	final String namespace;
	final String name;
	final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo p = new PropertyInfo();
		p.setName(name);
		p.setValue(value);
		return addProperty(p);
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public Object getProperty(String name) {
		for (PropertyInfo p : properties) {
			if (name.equals(p.name)) {
				return p.value;
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}

	public String getPropertyAsString(int index) {
		Object value = getProperty(index);
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("anyType{");
		for (PropertyInfo p : properties) {
			sb.append(p.name).append('=').append(p.value).append("; ");
		}
		return sb.append('}').toString();
	}
}
