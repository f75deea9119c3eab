/*
 * Text field whose constraint setters and getters all pass through to the MaskedDocument made by
 * createDefaultModel, and which keeps an optional backup value for change tracking. backup stores
 * getValue, isChanged compares the current getValue with it, and restore writes it back through
 * setValue and then clears it. These calls are virtual, so a subclass that overrides getValue,
 * setValue or createDefaultModel changes what is stored, compared and checked.
 */
package com.vellanix.swing;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * Text field with input constraints (a MaskedDocument), change tracking and a value.
 */
public class JXText extends JTextField implements TrackChangeListener, ControlableValue, ContraintableTextComponent {
	private Object mobjBackup = null;
	/**
	 * Needed apart from mobjBackup, because a null value can be backed up too.
	 */
	private boolean mbStored = false;

	public JXText() {
		super();
		setDisabledTextColor(Color.BLACK);
	}

	/**
	 * The constraint methods below cast the document to MaskedDocument. Called by the JTextField
	 * constructor, before the fields of a subclass are set.
	 */
	protected Document createDefaultModel() {
		return new MaskedDocument();
	}

	private MaskedDocument getMaskedDocument() {
		// A subclass's document must extend MaskedDocument, as JXNumber's NumberDocument does, or
		// this cast throws ClassCastException.
		return (MaskedDocument) getDocument();
	}

	public void setMaxLength(int iMaxLength) {
		getMaskedDocument().setMaxLength(iMaxLength);
	}

	public int getMaxLength() {
		return getMaskedDocument().getMaxLength();
	}

	public void setMask(String strMask) {
		// An empty mask is stored as null, so getMask then returns null, not "".
		getMaskedDocument().setMask(strMask);
	}

	public String getMask() {
		return getMaskedDocument().getMask();
	}

	public void setFilter(String strFilter) {
		// Replaces all filter ranges; for example "a-z,48-57" refuses lower-case letters and the
		// codes 48 to 57 (the digits).
		getMaskedDocument().setFilter(strFilter);
	}

	public void addFilterBoundary(char cLowerBound, char cUpperBound) {
		// The bounds are kept as given; unlike setFilter, a reversed pair is not put in order.
		getMaskedDocument().addFilterBoundary(cLowerBound, cUpperBound);
	}

	public void removeFilterBoundary(int iIndex) {
		// The index is that of getFilterBoundaryCount; an index out of range makes the Vector
		// throw.
		getMaskedDocument().removeFilterBoundary(iIndex);
	}

	public int getFilterBoundaryCount() {
		return getMaskedDocument().getFilterBoundaryCount();
	}

	public char getLowerFilterBoundary(int iIndex) {
		return getMaskedDocument().getLowerFilterBoundary(iIndex);
	}

	public char getUpperFilterBoundary(int iIndex) {
		return getMaskedDocument().getUpperFilterBoundary(iIndex);
	}

	public String getFilter() {
		return getMaskedDocument().getFilter();
	}

	public void setAllowance(String strAllowance) {
		// Once any allowance range exists, a character outside every range is refused.
		getMaskedDocument().setAllowance(strAllowance);
	}

	public void addAllowanceBoundary(char cLowerBound, char cUpperBound) {
		getMaskedDocument().addAllowanceBoundary(cLowerBound, cUpperBound);
	}

	public void removeAllowanceBoundary(int iIndex) {
		getMaskedDocument().removeAllowanceBoundary(iIndex);
	}

	public int getAllowanceBoundaryCount() {
		return getMaskedDocument().getAllowanceBoundaryCount();
	}

	public char getLowerAllowanceBoundary(int iIndex) {
		return getMaskedDocument().getLowerAllowanceBoundary(iIndex);
	}

	public char getUpperAllowanceBoundary(int iIndex) {
		return getMaskedDocument().getUpperAllowanceBoundary(iIndex);
	}

	public String getAllowance() {
		return getMaskedDocument().getAllowance();
	}

	public int getAutoCorrectMode() {
		return getMaskedDocument().getAutoCorrectMode();
	}

	public void setAutoCorrectMode(int iAutoCorrectMode) {
		// Takes one of the AUTO_CORRECT_* constants; any other value leaves the typed text as it
		// is.
		getMaskedDocument().setAutoCorrectMode(iAutoCorrectMode);
	}

	/**
	 * Stores the current value as backup; a stored null still counts as a backup
	 */
	public void backup() {
		mobjBackup = getValue();
		mbStored = true;
	}

	public void restore() {
		if (!mbStored) return;
		// Goes through setValue, so a subclass writes the value in its own format; the backup is
		// then cleared, so a second restore does nothing.
		setValue(mobjBackup);
		clearBackup();
	}

	public void clearBackup() {
		mobjBackup = null;
		mbStored = false;
	}

	/**
	 * Without a backup the field never reports a change
	 */
	public boolean isChanged() {
		if (!mbStored) return false;
		Object obj = getValue();
		// A null value counts as changed only when the backup was not null.
		if (obj == null) return mobjBackup != null;
		return !obj.equals(mobjBackup);
	}

	/**
	 * null is shown as an empty field
	 */
	public void setValue(Object objValue) {
		setText(objValue == null ? "" : objValue.toString());
	}

	public Object getValue() {
		// The raw text, so the value shown and the value returned are the same here.
		return getText();
	}

	public Object getDisplayValue(Object objValue) {
		// Returned unchanged; JXNumber and JXDatePlus turn the value into their formatted text.
		return objValue;
	}
}
