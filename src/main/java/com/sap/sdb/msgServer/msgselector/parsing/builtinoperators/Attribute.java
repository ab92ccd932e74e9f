/*
 * Resolves a named attribute to a value at evaluation time. With a supplier present, the value
 * comes from the global context's iterator after advancing it. Otherwise the node walks up its
 * parents to the nearest context-providing node whose set datatype has the attribute, and reads
 * that iterator's current data object. The same search supplies the evaluation type, which comes
 * from the datatype of whichever set supplies the value.
 */
package com.sap.sdb.msgServer.msgselector.parsing.builtinoperators;

import com.sap.sdb.msgServer.msgselector.parsing.AbstractOperator;
import com.sap.sdb.msgServer.msgselector.parsing.AbstractTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.ContextProvidingTreeNode;
import com.sap.sdb.msgServer.msgselector.parsing.Iterator;
import com.sap.sdb.msgServer.msgselector.parsing.LanguageDefinition;
import com.sap.sdb.msgServer.msgselector.parsing.OperatorInfo;
import com.sap.sdb.msgServer.msgselector.parsing.Set;
import com.sap.sdb.msgServer.msgselector.parsing.Token;

public class Attribute extends AbstractOperator {
	/**
	 * The name serves both as the operator name given to OperatorInfo and as the key for type
	 * lookup and value lookup.
	 */
	private String m_name = null;
	
	public Attribute(String name){
		m_name = name;
		m_operatorInfo = new OperatorInfo(name, 0, 0, -1, true);
	}
	
	private OperatorInfo m_operatorInfo = null;
	public OperatorInfo getOperatorInfo(){
		return m_operatorInfo;
	}
	
	public AbstractTreeNode getTreeNodeInstance(Token t){
		return new AttributeOperatorTreeNode(t);
	}
	
	/**
	 * This field belongs to the outer Attribute, not to a tree node, so every node created by one
	 * Attribute reuses the first iterator found. It is filled lazily on first use.
	 */
	private Iterator m_supplier = null;
	
	public class AttributeOperatorTreeNode extends AbstractTreeNode implements LanguageDefinition {
		public AttributeOperatorTreeNode(Token t){
			super(t);
		}
		
		public int getEvaluationType(Set globCtx, boolean have_supplier){
			if(have_supplier){
				return globCtx.getDatatype().getAttributeType(m_name);
			}
			
			if(m_supplier == null){
				m_supplier = getSupplier();
			}
			
			return m_supplier.getSet().getDatatype().getAttributeType(m_name);
		}
		
		public boolean canEvaluateForArgumentTypes(int[] argTypes, boolean parsetime){
			return argTypes.length == 0;
		}
		
		protected Object evaluateThisNode(Set globCtx, boolean have_supplier, boolean parsetime) throws Exception {
			Iterator supplier = null;
			
			// next() runs before the read, so each evaluation with a supplier moves the global
			// iterator forward by one element.
			if(have_supplier){
				supplier = globCtx.getIterator();
				supplier.next();
			}
			else{
				if(m_supplier == null){
					m_supplier = getSupplier();
				}
				supplier = m_supplier;
			}
			
			return supplier.getDataobject().getAttributeAsObject(m_name);
		}
		
		/**
		 * The search starts at the parent and climbs, so the nearest matching context shadows
		 * outer ones. If no ancestor provides the attribute, evaluation fails with a
		 * RuntimeException naming it.
		 */
		private Iterator getSupplier(){
			AbstractTreeNode walk = getParent();
			while(walk != null){
				if(walk.isContext()){
					Iterator it = ((ContextProvidingTreeNode) walk).getContextIterator();
					if(it.getSet().getDatatype().hasAttribute(m_name)){
						return it;
					}
				}
				
				walk = walk.getParent();
			}
			
			throw new RuntimeException("Unknown attribute '" + m_name + "'");
		}
		
		public String toString(){
			return "[" + m_name + "]";
		}
	}
}
