package com.tallarix.rice.walkabout.basicui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/*
 * Fires the action (with this listener as the event source) when an edit of a table cell has
 * changed its value; row, column, old and new value tell which edit.
 */
public class TableCellListener implements PropertyChangeListener, Runnable {
	private final JTable table;
	private final Action action;
	/**
	 * -1 means no edit start has been captured, so a stop without a matching start fires nothing.
	 */
	private int row = -1;
	private int column;
	private Object oldValue;
	private Object newValue;

	public TableCellListener(JTable table, Action action) {
		this.table = table;
		this.action = action;
		// JTable fires this property when an editor is installed (edit starts) and when it is
		// removed (edit stops).
		table.addPropertyChangeListener("tableCellEditor", this);
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if (table.isEditing()) {
			// the table sets the editing row and column just after its editor
			SwingUtilities.invokeLater(this);
		} else if (row >= 0) {
			// editing stopped: the model holds the new value
			newValue = table.getModel().getValueAt(row, column);
			if (!Objects.equals(oldValue, newValue)) {
				action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
			}
			// Reset, so a later stop without a new start cannot fire a second time.
			row = -1;
		}
	}

	@Override
	public void run() {
		if (table.isEditing()) {
			// Stored as model indices, so sorting or moved columns do not change which cell is
			// compared when editing stops.
			row = table.convertRowIndexToModel(table.getEditingRow());
			column = table.convertColumnIndexToModel(table.getEditingColumn());
			oldValue = table.getModel().getValueAt(row, column);
		}
	}
}
