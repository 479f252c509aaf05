/*
 * Renders every cell of a table column as a button and turns a click into a call of the given
 * action. One instance serves as both renderer and editor: the render button is painted in each
 * cell, while the edit button is placed in the cell being edited and receives the actual click.
 */
package com.tallarix.rice.walkabout.basicui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/*
 * Renders the cells of a column as buttons; a click fires the action with the row index as the
 * action command.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {
	private static final long serialVersionUID = 1L;

	private final JTable table;
	private final Action action;
	private final JButton renderButton;
	private final JButton editButton;
	private Object editorValue;

	public ButtonColumn(JTable table, Action action, String columnName) {
		this.table = table;
		this.action = action;
		renderButton = new JButton(columnName);
		editButton = new JButton(columnName);
		editButton.setFocusPainted(false);
		editButton.addActionListener(this);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return renderButton;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editorValue = value;
		return editButton;
	}

	@Override
	public Object getCellEditorValue() {
		return editorValue;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Read before editing stops, because the table then resets its editing row to -1. It is a
		// view index: a click in row 3 gives the command "3".
		int row = table.getEditingRow();
		fireEditingStopped();
		action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, String.valueOf(row)));
	}
}
