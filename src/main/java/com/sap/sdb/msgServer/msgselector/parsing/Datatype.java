package com.sap.sdb.msgServer.msgselector.parsing;

/**
 * Model of a type with a name and named, typed attributes.
 * Can be used as the datatype of objects or sets.
 */
public class Datatype implements LanguageDefinition{
	
    /**
     * Name of the datatype.
     */
    private String m_name = "";
    
    /**
     * Names of atributes associated with the datatype.
     */
    private String[] m_attributeNames = null;
    
    /**
     * Types of atributes associated with the datatype.
     * One type per attribute name.
     */
    private int[]    m_attributeTypes = null;

    /**
     * Datatype constructor. Sets the name and attributes.
     */
    public Datatype(String name, String[] attributeNames, 
    		        int[] attributeTypes){
    	
        m_name = name;
        // Names and types are paired by index, so their lengths must match. Both arrays are kept
        // as given, so later changes by the caller show up here.
        if(attributeNames.length != attributeTypes.length){
            throw new IllegalArgumentException("Number of attributes does not match number of types");
        }
        m_attributeNames = attributeNames;
        m_attributeTypes = attributeTypes;
    }

    public String getName(){
        return m_name;
    }
    
    public int getAttributeCount(){
        return m_attributeNames.length;
    }
    
    private int getAttributeTypeAt(int index){
        return m_attributeTypes[index];
    }
    
    private String getAttributeNameAt(int index){
        return m_attributeNames[index];
    }
    
    public boolean hasAttribute(String name){
        return getAttributeIndex(name) != -1;
    }
    
    public boolean hasAttribute(String name, int type){
        int index;
        
        if((index = getAttributeIndex(name)) != -1){
            // Only the first attribute with this name is compared, so a later duplicate is never
            // consulted.
            return type == m_attributeTypes[index];
        }
        
        return false;
    }
    
    /**
     * Returns index of attribute <code>name</code>, or -1 if 
     * an attribute with the name did not exist.
     */
    protected int getAttributeIndex(String name){
        // With duplicate names, the first index wins.
        for(int i = 0; i < m_attributeNames.length; i++){
            if(m_attributeNames[i].equals(name)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the type for attribute <code>name</code>.
     * Returns -1 if an attribute with given name did not exist.
     */
    public int getAttributeType(String name){
        int index = this.getAttributeIndex(name);
        // -1 also stands for an unknown name.
        return index != -1 ? m_attributeTypes[index] : -1;
    }
    	
    public boolean equals(Object o){
        if(o instanceof Datatype){
            Datatype t = (Datatype)o;
            // The name and attribute order are ignored. Example: (a:1, b:2) equals (b:2, a:1).
            if(t.getAttributeCount() == this.getAttributeCount()){
                for(int i = 0, len = this.getAttributeCount(); i < len; i++){
                    if(!t.hasAttribute(this.getAttributeNameAt(i), this.getAttributeTypeAt(i))){
                        return false;
                    }
                }
                return true;
            }
        }else if(o instanceof Set){
            // A Datatype equals a Set whose datatype is equal to it.
            return this.equals(((Set)o).getDatatype());
        }
        
        return false;
    }

    public int hashCode(){
        // Equal datatypes always have the same attribute count.
        return getAttributeCount();
    }
    
}
