/*
 * Writes rows into the DB_PASSWORD credential table, the same table DBDetails reads. Usernames and
 * passwords pass through Encryption.encrypt before being stored, to match the decrypt step in
 * DBUtility and ConnectionPool. Inserts take their key from pwdID, which reads the current maximum
 * id, and main adds one row from the command line. Each operation opens its own connection to the
 * credential database and prints any failure rather than throwing it.
 */
package service;

import Utilities.Utility;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import security.Encryption;

public class InsertDBDetails {
	
	/**
	 * Rewrites the stored credentials of every row matching all five keys, and the printed count
	 * is 0 when nothing matches.
	 */
	public static void updateDBUsernamePassword(String dbtype, String sid,Integer port, String hostname, String environment, String username, String password)
	{
		String updatequery="update DB_PASSWORD set USERNAME=?,PASSWORD=? where SID=? and PORT=? and HOSTNAME=? and ENVIRONMENT=? and DB_TYPE=?";
		
		try (Connection con=DBUtility.connectToDb(Utility.getDBParameters().get("PasswordDBHost"), 1521, "iiscr70", "dep_owner", "DB_PASSWORD_PLACEHOLDER");
			 PreparedStatement prSt = con.prepareStatement(updatequery)) {
			 prSt.setString(1, Encryption.encrypt(username));
			 prSt.setString(2, Encryption.encrypt(password));
			 prSt.setString(3, sid);
			 prSt.setInt(4, port);
			 prSt.setString(5, hostname);
			 prSt.setString(6, environment);
			 prSt.setString(7, dbtype);
			 int result = prSt.executeUpdate();
			 System.out.println("output is::"+result);
		} catch (SQLException e) {
			e.printStackTrace();
		}catch (UnsupportedEncodingException  e1) {
			e1.printStackTrace();
		}catch (GeneralSecurityException e1) {
			e1.printStackTrace();
		}
		
}
/*----------------inserting query--------------*/
	public static void insertDBQuery(String environment, String dbtype,String hostname,Integer port,String username,
			String password,String sid,Integer scan_enabled){
		System.out.println("pwdID():::"+pwdID());
		// pwdID opens its own connection on each call, so this line and the print above each run
		// the max query.
		int dbPasswordId = pwdID();
		String insertDB = "INSERT INTO DB_PASSWORD(DB_PASSWORD_ID,ENVIRONMENT,DB_TYPE,HOSTNAME,PORT,USERNAME,PASSWORD,SID,SCAN_ENABLED) VALUES(?,?,?,?,?,?,?,?,?)";
        try (Connection connection=DBUtility.connectToDb(Utility.getDBParameters().get("PasswordDBHost"), 1521, "iiscr70", "dep_owner", "DB_PASSWORD_PLACEHOLDER");
                PreparedStatement preparedStatement = connection.prepareStatement(insertDB)) {
                // The new key is one above the current maximum: a table whose largest id is 41
                // gets 42, and an empty table gets 1.
                preparedStatement.setInt(1, dbPasswordId+1);
                preparedStatement.setString(2, environment);
                preparedStatement.setString(3, dbtype);                
                preparedStatement.setString(4, hostname);
                preparedStatement.setInt(5, port);
                preparedStatement.setString(6, Encryption.encrypt(username));
                preparedStatement.setString(7, Encryption.encrypt(password));
                preparedStatement.setString(8, sid);
                preparedStatement.setInt(9, scan_enabled);
                preparedStatement.executeUpdate();
        }      
        catch (Exception e) {
                e.printStackTrace();
        }
		
	}
	public static int pwdID()
	{
		String sql ="select max(DB_Password_ID) as maxValue from DB_PASSWORD";
	    int maxId = 0;
	    try(Connection connection=DBUtility.connectToDb(Utility.getDBParameters().get("PasswordDBHost"), 1521, "iiscr70", "dep_owner", "DB_PASSWORD_PLACEHOLDER");
	    	PreparedStatement preparedStatement = connection.prepareStatement(sql);
	    	ResultSet rs =  preparedStatement.executeQuery()){
	    	System.out.println("result:: "+rs);
	    	// max() yields a single row, and when the table is empty its value is SQL NULL, which
	    	// getInt reads as 0.
	    	while(rs.next()){
	    		maxId = rs.getInt("maxValue");
			}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
		return maxId;
	}

	public static void main(String[] args) {
		// Arguments follow insertDBQuery's parameter order, and a non-numeric port or scan_enabled
		// makes Integer.valueOf throw NumberFormatException before any database work.
		if (args.length != 8) {
			System.out.println("Usage: InsertDBDetails environment dbtype hostname port username password sid scan_enabled");
			return;
		}
		insertDBQuery(args[0], args[1], args[2], Integer.valueOf(args[3]), args[4], args[5], args[6], Integer.valueOf(args[7]));
	}
}
