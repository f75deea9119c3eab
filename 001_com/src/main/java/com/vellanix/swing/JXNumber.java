package com.vellanix.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Number field. Typing is limited to a number of at most iLength digits, iScale of them after the
 * decimal point, and a leading minus when negatives are allowed. The text is shown in
 * getNumberFormat() (thousand separators, iScale decimals) once the field loses focus; the value
 * is the plain number, e.g. "1234.50", or "" when empty.
 */
public class JXNumber extends JXText {

	public JXNumber() {
		super();
		setHorizontalAlignment(SwingConstants.RIGHT);
		addFocusListener(new FocusAdapter() {
			// Reformats when focus leaves, e.g. typed "1234.5" with scale 2 and separators shows
			// "1,234.50".
			public void focusLost(FocusEvent e) {
				setValue(getValue());
			}
		});
	}

	protected Document createDefaultModel() {
		return new NumberDocument();
	}

	private NumberDocument getNumberDocument() {
		return (NumberDocument) getDocument();
	}

	public void setNegative(boolean bNegative) {
		getNumberDocument().mbNegative = bNegative;
	}

	public void show1000Separator(boolean bShow) {
		// The value is read before the setting changes and then shown again in the new format.
		Object objValue = getValue();
		getNumberDocument().mbSeparator = bShow;
		setValue(objValue);
	}

	/**
	 * @param iLength all digits
	 * @param iScale digits after the decimal point
	 */
	public void setDataLength(int iLength, int iScale) {
		// Read with the old scale, then rounded half up to the new one, e.g. "12.35" to scale 1
		// gives "12.4".
		Object objValue = getValue();
		getNumberDocument().miLength = iLength;
		getNumberDocument().miScale = iScale;
		setValue(objValue);
	}

	/**
	 * DecimalFormat pattern of the shown text, e.g. "#,##0.00"
	 */
	public String getNumberFormat() {
		NumberDocument doc = getNumberDocument();
		// e.g. scale 2 gives "#,##0.00", or "0.00" without separators; scale 0 has no decimal
		// point.
		StringBuffer str = new StringBuffer(doc.mbSeparator ? "#,##0" : "0");
		for (int i = 0; i < doc.miScale; i++) {
			if (i == 0) str.append('.');
			str.append('0');
		}
		return str.toString();
	}

	/**
	 * Shows a Number or a number text in the field's format; a value beyond the typing limits is
	 * shown too
	 */
	public void setValue(Object objValue) {
		NumberDocument doc = getNumberDocument();
		// Lets the formatted text past isEditable, so a value beyond the limits is still shown.
		// Reset in finally so typing is checked again.
		doc.mbFree = true;
		try {
			setText((String) getDisplayValue(objValue));
		} finally {
			doc.mbFree = false;
		}
	}

	public Object getValue() {
		BigDecimal dec = getNumberDocument().toNumber(getText());
		if (dec == null) return "";
		// toPlainString keeps exponent notation out, e.g. "1,234.5" with scale 2 gives "1234.50".
		return dec.setScale(getNumberDocument().miScale, RoundingMode.HALF_UP).toPlainString();
	}

	public Object getDisplayValue(Object objValue) {
		BigDecimal dec = (objValue instanceof Number) ? new BigDecimal(objValue.toString()) : getNumberDocument().toNumber(objValue == null ? "" : objValue.toString());
		if (dec == null) return "";
		// setScale rounds half up first, so DecimalFormat never has to round. The format uses the
		// default locale, like mSymbols.
		return new DecimalFormat(getNumberFormat()).format(dec.setScale(getNumberDocument().miScale, RoundingMode.HALF_UP));
	}

	/**
	 * Checks the text a typed insertion would give; the grouping separators of the shown format
	 * are ignored there.
	 */
	static class NumberDocument extends MaskedDocument {
		int miLength = 10;
		int miScale = 0;
		boolean mbNegative = true;
		boolean mbSeparator = true;
		boolean mbFree = false;
		/**
		 * Separators of the default locale, the same ones DecimalFormat writes in getDisplayValue,
		 * so the shown text reads back.
		 */
		DecimalFormatSymbols mSymbols = new DecimalFormat().getDecimalFormatSymbols();

		public void insertString(int iOffset, String strInsert, AttributeSet attrib) throws BadLocationException {
			if (!mbFree && strInsert != null) {
				String strText = getText(0, getLength());
				// The whole resulting text is checked, not the insertion alone; a refused
				// insertion is dropped without notice.
				if (!isEditable(strText.substring(0, iOffset) + strInsert + strText.substring(iOffset))) return;
			}
			super.insertString(iOffset, strInsert, attrib);
		}

		/**
		 * The text with the grouping separators dropped and a '.' decimal point
		 */
		String toPlain(String strText) {
			StringBuffer str = new StringBuffer();
			for (int i = 0; i < strText.length(); i++) {
				char c = strText.charAt(i);
				// Grouping separators are skipped wherever they stand, so with ',' as grouping
				// separator "1,2,3" reads as 123.
				if (c == mSymbols.getGroupingSeparator()) continue;
				str.append(c == mSymbols.getDecimalSeparator() ? '.' : c);
			}
			return str.toString().trim();
		}

		boolean isEditable(String strText) {
			String str = toPlain(strText);
			// A minus only counts in first place. A lone "-" is editable so that a negative can be
			// typed, and it reads as no number.
			if (str.startsWith("-")) {
				if (!mbNegative) return false;
				str = str.substring(1);
			}
			int iPoint = str.indexOf('.');
			String strInteger = iPoint < 0 ? str : str.substring(0, iPoint);
			String strFraction = iPoint < 0 ? "" : str.substring(iPoint + 1);
			// No decimal point when the scale is 0.
			if (iPoint >= 0 && miScale <= 0) return false;
			for (int i = 0; i < strInteger.length(); i++) {
				if (!Character.isDigit(strInteger.charAt(i))) return false;
			}
			for (int i = 0; i < strFraction.length(); i++) {
				if (!Character.isDigit(strFraction.charAt(i))) return false;
			}
			// e.g. length 10 and scale 2 allow 8 integer and 2 fraction digits; an empty text
			// passes.
			return strInteger.length() <= miLength - miScale && strFraction.length() <= miScale;
		}

		/**
		 * null for an empty or unreadable text
		 */
		BigDecimal toNumber(String strText) {
			String str = toPlain(strText);
			if (str.length() == 0 || str.equals("-")) return null;
			try {
				return new BigDecimal(str);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
