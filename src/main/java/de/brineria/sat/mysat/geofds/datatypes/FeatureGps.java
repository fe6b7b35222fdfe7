package de.brineria.sat.mysat.geofds.datatypes;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A geometry as WKT text; each coordinate is a pair longitude, latitude.
 */
public class FeatureGps {
	public String wkt;

	public void setWktLineString(ArrayList<ArrayList<Double>> coords){
		if(coords.isEmpty()){
			wkt = "LINESTRING EMPTY";
			return;
		}
		StringBuilder sb = new StringBuilder("LINESTRING(");
		for(int i = 0; i < coords.size(); i++){
			if(i > 0)
				sb.append(", ");
			sb.append(pair(coords.get(i)));
		}
		wkt = sb.append(')').toString();
	}

	public void setWktPoint(ArrayList<Double> coord){
		wkt = "POINT(" + pair(coord) + ")";
	}

	// plain decimals: Double.toString would give "1.0E-4" near 0
	private static String pair(ArrayList<Double> coord){
		return BigDecimal.valueOf(coord.get(0)).toPlainString() + " " + BigDecimal.valueOf(coord.get(1)).toPlainString();
	}
}
