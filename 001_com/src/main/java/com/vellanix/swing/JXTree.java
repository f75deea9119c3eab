/*
 * Shows a tree of DefaultMutableTreeNode objects whose user objects are Vector rows, and a row may
 * hold its child rows as a nested Vector in a chosen column. organizeTree builds that nesting from
 * a flat, level-tagged list, addVectorTree inserts into it, and buildTree turns it into nodes. The
 * static helpers walk a subtree depth-first and match rows by comparing chosen columns with
 * equals. Helpers that write columns change the Vectors without model events, while removeTree
 * goes through the DefaultTreeModel.
 */
package com.vellanix.swing;

import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JXTree extends JTree{
   public JXTree(){
      // A null TreeNode gives a DefaultTreeModel with no root, the model type that setRoot and
      // getRoot cast to.
      super((TreeNode)null);
   }
   /**
    * Searches nd before its children and returns the first node whose row equals objKey at every
    * column in iIndexKey, or null. An empty iIndexKey returns nd itself.
    */
   public static DefaultMutableTreeNode findNode(DefaultMutableTreeNode nd, Object[] objKey, int[] iIndexKey){
      if(nd!=null){
         Vector vtNode = (Vector)nd.getUserObject();
         boolean bEquals = true;
         for(int iCol=0;iCol < iIndexKey.length && bEquals;iCol++){
            bEquals = bEquals && vtNode.elementAt(iIndexKey[iCol]).equals(objKey[iCol]);
         }
         if(bEquals) return nd;
         for(int iIndex=0;iIndex < nd.getChildCount();iIndex++){
            DefaultMutableTreeNode ndChild = (DefaultMutableTreeNode)nd.getChildAt(iIndex);
            DefaultMutableTreeNode ndFound = findNode(ndChild, objKey, iIndexKey);
            if(ndFound != null) return ndFound;
         }
      }
      return null;
   }
   /**
    * Appends one node per row, in order, keeping the whole row as the user object. A row whose
    * iIndexChild column is a Vector gets a subtree built from the rows in it.
    */
   public static void buildTree(DefaultMutableTreeNode ndParent, Vector vtTree, int iIndexChild){
      Vector vtMemberRow;
      DefaultMutableTreeNode nd = null;
      for(int i=0; i < vtTree.size(); i++ ){
         vtMemberRow = (Vector)(vtTree.elementAt(i));
         nd = new DefaultMutableTreeNode(vtMemberRow);
         ndParent.insert(nd, ndParent.getChildCount());
         if(vtMemberRow.size()>iIndexChild && vtMemberRow.elementAt(iIndexChild) instanceof Vector){
            buildTree(nd, (Vector)vtMemberRow.elementAt(iIndexChild), iIndexChild);
         }
      }
   }
   /**
    * collapse all nodes
    */
   public void collapseAll() {
      // Runs from the last row upward, because collapsing a row only removes rows below it, so the
      // indices still to visit stay valid.
      int iCount = getRowCount();
      for(int i = iCount; i > 0; i--) {
          TreePath treePath = getPathForRow(i - 1);
          collapsePath(treePath);
      }
   }
   /**
    * expand all nodes
    */
   public void expandAll() {
      // getRowCount is read on each pass, so rows revealed by expanding are also visited and
      // expanded, down to the deepest level.
      for(int i = 0; i < getRowCount(); i++) {
          TreePath treePath = getPathForRow(i);
          expandPath(treePath);
      }
   }
   /**
    * set value all nodes
    */
   public void setAllValue(Object obj, int iIndexValue) {
      // The root's own row stays unchanged, because setAllNodeValue writes only to the descendants
      // of the node it is given.
      DefaultMutableTreeNode nd = (DefaultMutableTreeNode)this.getModel().getRoot();
      setAllNodeValue(nd, obj, iIndexValue);
   }
   public static void setAllNodeValue(DefaultMutableTreeNode nd, Object obj, int iIndexValue){
      // Each child row must already be longer than iIndexValue, because setElementAt does not grow
      // a Vector.
      for(int iIndex=0; iIndex < nd.getChildCount(); iIndex++){
         DefaultMutableTreeNode ndChild = (DefaultMutableTreeNode) nd.getChildAt(iIndex);
         if(ndChild!=null){
            Vector vtRow = (Vector) ndChild.getUserObject();
            if(vtRow != null)vtRow.setElementAt(obj, iIndexValue);
            setAllNodeValue(ndChild, obj, iIndexValue);
         }
      }
   }
   /**
    * set value node
    */
   public static void setNodeValue(DefaultMutableTreeNode nd, Object[] objKey, int[] iKeyIndex, Object[] objValue, int[] iValueIndex){
      // Unlike findNode, this does not stop at a match. Every node in the subtree whose key
      // columns all equal objKey gets objValue written, and a null row counts as no match.
      if(nd!=null){
         boolean bEquals = true;
         Vector vt = (Vector)nd.getUserObject();
         for(int iIndex=0;iIndex < iKeyIndex.length && bEquals;iIndex++){
            bEquals = bEquals && (vt!=null) && objKey[iIndex].equals(vt.elementAt(iKeyIndex[iIndex]));
         }
         for(int iIndex=0;iIndex < iValueIndex.length && bEquals;iIndex++){
            vt.setElementAt(objValue[iIndex], iValueIndex[iIndex]);
         }
         for(int iIndex=0; iIndex < nd.getChildCount(); iIndex++){
            DefaultMutableTreeNode ndChild = (DefaultMutableTreeNode) nd.getChildAt(iIndex);
            setNodeValue(ndChild, objKey, iKeyIndex, objValue, iValueIndex);
         }
      }
   }
   /**
    * remove a node
    */
   public static void removeTree(JTree tree, DefaultMutableTreeNode ndRoot, boolean bRecursive){
      DefaultMutableTreeNode ndParent, ndChild;
      TreePath path = tree.getSelectionPath();
      // Without recursion only ndRoot goes away: its children move to the end of its parent's
      // list, and a parentless node is left as it is.
      if(!bRecursive){
         ndParent = (DefaultMutableTreeNode) ndRoot.getParent();
         if(ndParent != null){
            // With no selection there is none to move up
            if(path != null) path = path.getParentPath();
            // Each insert takes the child out of ndRoot, so the first child is taken every time;
            // inserting through the model shows the moved children in the tree.
            while(ndRoot.getChildCount() > 0){
              ndChild = (DefaultMutableTreeNode)ndRoot.getChildAt(0);
              ((DefaultTreeModel)tree.getModel()).insertNodeInto(ndChild, ndParent, ndParent.getChildCount());
            }
            // The selection moves one level above what was selected, and it is set before ndRoot
            // leaves the model.
            tree.setSelectionPath(path);
            ((DefaultTreeModel)tree.getModel()).removeNodeFromParent(ndRoot);
         }
      }else{
         // In recursive mode nothing is removed while the tree has no selection.
         if(path != null){
           path = path.getParentPath();
           for(int i=0;i<ndRoot.getChildCount();i++){
             ndChild = (DefaultMutableTreeNode)ndRoot.getChildAt(i);
             removeTree(tree, ndChild, bRecursive);
           }
           tree.setSelectionPath(path);
           ((DefaultTreeModel)tree.getModel()).removeNodeFromParent(ndRoot);
         }
      }
   }
   /**
    * add a node to a vector with structure of tree
    */
   public static boolean addVectorTree(Vector vtTree, String strParentID, int iParentIndex, Vector vtNode, int iChildrentIndex) {
		Vector vtRow;
		Vector vt;
      for(int i=0; i < vtTree.size(); i++) {
			vtRow = (Vector)vtTree.elementAt(i);
			if (strParentID.equals(vtRow.elementAt(iParentIndex))) {
				vt = new Vector();
            if (vtRow.size()> iChildrentIndex){
               vt = (Vector) vtRow.elementAt(iChildrentIndex);
               vt.addElement(vtNode);
            }else{
               vt = new Vector();
               vt.addElement(vtNode);
               vtRow.addElement(vt);
            }
            return true;
         }
         if (vtRow.size() > iChildrentIndex) {
             if(addVectorTree((Vector) vtRow.elementAt(iChildrentIndex), strParentID, iParentIndex, vtNode, iChildrentIndex)) return true;
         }
		}
      return false;
   }
   /**
    * check to ensure if vtNode is not in parent's nodes(level < childrent's level)
    */
   public static boolean isNotNodeInParent(DefaultMutableTreeNode nd, Vector vtNode, int iIndexKey, int iIndexChildrent){
      Vector vtData = (Vector)nd.getUserObject();
      if(vtData.size() > iIndexChildrent && vtData.elementAt(iIndexChildrent) instanceof Vector){
        if (!nd.isRoot()) {
            Vector vtAllUser = (Vector) vtData.elementAt(iIndexChildrent);
            for (int iIndex = 0; iIndex < vtAllUser.size(); iIndex++) {
                Vector vtAllUserRow = (Vector) vtAllUser.elementAt(iIndex);
                if (vtAllUserRow.elementAt(iIndexKey).equals(vtNode.elementAt(iIndexKey))) {
                    return false;
                }
            }
        }
        for(int iIndex=0;iIndex < nd.getChildCount();iIndex++){
           DefaultMutableTreeNode ndChild = (DefaultMutableTreeNode)nd.getChildAt(iIndex);
           if(!isNotNodeInParent(ndChild, vtNode, iIndexKey, iIndexChildrent)) return false;
        }
      }
      return true;
   }
   /**
    * remove vtNode to all parents is in this tree(level < childrent's level)
    */
   public static void removeNodeFromAllParent(DefaultMutableTreeNode nd, Vector vtNode, boolean bRoot, int iIndexKey, int iIndexChildrent) {
      // The top node is also cleared when it has a parent; bRoot only decides whether a parentless
      // root is cleared.
      if(!nd.isRoot() || bRoot) removeNodeFromParent(nd, vtNode, iIndexKey, iIndexChildrent);
      for(int iIndex=0;iIndex < nd.getChildCount();iIndex++){
        DefaultMutableTreeNode ndChild = (DefaultMutableTreeNode)nd.getChildAt(iIndex);
        removeNodeFromAllParent(ndChild, vtNode, bRoot, iIndexKey, iIndexChildrent);
      }
   }
   /**
    * remove a vtNode to a parent( level < childrent's level)
    */
   public static DefaultMutableTreeNode removeNodeFromParent(DefaultMutableTreeNode nd, Vector vtNode, int iIndexKey, int iIndexChildrent){
      Vector vtData = (Vector)nd.getUserObject();
      // A leaf row may have no children column
      if(vtData.size() <= iIndexChildrent) return nd;
      Vector vtChildrent = (Vector)vtData.elementAt(iIndexChildrent);
      for(int iIndex = 0; iIndex < vtChildrent.size(); iIndex++){
         Vector vtChildrentRow = (Vector) vtChildrent.elementAt(iIndex);
         if (vtChildrentRow.elementAt(iIndexKey).equals(vtNode.elementAt(iIndexKey))) {
             vtChildrent.removeElementAt(iIndex);
             return nd;
         }
      }
      return nd;
   }
   /**
    * Consumes vtData from the front as a preorder list whose level column is a numeric string, and
    * returns the rows at iLevel. A group row gets the following deeper rows appended as its last
    * column. For example, levels 0 (group), 1, 1, 0 give two rows, the first holding the two
    * level-1 rows.
    */
   public static Vector organizeTree(Vector vtData, int iLevel, int iLevelIndex, String strTypeGroup, int iTypeIndex) throws Exception {
		int iNewLevel;
		String strType;
		Vector vtDataRow, vtReturn = new Vector();
      while (vtData.size() > 0) {
		  vtDataRow = (Vector)(vtData.elementAt(0));
		  iNewLevel = Integer.parseInt((String)vtDataRow.elementAt(iLevelIndex));
		  if (iNewLevel == iLevel) {
			  vtDataRow.removeElementAt(iLevelIndex);
			  vtReturn.addElement(vtData.remove(0));
			  // The level column was removed just above, so iTypeIndex counts positions after that
			  // removal.
			  strType = (String)vtDataRow.elementAt(iTypeIndex);
			  if (strType.equals(strTypeGroup)) vtDataRow.add(organizeTree(vtData, iLevel+1, iLevelIndex, strTypeGroup, iTypeIndex));
         } else if (iNewLevel > iLevel) {
			  vtData.remove(0);
			  continue;
		  } else {
			  break;
		  }
	  }
	  return vtReturn;
   }
   public void setRoot(DefaultMutableTreeNode nd){
      ((DefaultTreeModel)this.getModel()).setRoot(nd);
   }
   public DefaultMutableTreeNode getRoot(){
      return (DefaultMutableTreeNode)((DefaultTreeModel)this.getModel()).getRoot();
   }
   /**
    * Returns the lead selection path if it is selected, otherwise the default selection path.
    */
   public TreePath getSelectionPath() {
      TreePath path = this.getSelectionModel().getLeadSelectionPath();
      if(this.isPathSelected(path)) return path;
      return super.getSelectionPath();
   }
}
