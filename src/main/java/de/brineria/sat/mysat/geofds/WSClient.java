package de.brineria.sat.mysat.geofds;

import de.brineria.sat.backend.Config;
import de.brineria.sat.mysat.geofds.datatypes.FeaturePoiMediaContent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * SOAP client of the geodata server at Config.geofsEndpoint. Each call's body element is named
 * after the method, in NAMESPACE; SOAPAction is NAMESPACE#method; the answer's value is the
 * return element of methodResponse. After login every call carries the session id.
 */
public class WSClient {

	public static final String NAMESPACE = "urn:geofs";

	private final String user;
	private final String password;
	private String sessionId;
	private String token;

	private WSClient(String user, String password){
		this.user = user;
		this.password = password;
	}

	/** A new client with its own session. */
	public static WSClient getInstance(String user, String password){
		return new WSClient(user, password);
	}

	public boolean createSession(){
		Object res = call("createSession");
		sessionId = res == null ? null : res.toString();
		return sessionId != null;
	}

	public boolean getToken(){
		Object res = call("getToken", "sessionId", sessionId);
		token = res == null ? null : res.toString();
		return token != null;
	}

	/** Null on a fault or connection error. */
	public Object sLogin(){
		return call("sLogin", "sessionId", sessionId, "token", token, "user", user, "password", password);
	}

	/** The new feature's id, or null on a fault or connection error. */
	public Object insertFeature(String featureType, Object feature){
		return call("insertFeature", "sessionId", sessionId, "featureType", featureType, "feature", feature);
	}

	/** The stored feature as SoapObject, or null on a fault or connection error. */
	public Object getFeatureById(String featureType, int id){
		return call("getFeatureById", "sessionId", sessionId, "featureType", featureType, "fid", id);
	}

	/** Null on a fault or connection error. */
	public Object setMediaContent(String featureType, int fid, int mid, FeaturePoiMediaContent content){
		return call("setMediaContent", "sessionId", sessionId, "featureType", featureType, "fid", fid, "mid", mid, "content", content);
	}

	public void sLogoff(){
		call("sLogoff", "sessionId", sessionId);
		sessionId = null;
		token = null;
	}

	/** Sends method with the given name/value pairs (null values left out); null on a fault or error. */
	private Object call(String method, Object... params){
		try{
			SoapObject request = new SoapObject(NAMESPACE, method);
			for(int i = 0; i < params.length; i += 2){
				if(params[i + 1] != null)
					request.addProperty((String)params[i], toSoap((String)params[i], params[i + 1]));
			}
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			new HttpTransportSE(Config.geofsEndpoint).call(NAMESPACE + "#" + method, envelope);
			return envelope.getResponse();
		}
		catch(Exception e){
			// SoapFault, IOException or XmlPullParserException
			return null;
		}
	}

	/** Strings and numbers go as text, other objects as nested elements of their set public fields. */
	private static Object toSoap(String name, Object value) throws IllegalAccessException{
		if(value instanceof String || value instanceof Number)
			return value;
		SoapObject obj = new SoapObject(NAMESPACE, name);
		for(Field f : value.getClass().getFields()){
			Object v = f.get(value);
			if(v != null && !Modifier.isStatic(f.getModifiers()))
				obj.addProperty(f.getName(), toSoap(f.getName(), v));
		}
		return obj;
	}
}
