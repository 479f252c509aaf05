/*
 * Table model whose only editable cells are those between two settable column bounds, inclusive;
 * the bounds are 2 and 11 until the setters change them.
 */
package com.tallarix.rice.walkabout.basicui;

import javax.swing.table.DefaultTableModel;

public class WalkaboutTableModel extends DefaultTableModel {
	int	firstEditableColumn = 2;
	int lastEditableColumn = 11;
	public void setFirstEditColumn(int col)
	{
		firstEditableColumn = col;
	}
	public void setLastEditColumn(int col)
	{
		lastEditableColumn = col;
	}
    @Override
    public boolean isCellEditable(int row, int column){  
        if (column >= firstEditableColumn && column <= lastEditableColumn) {
        	return true;  
        } else {  
        	return false;  
        }  
    }  
}
