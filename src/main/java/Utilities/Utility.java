/*
 * Reads the JDBC settings from a properties resource into a string map, and the connection helpers
 * call it afresh each time.
 */
package Utilities;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Utility {
	public static Map<String, String> getDBParameters(){
		System.out.println("Inside getDBParameters");
		Map<String, String> parameters=null;
		// A relative name resolves against the Utilities package. A missing resource gives a null
		// stream, which makes load throw, so the method prints the message and returns null.
		try (InputStream in = Utility.class.getResourceAsStream("jdbcDetails.properties")) {
			Properties prop = new Properties();			
			prop.load(in);
			parameters = new HashMap<String,String>((Map) prop);
						
			System.out.println("Map data is::"+parameters);
			return parameters;
		} catch (Exception e) {
			System.out.println("Exception in "+e.getMessage());
		}
		return null;
		
		
	}
	
}
