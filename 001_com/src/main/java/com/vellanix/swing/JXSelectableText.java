package com.vellanix.swing;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Fid text field with button choose
 */
public class JXSelectableText extends JXText {

    /**
     * The button is a child component of the field itself and is positioned by hand, so it depends
     * on the resize listener rather than a layout manager.
     */
    private JButton btnFile = new JButton("...");

    public JXSelectableText() {
        super();
        jbInit();
    }

    /**
     * Init widget
     */
    private void jbInit() {
        add(btnFile);
        // With width w the button spans x from w-21 to w-3, 18 pixels wide; the 18-pixel right
        // inset in getBorder keeps text from running under it.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                // keep the button docked at the right edge of the field
                btnFile.setBounds(getBounds().width - 21, 2, 18, getBounds().height - 5);
            }
        });
    }

    /**
     * @return the choose button
     */
    public JButton getChooseButton() {
        return btnFile;
    }

    /**
     * @return Border with room reserved for the choose button
     */
    public Border getBorder() {
        Border bdr = super.getBorder();
        // With no base border nothing is reserved, so text may run under the button.
        if (bdr == null) return bdr;
        return new CompoundBorder(bdr, new EmptyBorder(0, 0, 0, 18));
    }

    /**
     * @param enabled whether the field and its button are enabled
     */
    public void setEnabled(boolean enabled) {
        // The button follows the field so it cannot be used while the field is disabled.
        super.setEnabled(enabled);
        btnFile.setEnabled(enabled);
    }

}
