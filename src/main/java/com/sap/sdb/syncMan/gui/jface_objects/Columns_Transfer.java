package com.sap.sdb.syncMan.gui.jface_objects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * This class represents the Transfer types for Columns
 * This registers types by specifying the following:
 * typeNames type names which maps to a platform specific format for data of this type
 * TypeID as type IDs which maps to a platform specific format for data of this type
 * The above type info is typically platform specific and is extracted from Transfer.getTypeIds 
 * 
 */
public class Columns_Transfer extends ByteArrayTransfer {
	
	/**
	 * Creates instance of column transfer.
	 */
	private static Columns_Transfer _instance = new Columns_Transfer();
	
	/** Type name for data transferred from source to the target */
	private static final String MYTYPENAME = Columns_Transfer.class.getName();
	
	/** Type ID of data transferred from source to the target */
	private static final int MYTYPEID = registerType(MYTYPENAME);

	/**
	 *  Avoid explicit instantiation of Columns_Transfer objects
	 */
	private Columns_Transfer() {
	}

	/**
	 * Return the singleton instance of the Columns_Transfer class
	 * @return columns transfer is the column represented as a byte transfer
	 */
	public static Columns_Transfer getInstance() {
		// The instance is shared, so the same Columns_Transfer object is used for every
		// drag-and-drop transfer of columns.
		return _instance;
	}

	/**
	 * This method converts a java representation of data into a platform specific representation of byte array data
	 * @param object - Columns_Type[]; its type must be supported by this Transfer
	 * @param transferData - TransferData
	 */
	public void javaToNative(Object object, TransferData transferData) {
		// Anything other than a Columns_Type array is ignored, and no native data is set.
		if (object == null || !(object instanceof Columns_Type[]))
			return;

		if (isSupportedType(transferData)) {
			Columns_Type[] myTypes = (Columns_Type[]) object;
			try {
				// write data to a byte array and then ask super to convert to pMedium
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream writeOut = new DataOutputStream(out);
				// Each column is written as an 8-byte big-endian long, in array order. Only
				// columnID travels. For example, 3 columns give 24 bytes.
				for (int i = 0, length = myTypes.length; i < length; i++) {
					writeOut.writeLong(myTypes[i].columnID);
				}
				byte[] buffer = out.toByteArray();
				// DataOutputStream does not buffer, so the bytes are already in out when
				// toByteArray is called before close.
				writeOut.close();
				// An IOException is swallowed, and then no data is set.
				super.javaToNative(buffer, transferData);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Translates platform specific byte array data into a Java representation.
	 * @param transferData - TransferData
	 * @return Object  a java representation of the transferData
	 */
	public Object nativeToJava(TransferData transferData) {
		if (isSupportedType(transferData)) {
			// Returns null when there is no native data for this type.
			byte[] buffer = (byte[]) super.nativeToJava(transferData);
			if (buffer == null)
				return null;
		
			Columns_Type[] myData = new Columns_Type[0];
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(buffer);
				DataInputStream readIn = new DataInputStream(in);
				// A value is read only while at least 8 bytes remain. For example, 20 bytes give 2
				// columns and the last 4 bytes are dropped. An empty buffer yields an empty array,
				// not null.
				while (readIn.available() > 7) {
					Columns_Type datum = new Columns_Type();
					datum.columnID = readIn.readLong();
					// Fill the current tab array with elements of an existing one
					Columns_Type[] newMyData = new Columns_Type[myData.length + 1];
					// The array is rebuilt one element longer for each value, which keeps the read
					// order.
					System.arraycopy(myData, 0, newMyData, 0, myData.length);
					newMyData[myData.length] = datum;
					myData = newMyData;
				}
				readIn.close();
			} catch (IOException ex) {
				return null;
			}
			return myData;
		}
		// Unsupported transfer types give null.
		return null;
	}

	/**
	 * This returns names of all the data types that can be converted 
	 * using this Transfer agent.
	 * @return - String[]  names of the data types that can be converted using this Transfer agent
	 */
	protected String[] getTypeNames() {
			// The fully qualified class name is both the name returned here and the name
			// registered for MYTYPEID, so the two stay paired.
			return new String[] { MYTYPENAME };
		}

	
	/**
	 * This Method returns the list of all IDs can be converted using this Transfer agent.
	 * @return int[] array of IDs that can be converted using this Transfer agent
	 */
	protected int[] getTypeIds() {
			return new int[] { MYTYPEID };
		}


}
