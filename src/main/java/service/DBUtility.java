/*
 * Opens plain JDBC connections from the shared driver and URL settings. getDBConnection looks up a
 * target's stored credentials through DBDetails, which itself calls connectToDb for the credential
 * database, and then decrypts them before connecting. connectToDb connects with whatever
 * credentials it is given.
 */
package service;

import Utilities.Utility;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import security.Encryption;

public class DBUtility {
	public static Connection getDBConnection(String dbHostname, Integer port, String sid, String dbtype, String environment){
		System.out.println("Inside getDBParameters");
		Connection conn =null;
		try {
			Map<String, String> params = Utility.getDBParameters();
			Class.forName(params.get("JDBCDriver"));
			String url=params.get("JDBCUrl")+dbHostname+":"+port+"/"+sid;
			System.out.println("URL is:"+url);
			 String[] dbData = DBDetails.getDBPassword(dbtype, sid, port, dbHostname, environment);
			 System.out.println("env details::"+dbtype +"::"+sid+"::"+ port +"::"+ dbHostname+"::"+ environment);
			 System.out.println("Size is::"+dbData.length);
			 System.out.println("data is:"+dbData[0]+"::****");
	           
	        // Every failure, including a decryption error, is printed and the method returns null,
	        // so callers get either a live connection or null.
	        conn = DriverManager.getConnection(url, 
	                    Encryption.decrypt(dbData[0]), Encryption.decrypt(dbData[1])) ;
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}catch (SQLException sq) {
			sq.printStackTrace();
		}
		catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		catch (Exception  e) {
			e.printStackTrace();
		}
		
		return conn;
		
	}
	
	public static Connection connectToDb(String dbHostname, Integer port, String sid, String username,String password){
		Connection conn =null;
		try {
			Map<String, String> params = Utility.getDBParameters();
			Class.forName(params.get("JDBCDriver"));
			// This uses the same URL shape as getDBConnection, so both depend on the same JDBCUrl
			// prefix from the properties.
			String url=params.get("JDBCUrl")+dbHostname+":"+port+"/"+sid;
			System.out.println("URL is:"+url);
			// Driver-loading and SQL errors are printed and null is returned, the same contract as
			// getDBConnection.
			conn = DriverManager.getConnection(url, username, password);			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}catch (SQLException sq) {
			sq.printStackTrace();
		}
		return conn;
		
	}
	

}
