/*
 * Builds a query-result tree where each addDs call adds one node, labelled from its dataset, under
 * a given node or under the root. The node's level is chosen by which UIDs are present: an SOP
 * instance UID gives an instance label and a leaf, a series UID gives a series label, and
 * otherwise patient and/or study details are used. Each node's UserObject keeps its dataset so
 * selection code can get it back. removeNodes resets the tree to a single empty root, titled
 * differently from the constructor's root.
 */
package com.melvitro.dicomapplet.dicom.table;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

public class QRTree extends JTree
{

	public QRTree()
	{
		super();
		setModel( new DefaultTreeModel( 
					 new DefaultMutableTreeNode("Query Result")) );							
	}
	

	/**
	 * The instance check wins over series: a dataset with study and series UIDs but no SOP UID
	 * gets a series label. A root-level study with PatientID gets "name id birth sex desc date
	 * mod".
	 */
	private String _createLabel( Dataset ds, boolean isRootParent )
	{
		String patID = ds.getString( Tags.PatientID );
		String stID = ds.getString(Tags.StudyInstanceUID);
		String serID = ds.getString(Tags.SeriesInstanceUID);
		String instID = ds.getString(Tags.SOPInstanceUID);
		StringBuffer sb = new StringBuffer();
		
		if( instID != null )		
			_createInstanceLabel( ds,sb );
		else if( serID != null )
			_createSeriesLabel( ds,sb );
		else
		{
			// Patient details are added only for nodes placed directly under the root.
			if( isRootParent && patID != null )
				_createPatientLabel( ds, sb );

			if(stID != null )
			{
				if( sb.length() > 0 )
					sb.append(" ");
				_createStudyLabel( ds, sb );
			}
		}

		// Empty when none of the checked identifiers are present, or when only PatientID is
		// present on a non-root node.
		return sb.toString();
	}


	private void _createPatientLabel( Dataset ds, StringBuffer sb )
	{
		// _getValue turns missing values into "", so gaps show up as extra spaces instead of
		// "null".
		String id = _getValue(ds,Tags.PatientID);
		String name = _getValue(ds,Tags.PatientName);
		String birth = _getValue(ds,Tags.PatientBirthDate);
		String sex = _getValue(ds,Tags.PatientSex);
		
		sb.append( name+" "+
				   id+" "+
				   birth+" "+
				   sex );
	}
	
	
	private void _createStudyLabel( Dataset ds, StringBuffer sb )
	{
		String date = _getValue(ds,Tags.StudyDate);
		String desc = _getValue(ds,Tags.StudyDescription);
		String mod =  _getValue(ds,Tags.ModalitiesInStudy);
		
		sb.append(  desc+" "+
					date+" "+
					mod );
	}
	

	private void _createSeriesLabel( Dataset ds, StringBuffer sb )
	{
		String nr = _getValue(ds, Tags.SeriesNumber);
		String mod = _getValue(ds,Tags.Modality);
		String desc = _getValue(ds,Tags.SeriesDescription);
		
		sb.append(  nr+" "+
					mod+" "+
					desc );
	}
	
	
	private void _createInstanceLabel( Dataset ds, StringBuffer sb )
	{
		String nr = _getValue(ds,Tags.InstanceNumber);
		String date = _getValue(ds,Tags.InstanceCreationDate);
		String time = _getValue(ds,Tags.InstanceCreationTime);

		sb.append(  nr+" "+
					date+" "+
					time );
	}

	
	private String _getValue(Dataset ds,int tag)
	{
		String v = ds.getString( tag );
		return v == null ? "" : v;
	}
	
	public void removeNodes()
	{
		setModel( new DefaultTreeModel( 
					 new DefaultMutableTreeNode("Dicom Levels")) );												
	}


	/**
	 * A null node means the root, and it also marks the entry as top-level for the label.
	 */
	public void addDs( DefaultMutableTreeNode node, 
					   Dataset ds )
	{
		String label = _createLabel( ds,node == null );
		
		// Uses the same SOP UID test as the label, so only instance nodes are leaves.
		boolean isLeaf = ( ds.getString(Tags.SOPInstanceUID) != null ); 
		
		// The override lets study and series nodes show as expandable folders before they have
		// children; by default a childless DefaultMutableTreeNode counts as a leaf.
		DefaultMutableTreeNode child =  new DefaultMutableTreeNode( new UserObject( label, ds, isLeaf ) )
		{
			public boolean isLeaf()
			{	
				return ((UserObject) getUserObject()).isLeaf();
			}			
		};
		DefaultTreeModel model = (DefaultTreeModel)getModel();			
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) model.getRoot();
		if( node != null )
			parent = node;
		// insertNodeInto fires a model event so the view updates; the child goes after existing
		// siblings.
		model.insertNodeInto( child, parent, parent.getChildCount() );
	}

	/**
	 * The default renderer shows toString, so the label is the visible text while the dataset
	 * stays available through getDataset.
	 */
	public class UserObject
	{
		String label;
		Dataset ds;
		boolean isLeaf = false;
		
		public UserObject( String label, Dataset ds, boolean isLeaf )
		{
			this.label = label;
			this.ds = ds;
			this.isLeaf = isLeaf;		
		}	
		
		public Dataset getDataset() { return ds; }
		
		public String toString()	{ return label; }

		public boolean isLeaf()		{ return isLeaf; }
	}

}
