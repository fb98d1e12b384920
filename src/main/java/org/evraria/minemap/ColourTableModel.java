package org.evraria.minemap;

import javax.swing.table.AbstractTableModel;

/**
 * The Colours tab's table: one row per block ID over MapGen.blockColours itself, so an edit
 * reaches the renderer and the saved colour file.
 */
public class ColourTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private String[] columnNames = {"Block", "Red", "Green", "Blue", "Alpha"};

	@Override
	public int getRowCount() {
		return MapGen.blockColours.length;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	/**
	 * Colour columns are Integer, so the table's editor hands Integer values to setValueAt, as
	 * MapGen.getBlockColor casts each cell to Integer.
	 */
	@Override
	public Class<?> getColumnClass(int column) {
		return (column == 0) ? String.class : Integer.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return MapGen.blockColours[row][column];
	}

	/**
	 * Block names are read-only.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return column > 0;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		MapGen.blockColours[row][column] = value;
		fireTableCellUpdated(row, column);
	}
}
