/*
 * Reads the credential table DB_PASSWORD on a separate credential database reached through
 * DBUtility.connectToDb. getDBPassword returns the stored username and password for one database,
 * and callers then pass them through Encryption.decrypt. getAllDBPassword and main only print the
 * keys of every row.
 */
package service;

import Utilities.Utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBDetails {
	public static String[] getDBPassword(String dbtype, String sid,Integer port, String hostname, String environment)
	{
		
		String query="SELECT USERNAME,PASSWORD from DB_PASSWORD where SID=? and PORT=? and HOSTNAME=? and ENVIRONMENT=? and DB_TYPE=?";
		PreparedStatement   prSt;
		Connection con = null;
		// Index 0 holds the username and index 1 the password. Both stay null when no row matches
		// or the query fails, because errors are printed rather than thrown.
		String[] dbDetails = new String[2];
		try {
			con=DBUtility.connectToDb(Utility.getDBParameters().get("PasswordDBHost"), 1521, "iiscr70", "dep_owner", "DB_PASSWORD_PLACEHOLDER");
			System.out.println("connection inside getDBPassword:::::::::::::::::::"+con);
			 prSt = con.prepareStatement(query);
			 prSt.setString(1, sid);
			 prSt.setInt(2, port);
			 prSt.setString(3, hostname);
			 prSt.setString(4, environment);
			 prSt.setString(5, dbtype);
			 ResultSet rs = prSt.executeQuery();
			
			  // If several rows match all five keys, the last one read wins.
			  while (rs.next()) {
				  System.out.println(rs.getString("USERNAME")+" -- ****");
				  dbDetails[0] = rs.getString("USERNAME");
				  dbDetails[1] = rs.getString("PASSWORD");
			  }
			  rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try{
				// This runs on success and failure alike, so the credential connection is closed
				// before the lookup returns whenever one was opened.
				if (con != null) con.close();
			}
			catch(SQLException e){
				System.out.println("Exception while closing connection"+e.getMessage());
			}
		}
		return dbDetails;
	}
	
	public static void getAllDBPassword()
	{
		
		String query="SELECT ENVIRONMENT,DB_TYPE,SID,PORT from DB_PASSWORD";
		try (Connection con=DBUtility.connectToDb(Utility.getDBParameters().get("PasswordDBHost"), 1521, "iiscr70", "dep_owner", "DB_PASSWORD_PLACEHOLDER");
			 PreparedStatement prSt = con.prepareStatement(query)) {
			 ResultSet rs = prSt.executeQuery();
			
			  while (rs.next()) {
				  System.out.println(rs.getString("ENVIRONMENT")+" -- "+rs.getString("DB_TYPE"));
				  System.out.println(rs.getString("SID")+" -- "+rs.getString("PORT"));
				  
				  
			  }
			  rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
	  
		
		
		
		getAllDBPassword();
	}

}
