// stand-in for ksoap2-android: the SOAP version constant (only SOAP 1.1 is spoken)
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
}
