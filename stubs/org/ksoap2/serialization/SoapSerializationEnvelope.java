// stand-in for ksoap2-android: writes a SoapObject as a SOAP 1.1 request and reads the answer back
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The answer's element in the Body: a SoapObject, or a String if it has no child elements. */
	public Object bodyIn;
	private SoapObject bodyOut;

	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	/** The answer's first value, e.g. its return element. */
	public Object getResponse() {
		return bodyIn instanceof SoapObject && !((SoapObject) bodyIn).values.isEmpty() ? ((SoapObject) bodyIn).values.get(0) : null;
	}

	public void write(OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Body>");
		sb.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"").append(bodyOut.namespace).append("\">");
		writeProperties(sb, bodyOut);
		sb.append("</n0:").append(bodyOut.name).append("></v:Body></v:Envelope>");
		out.write(sb.toString().getBytes("UTF-8"));
	}

	private static void writeProperties(StringBuilder sb, SoapObject obj) {
		for (int i = 0; i < obj.names.size(); i++) {
			Object value = obj.values.get(i);
			sb.append('<').append(obj.names.get(i)).append('>');
			if (value instanceof SoapObject)
				writeProperties(sb, (SoapObject) value);
			else
				sb.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			sb.append("</").append(obj.names.get(i)).append('>');
		}
	}

	/** Reads an answer into bodyIn; throws SoapFault if it is a Fault. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser p = factory.newPullParser();
		p.setInput(in, null);
		int event;
		do {
			event = p.next();
			if (event == XmlPullParser.END_DOCUMENT)
				throw new IOException("no SOAP Body in the answer");
		} while (event != XmlPullParser.START_TAG || !"Body".equals(p.getName()) || !ENV.equals(p.getNamespace()));
		if (p.nextTag() != XmlPullParser.START_TAG)
			throw new IOException("empty SOAP Body");
		String name = p.getName();
		bodyIn = read(p);
		if ("Fault".equals(name)) {
			SoapObject f = (SoapObject) bodyIn;
			throw new SoapFault(f.getPropertyAsString("faultcode"), f.getPropertyAsString("faultstring"), f.getPropertyAsString("faultactor"));
		}
	}

	/** From a START_TAG to its END_TAG: a SoapObject if the element has child elements, else its text. */
	private static Object read(XmlPullParser p) throws IOException, XmlPullParserException {
		SoapObject obj = null;
		StringBuilder text = new StringBuilder();
		String namespace = p.getNamespace(), name = p.getName();
		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() == XmlPullParser.START_TAG) {
				if (obj == null)
					obj = new SoapObject(namespace, name);
				String child = p.getName();
				obj.addProperty(child, read(p));
			} else {
				text.append(p.getText());
			}
		}
		return obj != null ? obj : text.toString();
	}
}
