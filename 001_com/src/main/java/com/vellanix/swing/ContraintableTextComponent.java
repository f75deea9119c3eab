package com.vellanix.swing;

/**
 * Input constraints for a text control: editability, max length, mask, filter and allowance
 * ranges, each range a lower and upper char bound.
 */
public interface ContraintableTextComponent {
	/**
	 * edit mode editable
	 */
	public void setEditable(boolean editable);

	/**
	 * set max length input (default:unlimit-text)
	 * if max length inside allowable scope then length of input text can't exceed this length
	 * @param maxLength int
	 */
	public void setMaxLength(int maxLength);

	/**
	 * define max length available input
	 * if user want to know max length input text
	 */
	public int getMaxLength();

	/**
	 * set mask constraint
	 * mask symbols:
	 * 9 - number
	 * c - character
	 * a - alphanumeric
	 * x - printable character
	 * @param maskPattern String
	 */
	public void setMask(String maskPattern);

	/**
	 * define masking string description
	 */
	public String getMask();

	/**
	 * set filter pattern string. the string construct from two terms:
	 * 1. number(s) or number_range
	 * 		ex: 1,2,3 and/or 10-20
	 * 2. character(s) or char_range
	 * 		ex: a,b,c and/or x-z
	 * example for filter pattern string: "1,3,7,12,c,g,k,m-p,v,y"
	 */
	public void setFilter(String filterPattern);

	/**
	 * add filter boundary
	 * @param lowerBound char
	 * @param upperBound char
	 */
	public void addFilterBoundary(char lowerBound, char upperBound);

	/**
	 * remove current filter boundary item
	 * the index 0-based
	 */
	public void removeFilterBoundary(int index);

	/**
	 * get count filter boundary items
	 * return count of filter boundary items
	 */
	public int getFilterBoundaryCount();

	/**
	 * get first filter boundary item
	 * @param index int
	 * @return char
	 */
	public char getLowerFilterBoundary(int index);

	/**
	 * get last filter boundary item
	 * @param index int
	 * @return char
	 */
	public char getUpperFilterBoundary(int index);

	/**
	 * define filter description
	 */
	public String getFilter();

	/**
	 * set allowance pattern string. the string constructed from two terms:
	 * 1. number(s) or number_range
	 * 		ex: 1,2,3 and/or 10-20
	 * 2. character(s) or char_range
	 * 		ex: a,b,c and/or x-z
	 * example for allowance pattern string: "1,3,7,12,c,g,k,m-p,v,y"
	 */
	public void setAllowance(String allowancePattern);

	/**
	 * add allowance boundary
	 * @param lowerBound char
	 * @param upperBound char
	 */
	public void addAllowanceBoundary(char lowerBound, char upperBound);

	/**
	 * remove current allowance boundary item
	 * the index 0-based
	 */
	public void removeAllowanceBoundary(int index);

	/**
	 * get count allowance boundary items
	 * return count of allowance boundary items
	 */
	public int getAllowanceBoundaryCount();

	/**
	 * get first allowance boundary item
	 * @param index int
	 * @return char
	 */
	public char getLowerAllowanceBoundary(int index);

	/**
	 * get last allowance boundary item
	 * @param index int
	 * @return char
	 */
	public char getUpperAllowanceBoundary(int index);

	/**
	 * define allowance description
	 */
	public String getAllowance();

	/**
	 * The meaning of the returned mode values is left to each implementation.
	 */
	public int getAutoCorrectMode();

	public void setAutoCorrectMode(int autoCorrect);

}
