/*
 * Tree node that groups a participant's client units under a caption looked up from Resources.
 * Equality and hash use only the parent participant's toString, so nodes of two participants with
 * the same caption count as equal.
 */
package com.sap.sdb.syncMan.design;

import com.sap.sdb.syncMan.tool.Resources;

public class UnitsNode {
    Participant mParent;

    public UnitsNode(Participant parent) {
        mParent = parent;
    }

    /**
     * name of tree node to be displayed
     */
    public String toString() {
        return Resources.getString("UnitsNode.Client_Units");
    }

    public boolean hasChildren() {
        return true;
    }

    public Participant participantNode() {
        return mParent;
    }

    public int hashCode() {
        return mParent.toString().hashCode();
    }

    public boolean equals(Object obj) {
        if (obj instanceof UnitsNode)
            return mParent.toString().equals(((UnitsNode)obj).mParent.toString());
        else
            return false;
    }
}
