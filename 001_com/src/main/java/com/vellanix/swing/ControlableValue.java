/*
 * Declares how a control stores a value and turns values into display form.
 */
package com.vellanix.swing;

public interface ControlableValue {
	public void setValue(Object obj);
	public Object getValue();
	public Object getDisplayValue(Object obj);
}
