/*
 * Builds a DBCP connection pool for one target database and exposes it as a DataSource. setUpPool
 * reads the driver class and URL prefix from Utility and fetches the stored credentials through
 * DBDetails. It decrypts them and wires a GenericObjectPool to a PoolableConnectionFactory. The
 * pool and data source live in static fields, so every instance shares the most recent setup, and
 * the accessors and printDbStatus read nothing useful until setUpPool has run.
 */
package com.syvitra.dbconnection;

import Utilities.Utility;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

import security.Encryption;

import service.DBDetails;

public class ConnectionPool {
	/**
     * The connection pool to this app.
     */
    private static GenericObjectPool  gPool = null;
    ConnectionFactory cf=null;
    PoolableConnectionFactory pcf=null;
    public static DataSource datasource =null;
    
    /**
     * connectionCount caps how many connections may be borrowed at once, and each call replaces
     * the shared pool and data source rather than adding a second one.
     */
    public DataSource setUpPool(String dbHostname, int port, String sid, String dbtype, String environment,int connectionCount) throws Exception {
    	
    	Map<String, String> params = Utility.getDBParameters();
 	   Class.forName(params.get("JDBCDriver"));
 	   // The URL is the configured prefix followed by host:port/sid, so host db1, port 1521 and
 	   // sid abc give the prefix plus db1:1521/abc.
 	   String url=params.get("JDBCUrl")+dbHostname+":"+port+"/"+sid;
 	System.out.println("URL is:"+url);
 	 String[] dbData = DBDetails.getDBPassword(dbtype, sid, port, dbHostname, environment);
 	 System.out.println("env details::"+dbtype +"::"+sid+"::"+ port +"::"+ dbHostname+"::"+ environment);
 	 System.out.println("Size is::"+dbData.length);
 	 System.out.println("data is:"+dbData[0]+"::****");
 	
    	gPool = new GenericObjectPool();
    	gPool.setMaxActive(connectionCount);
    	cf = new DriverManagerConnectionFactory(url,Encryption.decrypt(dbData[0]), Encryption.decrypt(dbData[1])
		) ;
        // registers itself as the object factory of gPool
        pcf = new PoolableConnectionFactory(cf, gPool, null, null, false, true);
        System.out.println("gPool::::"+gPool);
        // Per the factory arguments above, connections come out with auto-commit on and not
        // read-only, with no validation query and no statement pooling.
        datasource=new PoolingDataSource(gPool);
        System.out.println("datasource:::"+datasource);
        
    	return datasource;
    }
    /**
     * Returns the data source backed by the pool.
     *
     * @return The data source.
     */
    public DataSource getDataSource()
    {
        return datasource;
    }
    
    /**
     * Returns the connection pool.
     *
     * @return The pool.
     */
    public GenericObjectPool getConnectionPool()
    {
        return ConnectionPool.gPool;
    }
    
    /**
     * Print the database status to the console.
     */
    public void printDbStatus() {
        System.out.println("Max.: "
                + getConnectionPool().getMaxActive() + "; Active: "
                + getConnectionPool().getNumActive() + "; Idle: "
                + getConnectionPool().getNumIdle());
    }

}
