package com.vellanix.thread;

/**
 * Types of thread parameters; the definition of a ParameterDefinition depends on its type
 */
public class ParameterType
{
	/** Text box; definition: the maximum length */
	public static final String PARAM_TEXTBOX_MAX = "TextBoxMax";
	/** Text box; definition: the mask (9 number, c character, a alphanumeric, x printable) */
	public static final String PARAM_TEXTBOX_MASK = "TextBoxMask";
	/** Text box; definition: the filter pattern of the characters refused, such as FILTER_REGULAR */
	public static final String PARAM_TEXTBOX_FILTER = "TextBoxFilter";
	/** Multi-line text; definition: the maximum length */
	public static final String PARAM_TEXTAREA_MAX = "TextAreaMax";
	/** Password box; definition: the maximum length */
	public static final String PARAM_PASSWORD = "Password";
	/** Combo box; definition: the Vector of its values */
	public static final String PARAM_COMBOBOX = "ComboBox";
	/** Table; definition: the Vector of the ParameterDefinition of its columns; value: Vector of rows */
	public static final String PARAM_TABLE = "Table";

	/** Filter of a name such as a host: the punctuation a name never holds */
	public static final String FILTER_REGULAR = "!-+,/,:-@,[-^,`,{-~";
}
