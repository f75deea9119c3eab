/*
 * Shows parameter rows whose row vectors carry a tooltip string at element 2 and a prebuilt
 * component at element 3. That component serves as both editor and renderer for model column 1,
 * and the tooltip goes on model column 0 cells.
 */
package com.vellanix.monitor;

import com.vellanix.swing.VectorTable;

import javax.swing.JComponent;

/**
 * A vectortable class for Parameter box usage. 
 */
public class ParameterTable extends VectorTable {
    private static int COMPONENT_INDEX = 3; 
    private static int TOOLTIP_INDEX = 2;
    
    public ParameterTable() {
        super(3);
    }
    
    /**
     * Returns null for any row outside 0 to getRowCount()-1, or any column whose model index isn't
     * 1.
     */
    public JComponent getCellEditorComponent(int iRowIndex, int iColIndex) {
        //componentColumn
        if (getColumn(iColIndex).getModelIndex() == 1 && iRowIndex >= 0 && iRowIndex < getRowCount()) {
            return (JComponent) getRow(iRowIndex).elementAt(COMPONENT_INDEX);
        }
        else
            return null;        
    } 
    
    public JComponent getCellRendererComponent(int iRowIndex, int iColIndex) {
        return getCellEditorComponent(iRowIndex, iColIndex);        
    }
    
    public void applyCellEditorComponent(JComponent cmp, int iRowIndex, int iColIndex) {
        // A null or empty tooltip string leaves the component's current tooltip as it was.
        if (getColumn(iColIndex).getModelIndex() == 0) {
            //headColumn, apply tooltips!!!
            String str = (String) getRow(iRowIndex).elementAt(TOOLTIP_INDEX);
            //tooltip
            if (str != null && !str.equals(""))
                cmp.setToolTipText(str);
        }
                
        super.applyCellEditorComponent(cmp, iRowIndex, iColIndex);     
    }
    
    public void applyCellRendererComponent(JComponent cmp, int iRowIndex, int iColIndex) {
        // Runs the editor path first, so rendering also sets the tooltip and the base editor setup
        // before the base renderer setup.
        applyCellEditorComponent(cmp, iRowIndex, iColIndex);
        super.applyCellRendererComponent(cmp, iRowIndex, iColIndex);   
    }    
}
