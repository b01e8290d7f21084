/*
 * Contract for reading a JDBC ResultSet's column names and column values as string arrays.
 */
package com.alnerio.digitiltreader.core;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHelper {
	public String[] getColumnNames(ResultSet rset) throws SQLException;
	public String[] getColumnValues(ResultSet rset) throws SQLException, IOException;
}
