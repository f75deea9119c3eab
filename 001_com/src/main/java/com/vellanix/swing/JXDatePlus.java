package com.vellanix.swing;

import com.vellanix.util.Global;
import com.vellanix.util.StringUtil;

import java.util.Date;

/**
 * Date field: its text and value are the date written in its format (default dd/MM/yyyy). A
 * format of fixed-width numeric fields only (dd, MM, yyyy, HH, mm, ss) also becomes the mask, so
 * the separators are put in while typing.
 */
public class JXDatePlus extends JXText {
	private String mstrFormat;

	public JXDatePlus() {
		super();
		setFormat(Global.FORMAT_DATE.toPattern());
	}

	/**
	 * Derives the mask from the format, e.g. "dd/MM/yyyy" gives "99/99/9999" and "HH:mm" gives
	 * "99:99". Once one part cannot be masked the loop stops and the field gets no mask at all.
	 */
	public void setFormat(String strFormat) {
		mstrFormat = strFormat;
		StringBuffer strMask = new StringBuffer();
		for (int i = 0; i < strFormat.length() && strMask != null; i++) {
			char c = strFormat.charAt(i);
			int iRun = 1;
			while (i + iRun < strFormat.length() && strFormat.charAt(i + iRun) == c) iRun++;
			// Only repeated letters are fixed width: a single "d" or "H" varies in width, and MMM
			// or longer is a month name.
			if ("dMyHms".indexOf(c) >= 0 && iRun > 1 && !(c == 'M' && iRun > 2)) {
				for (int j = 0; j < iRun; j++) strMask.append('9');
				i += iRun - 1;
			} else if (Character.isLetter(c) || c == '\'' || MaskedDocument.isMaskSymbol(c)) {
				// Text fields (MMM, EEE), quoted text and one-letter fields of varying width
				strMask = null;
			} else {
				strMask.append(c);
			}
		}
		setMask(strMask == null ? null : strMask.toString());
	}

	public String getFormat() {
		return mstrFormat;
	}

	public void setDate(Date dt) {
		setValue(dt);
	}

	/**
	 * A Date is written in the format; any other value is shown as its text, even where it does
	 * not fit the mask
	 */
	public void setValue(Object objValue) {
		String strMask = getMask();
		// Cleared so a text that does not fit the mask is not refused; restored in finally even
		// when setting the value fails.
		setMask(null);
		try {
			super.setValue(getDisplayValue(objValue));
		} finally {
			setMask(strMask);
		}
	}

	public Object getDisplayValue(Object objValue) {
		if (objValue instanceof Date) return StringUtil.format((Date) objValue, mstrFormat);
		return objValue;
	}
}
