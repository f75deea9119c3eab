package com.vellanix.swing;

import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Limited document that also checks each inserted character against a mask, filter ranges
 * (refused characters) and allowance ranges (when any is set, only these are accepted), after
 * correcting its case. An insertion with one refused character is refused whole.
 */
public class MaskedDocument extends LimitedDocument {
	public static final int AUTO_CORRECT_NONE = 0;
	public static final int AUTO_CORRECT_UPPER = 1;
	public static final int AUTO_CORRECT_LOWER = 2;
	public static final int AUTO_CORRECT_CAPITAL = 3;

	protected String mstrMask = null;
	/**
	 * Ranges are inclusive. Only parseBoundary puts the bounds in order, so a range added with
	 * lower above upper never matches.
	 */
	protected Vector mvtFilter = new Vector();		// <char[2]>
	protected Vector mvtAllowance = new Vector();	// <char[2]>
	protected int miAutoCorrectMode = AUTO_CORRECT_NONE;

	public MaskedDocument() {
		super();
	}

	/**
	 * Mask symbols: 9 digit, c letter, a letter or digit, x printable character; any other mask
	 * character stands for itself and is put in when the user types past it at the end.
	 */
	public void setMask(String strMask) {
		// An empty mask counts as no mask.
		if (strMask != null && strMask.length() == 0) strMask = null;
		mstrMask = strMask;
	}

	public String getMask() {
		return mstrMask;
	}

	public void setFilter(String strFilter) {
		mvtFilter = parseBoundary(strFilter);
	}

	public void addFilterBoundary(char cLowerBound, char cUpperBound) {
		mvtFilter.addElement(new char[]{cLowerBound, cUpperBound});
	}

	public void removeFilterBoundary(int iIndex) {
		mvtFilter.removeElementAt(iIndex);
	}

	public int getFilterBoundaryCount() {
		return mvtFilter.size();
	}

	public char getLowerFilterBoundary(int iIndex) {
		return ((char[]) mvtFilter.elementAt(iIndex))[0];
	}

	public char getUpperFilterBoundary(int iIndex) {
		return ((char[]) mvtFilter.elementAt(iIndex))[1];
	}

	public String getFilter() {
		return formatBoundary(mvtFilter);
	}

	public void setAllowance(String strAllowance) {
		mvtAllowance = parseBoundary(strAllowance);
	}

	public void addAllowanceBoundary(char cLowerBound, char cUpperBound) {
		mvtAllowance.addElement(new char[]{cLowerBound, cUpperBound});
	}

	public void removeAllowanceBoundary(int iIndex) {
		mvtAllowance.removeElementAt(iIndex);
	}

	public int getAllowanceBoundaryCount() {
		return mvtAllowance.size();
	}

	public char getLowerAllowanceBoundary(int iIndex) {
		return ((char[]) mvtAllowance.elementAt(iIndex))[0];
	}

	public char getUpperAllowanceBoundary(int iIndex) {
		return ((char[]) mvtAllowance.elementAt(iIndex))[1];
	}

	public String getAllowance() {
		return formatBoundary(mvtAllowance);
	}

	public int getAutoCorrectMode() {
		return miAutoCorrectMode;
	}

	public void setAutoCorrectMode(int iAutoCorrectMode) {
		miAutoCorrectMode = iAutoCorrectMode;
	}

	public void insertString(int iOffset, String strInsert, AttributeSet attrib) throws BadLocationException {
		if (strInsert == null || strInsert.length() == 0) {
			// Empty and null insertions skip every check.
			super.insertString(iOffset, strInsert, attrib);
			return;
		}
		// Case is corrected before checking, e.g. in upper case mode with the allowance "A-Z" a
		// typed 'a' is accepted as 'A'.
		strInsert = autoCorrect(iOffset, strInsert);
		for (int i = 0; i < strInsert.length(); i++) {
			// One refused character drops the whole insertion.
			if (!isAccepted(strInsert.charAt(i))) return;
		}
		if (mstrMask != null) {
			String strText = getText(0, getLength());
			// A single character typed at the end may skip the mask's literal characters
			if (iOffset == strText.length() && strInsert.length() == 1) {
				// e.g. mask "99/99/9999", text "12": typing '3' inserts "/3", while typing '/'
				// stops the scan at the '/' and inserts it alone. Only a single character at the
				// end gets this, so pasted text must carry its own literals.
				StringBuffer strLiteral = new StringBuffer();
				int iPos = iOffset;
				while (iPos < mstrMask.length() && !isMaskSymbol(mstrMask.charAt(iPos)) && mstrMask.charAt(iPos) != strInsert.charAt(0)) {
					strLiteral.append(mstrMask.charAt(iPos++));
				}
				if (iPos < mstrMask.length() && matchMask(mstrMask.charAt(iPos), strInsert.charAt(0))) strInsert = strLiteral + strInsert;
			}
			// The result must match the mask from the start and may be shorter, e.g. "12/0" fits
			// "99/99/9999"; a text longer than the mask never fits.
			if (!matchMask(strText.substring(0, iOffset) + strInsert + strText.substring(iOffset))) return;
		}
		super.insertString(iOffset, strInsert, attrib);
	}

	/**
	 * Accepted when no filter range holds it and, if allowance ranges exist, one of them does
	 */
	protected boolean isAccepted(char c) {
		if (inBoundary(mvtFilter, c)) return false;
		return mvtAllowance.size() == 0 || inBoundary(mvtAllowance, c);
	}

	protected String autoCorrect(int iOffset, String strInsert) throws BadLocationException {
		switch (miAutoCorrectMode) {
			case AUTO_CORRECT_UPPER:
				return strInsert.toUpperCase();
			case AUTO_CORRECT_LOWER:
				return strInsert.toLowerCase();
			case AUTO_CORRECT_CAPITAL:
				// The first letter of each word is put in upper case
				StringBuffer str = new StringBuffer(strInsert);
				// The character before the insertion decides the first one; at the start of the
				// text it counts as following a space.
				char cPrevious = iOffset > 0 ? getText(iOffset - 1, 1).charAt(0) : ' ';
				for (int i = 0; i < str.length(); i++) {
					// Only letters after whitespace are raised; all other letters stay as typed.
					if (Character.isWhitespace(cPrevious)) str.setCharAt(i, Character.toUpperCase(str.charAt(i)));
					cPrevious = str.charAt(i);
				}
				return str.toString();
			default:
				return strInsert;
		}
	}

	protected boolean matchMask(String strText) {
		if (strText.length() > mstrMask.length()) return false;
		for (int i = 0; i < strText.length(); i++) {
			char cMask = mstrMask.charAt(i);
			if (isMaskSymbol(cMask) ? !matchMask(cMask, strText.charAt(i)) : cMask != strText.charAt(i)) return false;
		}
		return true;
	}

	protected static boolean isMaskSymbol(char cMask) {
		return cMask == '9' || cMask == 'c' || cMask == 'a' || cMask == 'x';
	}

	protected static boolean matchMask(char cMask, char c) {
		switch (cMask) {
			case '9':
				return Character.isDigit(c);
			case 'c':
				return Character.isLetter(c);
			case 'a':
				return Character.isLetterOrDigit(c);
			case 'x':
				// x takes any non-control character, space included.
				return !Character.isISOControl(c);
			default:
				return cMask == c;
		}
	}

	protected static boolean inBoundary(Vector vtBoundary, char c) {
		for (int i = 0; i < vtBoundary.size(); i++) {
			char[] cBound = (char[]) vtBoundary.elementAt(i);
			// Both bounds are inclusive.
			if (c >= cBound[0] && c <= cBound[1]) return true;
		}
		return false;
	}

	/**
	 * Reads "1,3,7,12,c,g,k,m-p" into ranges: a one-character item is that character, a longer
	 * number is a character code, "-" joins the bounds of a range.
	 */
	protected static Vector parseBoundary(String strPattern) {
		Vector vtBoundary = new Vector();
		if (strPattern == null) return vtBoundary;
		String[] strItem = strPattern.split(",");
		for (int i = 0; i < strItem.length; i++) {
			String str = strItem[i].trim();
			if (str.length() == 0) continue;
			// The search starts at index 1, so a leading '-' is the character itself; "48-57"
			// gives the codes of '0' to '9'.
			int iDash = str.indexOf('-', 1);
			char cLower = toBoundChar(iDash > 0 ? str.substring(0, iDash) : str);
			char cUpper = iDash > 0 ? toBoundChar(str.substring(iDash + 1)) : cLower;
			// Reversed bounds are swapped, so "z-a" equals "a-z".
			vtBoundary.addElement(cLower <= cUpper ? new char[]{cLower, cUpper} : new char[]{cUpper, cLower});
		}
		return vtBoundary;
	}

	private static char toBoundChar(String str) {
		str = str.trim();
		// A single digit is that character, so "1" is '1' while "12" is the code 12.
		if (str.length() == 1) return str.charAt(0);
		// A longer item that is not a number throws NumberFormatException out of setFilter or
		// setAllowance.
		return (char) Integer.parseInt(str);
	}

	protected static String formatBoundary(Vector vtBoundary) {
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < vtBoundary.size(); i++) {
			char[] cBound = (char[]) vtBoundary.elementAt(i);
			if (i > 0) str.append(',');
			str.append(formatBoundChar(cBound[0]));
			if (cBound[1] != cBound[0]) str.append('-').append(formatBoundChar(cBound[1]));
		}
		return str.toString();
	}

	private static String formatBoundChar(char c) {
		// Characters that the pattern syntax uses or cannot show are written as their code
		if (c == ',' || c == '-' || c <= ' ') return String.valueOf((int) c);
		return String.valueOf(c);
	}
}
