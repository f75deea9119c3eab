package com.vellanix.swing;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

/**
 * <p>
 * Description: A FID text area widget.
 * </p>
 */
public class JXTextArea extends JTextArea implements TrackChangeListener, KeyListener, UndoableEditListener, ControlableValue, ContraintableTextComponent {
    private String strCurrentValue = null;
    private boolean bStored = false;
    private UndoManager undomanager = new UndoManager();
    private ExpandableTextEditorMouseAdapter lsn = new ExpandableTextEditorMouseAdapter(this);
    private boolean mbAutoExtend = false;

    /**
     * Create new instance
     */
    public JXTextArea() {
        // Every filter, allowance, auto-correct and boundary method below casts the document to
        // MaskedDocument, so replacing this document with another type makes them throw
        // ClassCastException.
        setDocument(new MaskedDocument());
        setDisabledTextColor(Color.BLACK);
        setAutoExtendEditor(true);
        addKeyListener(this);
        // The listener is added to the document present now; after a later setDocument, edits to
        // the new document are no longer recorded for undo.
        this.getDocument().addUndoableEditListener(this);
    }


    public boolean isAutoExtendEditor() {
        return mbAutoExtend;
    }

    public void setAutoExtendEditor(boolean autoExtend) {
        this.mbAutoExtend = autoExtend;
        if (autoExtend) {
            // The guard covers a call during field initialisation, which runs before the
            // constructor body when a subclass overrides this setter.
            if (lsn == null) {
                lsn = new ExpandableTextEditorMouseAdapter(this);
            }
            // Removing first keeps the listener from being registered twice when auto-extend is
            // enabled repeatedly.
            removeMouseListener(lsn);
            addMouseListener(lsn);

        } else if (lsn != null) {
            removeMouseListener(lsn);
        }
    }

    @Override
    public void undoableEditHappened(UndoableEditEvent e) {
        undomanager.addEdit(e.getEdit());
    }

    /**
     * Undo data change
     */
    public void undo() {
        // UndoManager throws when nothing can be undone; that case is ignored so Ctrl+Z at the
        // start of history does nothing.
        try {
            undomanager.undo();
        } catch (Exception e) {
        }
    }

    /**
     * Redo data change
     */
    public void redo() {
        // As with undo, nothing happens when there is nothing left to redo.
        try {
            undomanager.redo();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the field's filter
     *
     * @param strFilter the filter
     */
    public void setFilter(String strFilter) {
        ((MaskedDocument) getDocument()).setFilter(strFilter);
    }

    /**
     * Adds a boundary to field's filter
     *
     * @param cLowerBound the lower bound
     * @param cUpperBound the upper bound
     */
    public void addFilterBoundary(char cLowerBound, char cUpperBound) {
        ((MaskedDocument) getDocument()).addFilterBoundary(cLowerBound, cUpperBound);
    }

    /**
     * Removes a boundary from the field's filter
     *
     * @param iBoudaryIndex the boundary index
     */
    public void removeFilterBoundary(int iBoudaryIndex) {
        ((MaskedDocument) getDocument()).removeFilterBoundary(iBoudaryIndex);
    }

    /**
     * Gets the number of the field's filter boundaries
     *
     * @return int
     */
    public int getFilterBoundaryCount() {
        return ((MaskedDocument) getDocument()).getFilterBoundaryCount();
    }

    /**
     * Gets the field' filter lower boundary value
     *
     * @param iBoudaryIndex the boundary index
     * @return char the lower boundary value
     */
    public char getLowerFilterBoundary(int iBoudaryIndex) {
        return ((MaskedDocument) getDocument()).getLowerFilterBoundary(iBoudaryIndex);
    }


    /**
     * Gets the field' filter upper boundary value
     *
     * @param iBoudaryIndex the boundary index
     * @return char the upper boundary value
     */
    public char getUpperFilterBoundary(int iBoudaryIndex) {
        return ((MaskedDocument) getDocument()).getUpperFilterBoundary(iBoudaryIndex);
    }

    /**
     * Gets the field's filter
     *
     * @return String the filter
     */
    public String getFilter() {
        return ((MaskedDocument) getDocument()).getFilter();
    }

    /**
     * Sets the field's allowance
     *
     * @param strAllowance the allowance
     */
    public void setAllowance(String strAllowance) {
        ((MaskedDocument) getDocument()).setAllowance(strAllowance);
    }

    /**
     * Adds a boundary to the field's allowance
     *
     * @param cLowerBound the lower bound
     * @param cUpperBound the upper bound
     */
    public void addAllowanceBoundary(char cLowerBound, char cUpperBound) {
        ((MaskedDocument) getDocument()).addAllowanceBoundary(cLowerBound, cUpperBound);
    }

    /**
     * Removes a boundary from the field's allowance
     *
     * @param iBoudaryIndex the boundary index
     */
    public void removeAllowanceBoundary(int iBoudaryIndex) {
        ((MaskedDocument) getDocument()).removeAllowanceBoundary(iBoudaryIndex);
    }

    /**
     * Gets the number of the field's allowance boundaries
     *
     * @return int
     */
    public int getAllowanceBoundaryCount() {
        return ((MaskedDocument) getDocument()).getAllowanceBoundaryCount();
    }

    /**
     * Gets the field' allowance lower boundary value
     *
     * @param iBoudaryIndex the boundary index
     * @return char the lower boundary value
     */
    public char getLowerAllowanceBoundary(int iBoudaryIndex) {
        return ((MaskedDocument) getDocument()).getLowerAllowanceBoundary(iBoudaryIndex);
    }


    /**
     * Gets the field' allowance upper boundary value
     *
     * @param iBoudaryIndex the boundary index
     * @return char the upper boundary value
     */
    public char getUpperAllowanceBoundary(int iBoudaryIndex) {
        return ((MaskedDocument) getDocument()).getUpperAllowanceBoundary(iBoudaryIndex);
    }

    /**
     * Gets the field's allowance
     *
     * @return String the allowance
     */
    public String getAllowance() {
        return ((MaskedDocument) getDocument()).getAllowance();
    }


    /**
     * Returns the current auto correction mode
     *
     * @return the current auto correction mode
     */
    public int getAutoCorrectMode() {
        return ((MaskedDocument) getDocument()).getAutoCorrectMode();
    }

    /**
     * Sets the auto correction mode
     *
     * @param autoCorrectMode the auto correction mode
     */
    public void setAutoCorrectMode(int autoCorrectMode) {
        ((MaskedDocument) getDocument()).setAutoCorrectMode(autoCorrectMode);
    }

    /**
     * Stores the current text as backup
     */
    public void backup() {
        // The flag is kept separately because a stored null text must still count as a backup.
        strCurrentValue = getText();
        bStored = true;
    }

    public String getBackupData() {
        return strCurrentValue;
    }

    /**
     * Restores the backed up text, if any
     */
    public void restore() {
        // Without a prior backup this does nothing, so the current text is kept.
        if (!bStored) return;
        setText(strCurrentValue);
        clearBackup();
    }

    /**
     * Tells whether the text differs from the backup
     */
    public boolean isChanged() {
        // Without a backup the field never reports a change.
        if (!bStored) return false;
        Object obj;
        obj = getText();
        if (obj != null && strCurrentValue != null) {
            return !strCurrentValue.equals(obj);
        }
        // Null against a non-null text counts as changed; two nulls do not.
        if (obj == null && strCurrentValue == null) return false;
        return true;
    }

    /**
     * Discards the backup
     */
    public void clearBackup() {
        strCurrentValue = null;
        bStored = false;
    }

    /**
     * Sets the field's entry max size
     *
     * @param iMaxLength the maximum variable length
     */
    public void setMaxLength(int iMaxLength) {
        Document doc = getDocument();
        if (doc != null && doc instanceof LimitedDocument) {
            ((LimitedDocument) doc).setMaxLength(iMaxLength);
        }
    }

    /**
     * Gets the field's entry max size
     *
     * @return int the maximum entry length
     */
    public int getMaxLength() {
        Document doc = getDocument();
        if (doc != null && doc instanceof LimitedDocument) {
            return ((LimitedDocument) doc).getMaxLength();
        }
        // -1 means the document enforces no length limit.
        return -1;
    }

    /**
     * Sets the field's entry mask
     *
     * @param strMask the field's mask
     */
    public void setMask(String strMask) {
        Document doc = getDocument();
        if (doc != null && doc instanceof MaskedDocument) {
            ((MaskedDocument) doc).setMask(strMask);
        }
    }

    /**
     * Gets the field's entry mask
     *
     * @return String the pattern
     */
    public String getMask() {
        Document doc = getDocument();
        if (doc != null && doc instanceof MaskedDocument) {
            return ((MaskedDocument) doc).getMask();
        }
        // null means the document supports no mask.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped(KeyEvent e) {
        // A typed Tab is turned into focus traversal instead of a tab character, so a tab can
        // never be entered from the keyboard; Shift+Tab moves backward.
        if (e.getKeyChar() == KeyEvent.VK_TAB) {
            if (e.isShiftDown()) {
                transferFocusBackward();
            } else {
                transferFocus();
            }
            e.consume();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased(KeyEvent e) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
        // The Tab press is consumed too, so the default handling never acts on it and keyTyped
        // alone decides the focus move.
        if (e.getKeyChar() == KeyEvent.VK_TAB)
            e.consume();
        else if (e.getKeyCode() == KeyEvent.VK_Z && e.isControlDown()) {
            undo();
            e.consume();
        } else if (e.getKeyCode() == KeyEvent.VK_Y && e.isControlDown()) {
            redo();
            e.consume();
        }
    }

    /**
     * Set display value
     *
     * @param objValue the display value
     */
    public void setValue(Object objValue) {
        // null is shown as an empty field, so getValue then returns "" and not null.
        if (objValue == null) setText(""); 
        else setText(objValue.toString());
    }

    /**
     * Get display value
     *
     * @return Object
     */
    public Object getValue() {
        return getText();
    }

    /**
     * Get display value
     *
     * @return Object
     */
    public Object getDisplayValue(Object objValue) {
        // The value is returned unchanged; the area applies no display formatting.
        return objValue;
    }

}
