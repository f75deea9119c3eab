/*
 * Table whose check column holds the strings true or false, and whose selection is read and
 * written as a Vector of row Vectors. Each selection row lists the key column values in
 * miKeyColumn order, followed by the value column values. setValue clears every check, then checks
 * each data row matched by key and copies in its value fields. getValue rebuilds the same shape
 * from the checked rows. Clicking the check column header flips all rows together.
 */
package com.vellanix.swing;

import com.vellanix.util.CollectionUtil;

import java.awt.event.MouseEvent;
import java.util.Vector;

public class JXCheckList extends VectorTable
{
  private int miCheckColumn = 0;
  /**
   * Defaults to a single key at model column 0; setKeyColumn refuses an empty array.
   */
  private int[] miKeyColumn = new int[1];
  /**
   * Empty by default, so selection rows then carry key values only.
   */
  private int[] miValueColumn = new int[0];

  public JXCheckList()
  {
    this(1);
  }

  public JXCheckList(int iRowSize)
  {
    super(iRowSize);
  }

  protected void onHeaderClicked(MouseEvent evt)
  {
    if (isEnabled())
    {
      int iColumnIndex = getColumnModel().getColumnIndexAtX(evt.getX());
      VectorTableColumn col;
      int iModelIndex;
      boolean bValue;
      col = getColumn(iColumnIndex);
      iModelIndex = col.getModelIndex();
      if (iModelIndex == getCheckColumn())
      {
        // With no rows, the click is consumed without reaching the superclass.
        if (getRowCount() == 0) return;
        // Toggle every row's check state based on the first row
        bValue = Boolean.valueOf((String)getRow(0).elementAt(iModelIndex)).booleanValue();
        // Example: if row 0 reads true, every row is set to false.
        setAllValueEx(iModelIndex, Boolean.valueOf(!bValue).toString());
        return;
      }
    }
    super.onHeaderClicked(evt);
  }

  public void setCheckColumn(int iCheckColumn)
  {
    if (iCheckColumn < 0) throw new IllegalArgumentException("CheckColumn must be an positive number");
    miCheckColumn = iCheckColumn;
  }

  public int getCheckColumn()
  {
    return miCheckColumn;
  }

  public void setKeyColumn(int[] iKeyColumn)
  {
    if (iKeyColumn.length == 0) throw new IllegalArgumentException("KeyColumn can not be empty");
    miKeyColumn = iKeyColumn;
  }

  public int[] getKeyColumn()
  {
    return miKeyColumn;
  }

  public void setValueColumn(int[] iValueColumn)
  {
    miValueColumn = iValueColumn;
  }

  public int[] getValueColumn()
  {
    return miValueColumn;
  }

  public void setValue(Object objValue)
  {
    Vector vtValue;
    Vector vtData;
    Vector vtRow, vtValueRow;
    Object obj1, obj2;
    String strSetValue;
    int iIndex, iValueIndex, iColumnIndex, iSetIndex;
    boolean bFound = false;
    // Every row is unchecked first, so rows absent from objValue end unchecked, and a null or
    // non-Vector argument leaves all rows unchecked.
    setAllValueEx(getCheckColumn(), Boolean.FALSE.toString());
    if (objValue == null || !(objValue instanceof Vector)) return;
    strSetValue = Boolean.TRUE.toString();
    vtValue = CollectionUtil.cloneVector((Vector)objValue);
    vtData = getData();
    for (iIndex = 0; iIndex < vtData.size(); iIndex++)
    {
      vtRow = (Vector)vtData.elementAt(iIndex);
      bFound = false;
      for (iValueIndex = 0; iValueIndex < vtValue.size(); iValueIndex++)
      {
        vtValueRow = (Vector)vtValue.elementAt(iValueIndex);
        // bFound is set when a key column differs
        bFound = false;
        for (iColumnIndex = 0; iColumnIndex < miKeyColumn.length; iColumnIndex++)
        {
          obj1 = vtValueRow.elementAt(iColumnIndex);
          obj2 = vtRow.elementAt(miKeyColumn[iColumnIndex]);
          // Two nulls count as equal keys; exactly one null counts as a mismatch.
          if (obj1 == null && obj2 == null)
          {
            // both null: key matches
          }
          else if (obj1 == null || obj2 == null)
          {
            bFound = true;
            break;
          }
          else if (!obj1.equals(obj2))
          {
            bFound = true;
            break;
          }
        }
        if (!bFound)
        {
          while (vtRow.size() <= getCheckColumn()) vtRow.addElement("");
          vtRow.setElementAt(strSetValue, getCheckColumn());
          for (iColumnIndex = 0; iColumnIndex < miValueColumn.length; iColumnIndex++)
          {
            iSetIndex = miValueColumn[iColumnIndex];
            while (vtRow.size() <= iSetIndex) vtRow.addElement("");
            // Value fields follow the key fields in the selection row. With keys {2} and values
            // {4}, the row [A, x] checks the data row whose column 2 equals A and writes x to its
            // column 4.
            vtRow.setElementAt(vtValueRow.elementAt(miKeyColumn.length + iColumnIndex), iSetIndex);
          }
          // Removing the matched selection row lets it check at most one data row; the break ends
          // the search for this data row.
          vtValue.removeElementAt(iValueIndex);
          break;
        }
      }
    }
  }

  public Object getValue()
  {
    Vector vtReturn = new Vector();
    Vector vtData, vtRow, vtReturnRow;
    int iIndex, iColumnIndex;
    vtData = getData();
    for (iIndex = 0; iIndex < vtData.size(); iIndex++)
    {
      vtRow = (Vector)vtData.elementAt(iIndex);
      // Only cells reading true, ignoring case, count as checked; false, empty or other text do
      // not.
      if (Boolean.valueOf((String)vtRow.elementAt(getCheckColumn())).booleanValue())
      {
        vtReturnRow = new Vector();
        for (iColumnIndex = 0; iColumnIndex < miKeyColumn.length; iColumnIndex++) vtReturnRow.addElement(vtRow.elementAt(miKeyColumn[iColumnIndex]));
        for (iColumnIndex = 0; iColumnIndex < miValueColumn.length; iColumnIndex++) vtReturnRow.addElement(vtRow.elementAt(miValueColumn[iColumnIndex]));
        vtReturn.addElement(vtReturnRow);
      }
    }
    return vtReturn;
  }
}
