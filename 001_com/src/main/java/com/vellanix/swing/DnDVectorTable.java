/*
 * Lets users drag selected rows out of a table and drop rows into it, on top of the row storage
 * from VectorTable. A drag gesture captures the selected rows in vtSource and starts a move or
 * copy, as far as the copy and move flags allow. Those two flags set which source actions the
 * gesture recognizer accepts. On drop, the table inserts copies of the incoming rows and tells
 * local from external drops by comparing them with vtSource. After a successful move, dragDropEnd
 * deletes the originals and clears the shared drag state.
 */
package com.vellanix.swing;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.util.Vector;

public class DnDVectorTable extends VectorTable
  implements DragGestureListener, DropTargetListener, DragSourceListener
{

	protected boolean mbAllowCopy = false;
	protected boolean mbAllowMove = false;
	protected boolean mbAllowLocalDrag = false;
	protected boolean mbAllowExternalDrag = true;
	protected boolean mbAllowLocalDrop = false;
	protected boolean mbAllowExternalDrop = false;
	protected DragGestureRecognizer recognizer;
	 /**
	  * Holds the rows captured when the current drag began; drop compares the received rows to it
	  * by identity.
	  */
	 protected Vector vtSource = null;
	  int[] iSelect = null;
	  /**
	   * Insertion index of the most recent drop; it keeps its value after the drop ends.
	   */
	  protected int miLocation;

	public DnDVectorTable()
	{
		// Delegates with a row size of 1.
		this(1);
		
	}
	
	public DnDVectorTable(int iRowSize)
	{
		super(iRowSize);

	    // The recognizer starts with ACTION_NONE, so no drag can begin until setAllowMove or
	    // setAllowCopy calls createDragSource.
	    recognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, 
				DnDConstants.ACTION_NONE, this);

	    // Setup our DropTarget to finish our DnD trip.
	    new DropTarget(this, this);

	}
	
	public void setAllowLocalDrop(boolean bAllowLocalDrop)
	{
		mbAllowLocalDrop = bAllowLocalDrop;
	}
	
	public boolean getAllowLocalDrop()
	{
		return mbAllowLocalDrop;
	}

	public void setAllowExternalDrop(boolean bAllowExternalDrop)
	{
		mbAllowExternalDrop = bAllowExternalDrop;
	}
	
	public boolean getAllowExternalDrop()
	{
		return mbAllowExternalDrop;
	}

	public void setAllowExternalDrag(boolean bAllowExternalDrag)
	{
		mbAllowExternalDrag = bAllowExternalDrag;
	}
	
	public boolean getAllowExternalDrag()
	{
		return mbAllowExternalDrag;
	}

	public void setAllowLocalDrag(boolean bAllowLocalDrag)
	{
		mbAllowLocalDrag = bAllowLocalDrag;
	}
	
	public boolean getAllowLocalDrag()
	{
		return mbAllowLocalDrag;
	}

	public void dragGestureRecognized(DragGestureEvent e)
	{

		// The rows are captured before the mouse-button check below, so vtSource is filled even
		// when that check ends the gesture.
		iSelect = getSelectedRows();
		if (iSelect != null && iSelect.length > 0)
		{
			vtSource = new Vector();
			for (int i = 0; i < iSelect.length; i++)
			{
				vtSource.addElement(getRow(iSelect[i]));
			}

			// Ignore drags started with the right mouse button
			int iModifier = e.getTriggerEvent().getModifiersEx();
			if ((iModifier & InputEvent.BUTTON3_DOWN_MASK) == InputEvent.BUTTON3_DOWN_MASK)
			{
				return;
			}

			int iAction = e.getDragAction();
			TransferableData data = createTransferableData(vtSource, iAction);
			if (data != null)
			{
				// A drag starts only when the gesture's action is allowed; a null TransferableData
				// or any other action starts nothing.
				if (iAction == DnDConstants.ACTION_MOVE && getAllowMove())
				{
					e.getDragSource().startDrag(e,
							DragSource.DefaultMoveDrop,
							data,
							this);

				} else if (iAction == DnDConstants.ACTION_COPY && getAllowCopy())
				{
					e.getDragSource().startDrag(e,
							DragSource.DefaultCopyDrop,
							data,
							this);
				}
			}
		}

	}

	/**
	 * Hook for subclasses to build their own payload; this default ignores iAction and wraps the
	 * selected rows.
	 */
	public TransferableData createTransferableData(Vector vtSelected, int iAction)
	{
		return new TransferableData(vtSelected);
	}
	
	public void createDragSource()
	{
		// Maps the two flags to source actions; for example, move on and copy off gives
		// ACTION_MOVE alone.
		if (getAllowMove() && getAllowCopy())
		{
			recognizer.setSourceActions(
					DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
		} else if (getAllowMove())
		{
			recognizer.setSourceActions(
					DnDConstants.ACTION_MOVE);
		} else if (getAllowCopy())
		{
			recognizer.setSourceActions(
					DnDConstants.ACTION_COPY);
		} else
		{
			recognizer.setSourceActions(
					DnDConstants.ACTION_NONE);
		}

	}
	
	public void setAllowMove(boolean bAllowMove)
	{
		mbAllowMove = bAllowMove;
		// Resets the recognizer's source actions so the new flag takes effect on the next gesture.
		createDragSource();
	}
	
	public boolean getAllowMove()
	{
		return mbAllowMove;
	}
	
	public void setAllowCopy(boolean bAllowCopy)
	{
		mbAllowCopy = bAllowCopy;
		createDragSource();
	}
	
	public boolean getAllowCopy()
	{
		return mbAllowCopy;
	}

	/**
	 * A finished move takes the dragged rows out of this table. The rows captured when the drag
	 * started are then cleared, so each new drag begins with fresh state.
	 */
	public void dragDropEnd(DragSourceDropEvent dsde)
	{
		if (dsde.getDropSuccess() && dsde.getDropAction() == DnDConstants.ACTION_MOVE && vtSource != null)
		{
			for (int i = 0; i < vtSource.size(); i++)
				deleteRow((Vector)vtSource.elementAt(i));
		}
		vtSource = null;
		iSelect = null;
	}

	public void dragEnter(DragSourceDragEvent dsde)
	{
	}

	public void dragOver(DragSourceDragEvent dsde)
	{
	}

	public void dropActionChanged(DragSourceDragEvent dsde)
	{
		// Change the cursor
		if (dsde.getUserAction() == DnDConstants.ACTION_MOVE)
		{
			dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
		} else if (dsde.getUserAction() == DnDConstants.ACTION_COPY)
		{
			dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
		}

	}

	public void dragExit(DragSourceEvent dsde)
	{
	}

	// *** DROP SUPPORT *** //
	public void drop(DropTargetDropEvent e)
	{
	
		// The drop is rejected at once when both local and external drops are off.
		if(!getAllowLocalDrop() && !getAllowExternalDrop()){
			e.rejectDrop();
			return ;
		}
		try
		{
			// The drop is accepted before its data is read, so every later exit must report the
			// result through dropComplete.
			e.acceptDrop(e.getDropAction());
			Vector vtRows = (Vector)e.getTransferable().getTransferData(TransferableData.ROWS_FLAVOR);
			// Rows dragged from this same table make a local drop, any other an external one
			if (vtRows == vtSource ? !getAllowLocalDrop() : !getAllowExternalDrop())
			{
				e.dropComplete(false);
				return;
			}
			// Copies go in before the row under the cursor (or last), so a local move can then
			// take the originals out
			miLocation = rowAtPoint(e.getLocation());
			// A drop below the last row gives -1 from rowAtPoint, so the rows are appended. For
			// example, two rows dropped there with 5 rows present go in at 5 and 6.
			if (miLocation < 0) miLocation = getRowCount();
			for (int i = 0; i < vtRows.size(); i++)
				insertRow(miLocation + i, new Vector((Vector)vtRows.elementAt(i)));
			e.dropComplete(true);
		} catch (Exception ex)
		{
			// A failing getTransferData, for example an unsupported flavor, or a failed cast
			// reports the drop as unsuccessful.
			e.dropComplete(false);
		}
	}

	public void dragEnter(DropTargetDragEvent e)
	{
	}

	public void dragExit(DropTargetEvent e)
	{
	}

	public void dragOver(DropTargetDragEvent e)
	{
	}

	public void dropActionChanged(DropTargetDragEvent e)
	{
	}

}
