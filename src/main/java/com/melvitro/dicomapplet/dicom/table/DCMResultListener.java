/*
 * Base class for receiving the results of a tree query. Subclasses get each result dataset through
 * dimseReceived, then a final queryFinished. It keeps the tree, the query path, and the path's
 * last node as the parent for results. The DcmQuery connection is attached afterwards through
 * setDcmConnection.
 */
package com.melvitro.dicomapplet.dicom.table;

import com.melvitro.dicomapplet.dicom.table.dcm.DcmQuery;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.dcm4che.data.Dataset;

public abstract class DCMResultListener {
   public QRTree  source;
   public TreePath path = null;
   public DefaultMutableTreeNode parent = null;
   public DcmQuery dcm = null;
   /**
    * Creates a new DCMResultListener object.
    */
   public DCMResultListener(QRTree  source, TreePath path) {
      this.path = path;
      this.source = source;

      // With a null path, parent stays null.
      if (path != null) parent = (DefaultMutableTreeNode) path.getLastPathComponent();
      
   }
   
   public abstract void dimseReceived(Dataset ds); // dcmListener
   public abstract void queryFinished(); //dcmListener

   public void setDcmConnection(DcmQuery dcm ) {
      this.dcm = dcm;
   }
}
