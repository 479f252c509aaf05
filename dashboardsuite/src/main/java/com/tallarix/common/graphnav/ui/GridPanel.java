package com.tallarix.common.graphnav.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Stand-in for DashBoard's graphnav grid editor (a whole editor that is not part of these sources),
 * in its plainest working form: a grid file ({@code .grid}) is text, one row a line, its cells
 * separated by commas; the panel shows the cells in a table to edit, is dirty after a change and
 * writes the cells back in the same form.
 */
public class GridPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    public static final String EXTENSION = ".grid";

    private final DefaultTableModel model;
    private final JTable table;
    private boolean dirty;

    public GridPanel(File file) throws IOException {
        super(new BorderLayout());
        setName(file.getName());
        List<Vector<Object>> rows = new ArrayList<Vector<Object>>();
        int columns = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            Vector<Object> row = new Vector<Object>(List.of(line.split(",", -1)));
            rows.add(row);
            columns = Math.max(columns, row.size());
        }
        model = new DefaultTableModel(0, columns);
        for (Vector<Object> row : rows) {
            model.addRow(row);
        }
        model.addTableModelListener(e -> dirty = true);
        table = new JTable(model);
        table.setRowHeight(Math.max(table.getRowHeight(), 32));
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Writes the cells (an edit in progress included) to the file; the panel is clean after. */
    public void saveToFile(File file) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        List<String> lines = new ArrayList<String>();
        for (int r = 0; r < model.getRowCount(); r++) {
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < model.getColumnCount(); c++) {
                Object value = model.getValueAt(r, c);
                line.append(c > 0 ? "," : "").append(value == null ? "" : value);
            }
            lines.add(line.toString());
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        dirty = false;
    }
}
