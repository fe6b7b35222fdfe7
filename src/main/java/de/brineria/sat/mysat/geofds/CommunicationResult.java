/*
 * Wraps the outcome of a server call: a typed result plus error fields. The String and SoapFault
 * constructors mark the outcome as a connection error. The copying constructor carries another
 * result's error state over to a new result type. getErrorMessage joins the fault fields only when
 * that flag is set.
 */
package de.brineria.sat.mysat.geofds;

import org.ksoap2.SoapFault;

public class CommunicationResult<E> {
	
	public E result = null;
	
	public boolean connectionError = false;
	public String faultString  = null;
	public String faultActor  = null;
	public String faultCode = null;
	
	public CommunicationResult(){}
	
	public CommunicationResult(E result){
		this.result = result;
	}
	
	public CommunicationResult(E result, CommunicationResult<?> errorResult){
		this.result = result;
		connectionError = errorResult.connectionError;
		faultActor = errorResult.faultActor;
		faultCode = errorResult.faultCode;
		faultString = errorResult.faultString;
	}
	
	public CommunicationResult(E result, String errormessage){
		this.result = result;
		connectionError = true;
		faultString = errormessage;
	}
	
	public CommunicationResult(E result, SoapFault fault){
		this.result = result;
		connectionError = true;
		faultActor = fault.faultactor;
		faultCode = fault.faultcode;
		faultString = fault.faultstring;
	}
	
	public String getErrorMessage(){
		return connectionError ? "String: " + faultString + " Code: " + faultCode + " Actor: " + faultActor : null;
	}
}
