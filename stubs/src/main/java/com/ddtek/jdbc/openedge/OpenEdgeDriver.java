/*
 * Turns the imitated driver's URLs into H2 TCP URLs and wraps the connection in a dynamic proxy,
 * so that every statement it returns is proxied too and each SQLException comes back with the
 * vendor codes. IFEXISTS=TRUE makes a missing database fail rather than be created.
 */
package com.ddtek.jdbc.openedge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the OpenEdge JDBC driver, which can't be had here. It takes
 * jdbc:datadirect:openedge://host:port;databaseName=X and hands on to the H2 server on that port
 * (database X; its PUB tables come from stubs/data/openedge/schema.sql, README). H2's errors come
 * back under the vendor codes the validator checks: wrong user or password and a denied table
 * -20228, an unknown database -20109.
 */
public class OpenEdgeDriver implements Driver
{
	static final String PREFIX = "jdbc:datadirect:openedge://";

	static
	{
		try
		{
			DriverManager.registerDriver(new OpenEdgeDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		String rest = url.substring(PREFIX.length());
		String hostPort = rest.split(";")[0];
		String db = "";
		for (String part : rest.split(";"))
			if (part.regionMatches(true, 0, "databaseName=", 0, 13))
				db = part.substring(13);
		try
		{
			Connection con = new org.h2.Driver().connect("jdbc:h2:tcp://" + hostPort + "/" + db + ";IFEXISTS=TRUE", info);
			return (Connection) wrap(con, Connection.class);
		}
		catch (SQLException e)
		{
			throw vendor(e);
		}
	}

	/** Statements and connections whose SQLExceptions carry the vendor codes. */
	static Object wrap(final Object target, Class type)
	{
		InvocationHandler h = (proxy, m, args) -> {
			try
			{
				Object r = m.invoke(target, args);
				return (r instanceof Statement && !(r instanceof Proxy)) ? wrap(r, m.getReturnType()) : r;
			}
			catch (InvocationTargetException e)
			{
				throw (e.getCause() instanceof SQLException) ? vendor((SQLException) e.getCause()) : e.getCause();
			}
		};
		return Proxy.newProxyInstance(OpenEdgeDriver.class.getClassLoader(), new Class[] { type }, h);
	}

	static SQLException vendor(SQLException e)
	{
		int code = e.getErrorCode();
		if (code == 28000 || code == 90096) // wrong user or password; not enough rights
			code = -20228;
		else if (code == 90013 || code == 90146) // database not found
			code = -20109;
		return new SQLException("[OpenEdge] " + e.getMessage(), e.getSQLState(), code, e);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
