// Stand-in for the ksoap2 library (not served by any registry), written for this project's calls only.
package org.ksoap2.serialization;

import android.util.Base64;

/** Lets an envelope send byte[] values, written as base64 text. */
public class MarshalBase64 {

	public void register(SoapSerializationEnvelope envelope) {
		envelope.marshals.put(byte[].class, this);
	}

	String write(Object value) {
		return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
	}
}
