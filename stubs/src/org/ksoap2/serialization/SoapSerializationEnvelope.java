// Stand-in for the ksoap2 library (not served by any registry), written for this project's calls only.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes a SoapObject as a SOAP 1.1 request and reads the answer's Body back
 * into SoapObjects and SoapPrimitives.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET style: the method's parameters are in the method's namespace. */
	public boolean dotNet;

	final HashMap<Class<?>, MarshalBase64> marshals = new HashMap<Class<?>, MarshalBase64>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * The result of the call: null when the answer's element has no child, the
	 * child itself when it has one, a Vector of the children otherwise.
	 */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		int count = body.getPropertyCount();
		if (count == 0) {
			return null;
		}
		if (count == 1) {
			return body.getProperty(0);
		}
		Vector<Object> all = new Vector<Object>();
		for (int i = 0; i < count; i++) {
			all.add(body.getProperty(i));
		}
		return all;
	}

	/** The request document for bodyOut, as UTF-8 bytes. */
	public byte[] createRequestData() {
		SoapObject method = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV)
				.append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body>");
		if (dotNet) {
			sb.append('<').append(method.name).append(" xmlns=\"")
					.append(escape(method.namespace)).append("\">");
		} else {
			sb.append("<n0:").append(method.name).append(" xmlns:n0=\"")
					.append(escape(method.namespace)).append("\">");
		}
		for (PropertyInfo p : method.properties) {
			if (p.value == null) {
				sb.append('<').append(p.name).append(" xsi:nil=\"true\"/>");
			} else {
				sb.append('<').append(p.name).append('>')
						.append(escape(write(p.value)))
						.append("</").append(p.name).append('>');
			}
		}
		sb.append(dotNet ? "</" : "</n0:").append(method.name).append('>');
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private String write(Object value) {
		if (value instanceof byte[]) {
			MarshalBase64 marshal = marshals.get(byte[].class);
			if (marshal == null) {
				throw new RuntimeException("Cannot serialize: byte[] (no marshal registered)");
			}
			return marshal.write(value);
		}
		return value.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * Reads an answer document: bodyIn becomes the first element of its Body.
	 * A SOAP Fault is thrown as an IOException carrying its faultstring.
	 */
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // report by exception only, print nothing
			doc = builder.parse(in);
		} catch (SAXException e) {
			throw new XmlPullParserException("malformed SOAP answer: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new XmlPullParserException(e.toString());
		}
		Element envelope = doc.getDocumentElement();
		Element body = firstChild(envelope, "Body");
		if (!"Envelope".equals(localName(envelope)) || body == null) {
			throw new XmlPullParserException("not a SOAP envelope");
		}
		Element content = firstChild(body, null);
		if (content == null) {
			throw new XmlPullParserException("empty SOAP Body");
		}
		if ("Fault".equals(localName(content))) {
			Element faultString = firstChild(content, "faultstring");
			throw new IOException("SOAP Fault: "
					+ (faultString == null ? "" : faultString.getTextContent()));
		}
		bodyIn = readObject(content);
	}

	private static SoapObject readObject(Element element) {
		SoapObject obj = new SoapObject(element.getNamespaceURI(), localName(element));
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				obj.addProperty(localName(n), readValue((Element) n));
			}
		}
		return obj;
	}

	/** null for xsi:nil, a SoapObject for an element with children or empty, else a SoapPrimitive. */
	private static Object readValue(Element element) {
		String nil = element.getAttributeNS(XSI, "nil");
		if ("true".equals(nil) || "1".equals(nil)) {
			return null;
		}
		if (firstChild(element, null) != null) {
			return readObject(element);
		}
		String text = element.getTextContent();
		if (text.length() == 0) {
			return readObject(element);
		}
		return new SoapPrimitive(text);
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& (localName == null || localName.equals(localName(n)))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}
}
