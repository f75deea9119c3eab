/*
 * A toggle button that can snapshot its selected state, report whether that state has changed
 * since and roll it back, exchange its state as the strings "true" or "false", and optionally pass
 * focus on when Enter is pressed.
 */
package com.vellanix.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JToggleButton;

public class JXToggleButton extends JToggleButton implements TrackChangeListener, ControlableValue{
	public boolean bCurrentValue = false;
	private boolean bStored = false;
	private boolean nextFocusOnEnter = false;

public JXToggleButton(){
	super();
	addKeyListener( new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			handleKeyPressed(e);
		}
	});
   }
public JXToggleButton(String text){
   super(text);
   addKeyListener( new KeyAdapter() {
	   public void keyPressed(KeyEvent e) {
		   handleKeyPressed(e);
	   }
	});
   }
	/**
	 * Until backup is called, restore does nothing and isChanged returns false. restore also
	 * clears the snapshot, so a second restore does nothing.
	 */
	public void backup(){
	  bCurrentValue = this.isSelected();
	  bStored = true;
	}
	public boolean getBackupData(){
	   return bCurrentValue;
	}

	public void restore(){
	  if(!bStored) return;
	  this.setSelected(bCurrentValue);
	  clearBackup();
	}

	public boolean isChanged(){
	   if(!bStored) return false;
	   // XOR is true only when the two states differ: stored true and now false gives true.
	   return (bCurrentValue ^ isSelected());
	}
	public void clearBackup(){
	   bStored = false;
	}
	private void handleKeyPressed(KeyEvent e){
		if(e.getKeyCode()== KeyEvent.VK_ENTER && getNextFocusOnEnter()){
			transferFocus();
			return;
		}
	}
	public void setNextFocusOnEnter(boolean nextFocusOnEnter){
		this.nextFocusOnEnter = nextFocusOnEnter;
	}
	public boolean getNextFocusOnEnter(){
		return nextFocusOnEnter;
	}

	public void setValue (Object objValue) {
		if (objValue== null) {
			this.setSelected(false);
		} else {
			// Only text equal to "true", ignoring case, selects the button; "yes" or "1" unselects
			// it.
			this.setSelected(Boolean.valueOf(objValue.toString()).booleanValue());
		}
	}
	public Object getValue () {
		return Boolean.valueOf(this.isSelected()).toString();
	}
	public Object getDisplayValue (Object objValue) {
		return objValue;
	}
}
