/*
 * Holds one saved layout's display name and file URI together with the LayoutManager that owns it,
 * and passes reload, delete and rename requests to that manager with this item as the argument.
 * The name is either given by the caller or cut from the file name. Two items are equal when both
 * their file and name strings match.
 */
package com.tallarix.rice.layouts.model;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;

/**
 * Defines the persisted name, file location, and wrapper
 * for managing the layouts for a given workbench window.
 *
 */
public class LayoutListItem {

	private String layoutName;
	private String layoutFile;
	private LayoutManager manager;
	
	public LayoutListItem( LayoutManager manager, String layoutName, String layoutURI)
	{
		this.manager = manager;
		setLayoutName(layoutName);
		setLayoutFile(layoutURI);
	}
	
	public LayoutListItem( LayoutManager manager, IFileStore layoutFile )
	{
		this.manager = manager;
		setLayoutFile(layoutFile.toURI().toString());
		// Precondition: the file name contains ".xml". For "Work.xml" the name becomes "Work";
		// without ".xml", lastIndexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException. The last occurrence is cut, so "a.xml.xml" gives
		// "a.xml".
		setLayoutName(layoutFile.getName().substring(0,layoutFile.getName().lastIndexOf(".xml")));
	}
	
	public void reloadWindow( IWorkbenchWindow window ) throws WorkbenchException
	{
		manager.restoreWorkbenchWindow( window, this, true );
	}
	
	public void delete()
	{
		manager.deleteLayout( this );
	}
	
	public boolean rename( String newName )
	{
		String layoutFile = this.layoutFile;
		String layoutName = this.layoutName;
		
		// The fields take the values of the manager's item for newName, and the old values saved
		// above are put back when the manager refuses, so the item stays changed only after a
		// successful rename.
		LayoutListItem item = manager.getLayoutListItem(newName);
		this.layoutFile = item.getLayoutFile();
		this.layoutName = item.getLayoutName();
		
		// The saved old name, not the field just overwritten, tells the manager which layout to
		// rename.
		if ( manager.rename(layoutName, newName)==false )
		{
			this.layoutFile = layoutFile;
			this.layoutName = layoutName;
			
			return false;
		}
		
		return true;
	}
	
	
	public LayoutManager getManager()
	{
		return manager;
	}
	
	public void setLayoutName( String layoutName )
	{
		this.layoutName = layoutName;
	}
	
	public String getLayoutName()
	{
		return layoutName;
	}
	
	public void setLayoutFile( String layoutFile )
	{
		this.layoutFile = layoutFile;
	}
	
	public String getLayoutFile()
	{
		return layoutFile;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (
				( obj instanceof LayoutListItem ) 
				&& ( ((LayoutListItem)obj).getLayoutFile().equals( getLayoutFile() ) )
				&& ( ((LayoutListItem)obj).getLayoutName().equals( getLayoutName() ) )
			)
		{
			return true;
		}
		
		return false;
	}
}
