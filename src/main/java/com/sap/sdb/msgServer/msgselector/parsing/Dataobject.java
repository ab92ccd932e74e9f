package com.sap.sdb.msgServer.msgselector.parsing;

/**
 * Set element. An object holding values.
 * Implements the Datatype and allows access to its values 
 * using the getAttributeAs... methods for each possible datatype.
 */
public interface Dataobject{
	
    /**
     * Gets the Datatype of the element.
     */
    public Datatype getDatatype();

    /**
     * Returns the value of the Datatype element <code>attrName</code> 
     * as <code>String</code>.
     */
    public String getAttributeAsString(String attrName);

    /**
     * Returns the value of the Datatype element <code>attrName</code> 
     * as <code>Set</code>.
     */
    public Set getAttributeAsSet(String attrName);

    /**
     * Returns the value of the Datatype element <code>attrName</code> 
     * as <code>double</code>.
     */
    public double getAttributeAsDouble(String attrName);

    /**
     * Returns the value of the Datatype element <code>attrName</code> 
     * as <code>boolean</code>.
     */
    public boolean getAttributeAsBoolean(String attrName);

    /**
     * Returns the value of the Datatype element <code>attrName</code> 
     * as <code>Object</code>.
     */
    public Object getAttributeAsObject(String attrName);

    /**
     * Returns the value of the Datatype element <code>id</code> 
     * for this object.
     */
    public String getID();
}
