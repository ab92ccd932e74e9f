package com.sap.sdb.syncMan.gui.jface_objects;

/**
 * This class used by column data represented as a Platform-specific byte array 
 * in a wide format that has to be converted from a client 
 * platform into a platform with known characteristics
 *
 */
public class Columns_Type {
	 /**
	  * This is the only value carried through a column transfer. It is written as 8 bytes.
	  */
	 public long columnID;
}
