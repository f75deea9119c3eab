/*
 * Button that opens a popup menu just under itself when clicked, with a small drawn arrow icon to
 * the right of its text.
 */
package com.vellanix.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class JXPopupButton extends JButton implements ActionListener {

	public JPopupMenu popupMenu;
	
	public JXPopupButton() {
		super();
		
		popupMenu = new JPopupMenu();
		
		addActionListener(this);
		
		setIcon(new PopupIcon());
		// The text sits left of the icon, so the arrow shows on the right.
		setHorizontalTextPosition(JButton.LEFT);
	}

	public JXPopupButton(String s) {
		this();
		setText(s);
	}
	
	public void addMenuItem(JMenuItem mnu) {
		popupMenu.add(mnu);
	}

	public void actionPerformed(ActionEvent e) {
        // Shown at the button's bottom-left corner, using whatever menu is current, including one
        // set through setPopupMenu.
        popupMenu.show(this, 0, this.getHeight());
	}
	
   public void setEnabled(boolean bEnabled){ 
      // Hides an open menu so it can't be used while the button is disabled.
      if(bEnabled==false)
         popupMenu.setVisible(false); 
      super.setEnabled(bEnabled); 
   } 

	
    class PopupIcon implements Icon {

		public int getIconWidth() {
			return 10;
		}

		public int getIconHeight() {
			return 5;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
            // Draws a 10 by 5 downward triangle through (0,0), (4,5) and (9,0); translating back
            // restores the origin for later painting.
            g.translate(x, y);
            g.setColor(Color.black);
            int[] xpoints = {0, 4, 9}; int[] ypoints = {0, 5, 0};
            g.fillPolygon(xpoints, ypoints, 3);
            g.translate(-x, -y);
		}
    }
    
    public void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}
    
    public JPopupMenu getPopupMenu() {
		return popupMenu;
	}	
	
}
