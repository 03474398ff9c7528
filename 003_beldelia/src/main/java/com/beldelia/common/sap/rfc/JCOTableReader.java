package com.beldelia.common.sap.rfc;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.utils.Utils;

/**
 * Reads a JCoTable row by row. Every getter returns "" or 0 on any exception, so a missing column
 * reads the same as a real zero or blank.
 */
public class JCOTableReader {
	private JCoTable table;
	private int     index = 0;
	
	public JCOTableReader(JCoTable table){
		this.table = table;
	}
	
	/**
	 * get string by column
	 * @param column
	 * @return string value or blank if value cannot be returned
	 */
	public String getString(String column){
		try{
			return table.getString(column);
		}
		catch(Exception e){
			return "";
		}
	}
	
	/**
	 * get byte by column
	 * @param column
	 * @return byte representation of value by column or 0 if value cannot be returned
	 */
	public byte getByte(String column){
		byte val = 0;
		try{
			val = table.getByte(column);
		}
		catch(Exception e){
			return 0;
		}
		return val;
	}
	
	/**
	 * get long value for given column
	 * @param column column name
	 * @return long representation of value by column or 0 if value cannot be returned
	 */
	public long getLong(String column){
		try{
			return table.getLong(column);
		}
		catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * get integer value by column
	 * @param column column name
	 * @return integer representation of value by column or 0 if value cannot be returned
	 */
	public int getInt(String column){
		try{
			return table.getInt(column);
		}
		catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * gets integer by column from String value
	 * @param column
	 * @return integer value of string or 0 if value cannot be returned
	 */
	public int getStringAsInt(String column){
		try{
			return Utils.toInt(table.getString(column));
		}
		catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * moves reader to next record
	 * @return true if JCoTable row index is inside table rows count 
	 */
	public boolean next(){
		// Call next() before the first read; the first call selects row 0. index only moves
		// forward, so each reader makes a single pass.
		if(index>=table.getNumRows())return false;
		table.setRow(index);
		index++;
		return true;
	}
}
