/*
 * Manual check of DBUtility.getDBConnection: it connects to the host named by TestDBHost in the
 * properties, runs one fixed query and prints each COBRAND_ID returned, with try-with-resources
 * closing the connection.
 */
package com.syvitra.dbconnection;

import Utilities.Utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import service.DBUtility;

public class TestDBFile {
	public static void main(String[] args) {
		try (Connection con=DBUtility.getDBConnection(Utility.getDBParameters().get("TestDBHost"), 1521, "ibtsbld", "OLTP", "L1RESTART")) {
			System.out.println("con::::::::::::::"+con);
			PreparedStatement   prSt = con.prepareStatement("Select COBRAND_ID from server_stats where mem_site_acc_id=12349913");
            ResultSet rs = prSt.executeQuery();
			while (rs.next()) {
				System.out.println(rs.getString("COBRAND_ID"));
			}
			rs.close();
			prSt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}	
}
