package com.vellanix.swing;

import bsh.Interpreter;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.Transmitter;
import com.vellanix.dictionary.DefaultDictionary;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.dictionary.ErrorDictionary;
import com.vellanix.util.AppException;
import com.vellanix.util.CollectionUtil;
import com.vellanix.util.DateUtil;
import com.vellanix.util.Global;
import com.vellanix.util.NumberUtil;
import com.vellanix.util.StringUtil;
import com.vellanix.util.UrlUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Builds forms from XML definitions and validates the data entered into them.
 */
public class FormAssistant {

    private UIConfigurable form;
    
    private DDTP responseComboData;

    /**
     * Create new instance of FormAssistant class
     *
     * @param   form            The form the FormAssistant is assisting on
     */
    public FormAssistant(UIConfigurable form) {
        this.form = form;
    }
    /**
     * Action listener. Validates the source control immediately when it fires an action.
     */
    private ActionListener mlsnAction = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // Validation runs only when this assistant was built for a form, since the
            // definitions, config and dictionaries all come from that form.
            if (form != null) {
                // The control name is the key into the definition map, so controls without a
                // registered name are ignored.
                JComponent cmp = (JComponent) e.getSource();
                try {
                    DictionaryNode ndDefinition = (DictionaryNode) form.getFormData().mmapControlDefinition.get(cmp.getName());
                    if (ndDefinition != null) {
                        // A new interpreter is created for each event, so scripts in immediate
                        // validation do not share state with a full-form validation.
                        Interpreter interpreter = createValidationInterpreter(cmp.getParent(), form.getFormData(), form.getConfig(), form.getDictionary(), ErrorDictionary.getDictionary(ErrorDictionary.getCurrentLanguage()));
                        validateField(cmp.getParent(), ndDefinition, form.getFormData(), form.getDictionary(), ErrorDictionary.getDictionary(ErrorDictionary.getCurrentLanguage()), interpreter);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Focus listener. Validates the source control immediately when it permanently loses focus.
     */
    private FocusListener mlsnFocus = new FocusListener() {

        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            if (form != null) {
                // Temporary focus loss (for example, switching windows or opening a popup) is
                // ignored, so that validation fires only when the user really leaves the field.
                if (!e.isTemporary()) {
                    JComponent cmp = (JComponent) e.getSource();
                    try {
                        DictionaryNode ndDefinition = (DictionaryNode) form.getFormData().mmapControlDefinition.get(cmp.getName());
                        if (ndDefinition != null) {
                            Interpreter interpreter = createValidationInterpreter(cmp.getParent(), form.getFormData(), form.getConfig(), form.getDictionary(), ErrorDictionary.getDictionary(ErrorDictionary.getCurrentLanguage()));
                            validateField(cmp.getParent(), ndDefinition, form.getFormData(), form.getDictionary(), ErrorDictionary.getDictionary(ErrorDictionary.getCurrentLanguage()), interpreter);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Apply common attributes of a component
     *
     * @param   cmp                     The component which the common attributes are applied to
     * @param   ndLayoutElement         The layout element node, which includes the common attributes
     * @exception   Exception           If there are any error
     */
    private void applyCommonAttribute(JComponent cmp, DictionaryNode ndLayoutElement) throws Exception {
        // Set border......
        DictionaryNode ndBorder = ndLayoutElement.getChildIgnoreCase("Border");
        if (ndBorder != null) {
            String strBorder = ndBorder.getValue();
            // An empty Border value leaves the component's existing border untouched, whereas NULL
            // removes it.
            if (!strBorder.equals("")) {
                Border bdrInner = null;
                if (strBorder.equalsIgnoreCase("RAISED")) {
                    bdrInner = Skin.BORDER_RAISED;
                } else if (strBorder.equalsIgnoreCase("LOWRED")) {
                    bdrInner = Skin.BORDER_LOWRED;
                } else if (strBorder.equalsIgnoreCase("ETCHED")) {
                    bdrInner = Skin.BORDER_ETCHED;
                } else if (strBorder.equalsIgnoreCase("NULL")) {
                    bdrInner = null;
                } else {
                    // An unknown border name is a definition error and throws even in lenient
                    // mode, since this runs outside createControl.
                    throw new Exception("Border with type " + strBorder + " is not supported, at " + ndBorder.getTrace());
                }
                // Apply if border valid
                if (bdrInner != null) {
                    // Get the title alignment
                    String strTitleAlign = ndLayoutElement.getStringIgnoreCase("TitleAlign");
                    // Alignment and position default to CENTER and TOP when missing or
                    // unrecognised.
                    int iAlign;
                    if (strTitleAlign.equalsIgnoreCase("LEFT")) {
                        iAlign = TitledBorder.LEFT;
                    } else if (strTitleAlign.equalsIgnoreCase("RIGHT")) {
                        iAlign = TitledBorder.RIGHT;
                    } else {
                        iAlign = TitledBorder.CENTER;
                    }
                    // Get the title position
                    String strTitlePosition = ndLayoutElement.getStringIgnoreCase("TitlePosition");
                    int iPosition;
                    if (strTitlePosition.equalsIgnoreCase("ABOVE_TOP")) {
                        iPosition = TitledBorder.ABOVE_TOP;
                    } else if (strTitlePosition.equalsIgnoreCase("ABOVE_BOTTOM")) {
                        iPosition = TitledBorder.ABOVE_BOTTOM;
                    } else if (strTitlePosition.equalsIgnoreCase("BELOW_TOP")) {
                        iPosition = TitledBorder.BELOW_TOP;
                    } else if (strTitlePosition.equalsIgnoreCase("BELOW_BOTTOM")) {
                        iPosition = TitledBorder.BELOW_BOTTOM;
                    } else if (strTitlePosition.equalsIgnoreCase("BOTTOM")) {
                        iPosition = TitledBorder.BOTTOM;
                    } else {
                        iPosition = TitledBorder.TOP;
                    }
                    // Create the titled border
                    TitledBorder bdr = new TitledBorder(bdrInner, "", iAlign, iPosition);
                    // Apply border skin
                    Skin.applyBorderSkin(bdr);
                    // Apply the border
                    cmp.setBorder(bdr);
                } else {
                    cmp.setBorder(bdrInner);
                }
            }
        }
        // Set maximum size
        DictionaryNode nd = ndLayoutElement.getChildIgnoreCase("MaximumSize");
        if (nd != null) {
            // Missing width or height defaults to 0; it is not left as the current size.
            Dimension dm = new Dimension(getIntegerValue(nd, "w", 0), getIntegerValue(nd, "h", 0));
            cmp.setMaximumSize(dm);
        }
        // Set minimum size
        nd = ndLayoutElement.getChildIgnoreCase("MinimumSize");
        if (nd != null) {
            Dimension dm = new Dimension(getIntegerValue(nd, "w", 0), getIntegerValue(nd, "h", 0));
            cmp.setMinimumSize(dm);
        }
        // Set preferred size
        nd = ndLayoutElement.getChildIgnoreCase("PreferredSize");
        if (nd != null) {
            Dimension dm = new Dimension(getIntegerValue(nd, "w", 0), getIntegerValue(nd, "h", 0));
            cmp.setPreferredSize(dm);
        }
        // Set bound......
        nd = ndLayoutElement.getChildIgnoreCase("Bound");
        if (nd != null) {
            // Bound is only useful in a null layout. Missing parts default to x=10, y=10, w=100
            // and h=100.
            cmp.setBounds(getIntegerValue(nd, "x", 10), getIntegerValue(nd, "y", 10), getIntegerValue(nd, "w", 100), getIntegerValue(nd, "h", 100));
        }
        // Set Enable
        if (ndLayoutElement.getChildIgnoreCase("Enable") != null) {
            // These flags are applied only when the child exists. Any integer other than 0 means
            // true, and a present but non-numeric value also means true.
            cmp.setEnabled(getIntegerValue(ndLayoutElement, "Enable", 1) != 0);
        }
        // Set Focusable
        if (ndLayoutElement.getChildIgnoreCase("Focusable") != null) {
            cmp.setFocusable(getIntegerValue(ndLayoutElement, "Focusable", 1) != 0);
        }
        // Set Opaque
        if (ndLayoutElement.getChildIgnoreCase("Opaque") != null) {
            cmp.setOpaque(getIntegerValue(ndLayoutElement, "Opaque", 1) != 0);
        }
        // Set Autoscroll
        if (ndLayoutElement.getChildIgnoreCase("Autoscroll") != null) {
            cmp.setAutoscrolls(getIntegerValue(ndLayoutElement, "Autoscroll", 1) != 0);
        }
        // Set background......
        nd = ndLayoutElement.getChildIgnoreCase("Background");
        if (nd != null) {
            // Colour parts default to 0 and must lie in 0 to 255, or the Color constructor throws.
            Color c = new Color(getIntegerValue(nd, "r", 0), getIntegerValue(nd, "g", 0), getIntegerValue(nd, "b", 0));
            cmp.setBackground(c);
        }
        // Set foreground......
        nd = ndLayoutElement.getChildIgnoreCase("Foreground");
        if (nd != null) {
            Color c = new Color(getIntegerValue(nd, "r", 0), getIntegerValue(nd, "g", 0), getIntegerValue(nd, "b", 0));
            cmp.setForeground(c);
        }
    }

    public Object createControl(Class cls, Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        return createControl(cls, wnd, ndControl, bCreateOnError, false, false);
    }

    /**
     * Create a control, based on the XML DictionaryNode. The control is obtained from the form method or
     * the class named in the definition; an error is raised if the value is invalid, unless bCreateOnError
     * is set, in which case a default instance of the control type is created.
     *
     * @param	cls				  	The class of the being-constructed instance must be assignable in that class type. For example,
     *								if cls is JCombo class, the actual constructed instance must be JCombo
     *								or its sub-class
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	If true, when an error occurs
     *								within creating, a default instance of the control class type shall be constructed and
     *								continue the process. If false,
     *								when an error occurs during creating, it will simply raise an exception and stop creating
     *								process
     * @param	bDenyDefaultCreation If true, when it does not have any instructions on creating (class or method is empty),
     *								it shall return null instead of a default instance creation (same as the cls parameter)
     * @param	bErrorWhenNull   	Only use when bDenyDefaultCreation is true, set the return null behaviour
     * 								If the bErrorWhenNull is true, when it does not have any instructions on creating, it shall raise
     *								an exception. Else, return null instead of a default instance creation
     * @return						Which is assignable to cls type.
     * @exception 	Exception		There are any error......
     */
    private Object createControl(Class cls, Component wnd, DictionaryNode ndControl, boolean bCreateOnError, boolean bDenyDefaultCreation, boolean bErrorWhenNull) throws Exception {
        // Lookup order is Method first, then Class, then a default instance. A non-empty Method
        // wins even if Class is also given.
        try {
            DictionaryNode ndMethod = ndControl.getChildIgnoreCase("Method");
            if (ndMethod != null) {
                String strMethod = ndMethod.getValue();
                if (!strMethod.equals("")) {
                    try {
                        // Only a public no-argument method on the form's runtime class is found.
                        Method method = wnd.getClass().getMethod(strMethod);
                        Object obj = method.invoke(wnd);
                        if (obj == null) {
                            throw new Exception("Can not create control " + ndControl.mstrName + ", Method '" + strMethod + "' return null value, at " + ndMethod.getTrace());
                        }
                        // The result must be assignable to cls, so the caller's cast after this
                        // method cannot fail on the normal path.
                        if (!cls.isAssignableFrom(obj.getClass())) {
                            throw new Exception("Can not create control " + ndControl.mstrName + ", Method '" + strMethod + "' does not return a " + cls.getName() + ", at " + ndMethod.getTrace());
                        }
                        return obj;
                    } catch (NoSuchMethodException ex) {
                        throw new Exception("Can not create control " + ndControl.mstrName + ", Method '" + strMethod + "' is not defined in this form, at " + ndMethod.getTrace());
                    }
                }
            }

            DictionaryNode ndClass = ndControl.getChildIgnoreCase("Class");
            if (ndClass != null) {
                String strClass = ndClass.getValue();
                if (!strClass.equals("")) {
                    // Class.forName uses this class's loader, and the class needs a public
                    // no-argument constructor.
                    Object obj = Class.forName(strClass).newInstance();
                    if (!cls.isAssignableFrom(obj.getClass())) {
                        throw new Exception("Can not create control " + ndControl.mstrName + ", class '" + strClass + "' is not a " + cls.getName() + ", at " + ndClass.getTrace());
                    }
                    return obj;
                }
            }

            // Panels and user-defined controls use this flag. Panels get null and build their own
            // default; user-defined controls must name a class or method.
            if (bDenyDefaultCreation) {
                if (bErrorWhenNull) {
                    throw new Exception("Class or method have to be supplied to create this control, at " + ndControl.getTrace());
                } else {
                    return null;
                }
            } else {
                return cls.newInstance();
            }
        } catch (Exception e) {
            // In lenient mode any failure is printed and replaced by a default cls instance. If
            // cls cannot be instantiated (an abstract JComponent, for example), a placeholder
            // JButton labelled with the class name is returned instead. A caller that casts to a
            // narrower type can then fail with ClassCastException.
            if (bCreateOnError) {
                e.printStackTrace();
                try {
                    return cls.newInstance();
                } catch (Exception ex) {
                    return new JButton(cls.getName());
                }
            } else {
                // In strict mode the original exception is rethrown unchanged, so its message
                // keeps the definition trace.
                throw e;
            }
        }
    }

    /**
     * Create a JEditorPane control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JEditorPane having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createEditorPaneControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JEditorPane cmp = (JEditorPane) createControl(JEditorPane.class, wnd, ndControl, bCreateOnError);
        // Editable
        cmp.setEditable(getIntegerValue(ndControl, "Editable", 1) != 0);
        // Content type
        String strContentType = ndControl.getStringIgnoreCase("ContentType");
        if (!strContentType.equals("")) {
            cmp.setContentType(strContentType);
        }
        return cmp;
    }

    /**
     * Create a JTextPane control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JTextPane having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createTextPaneControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JTextPane cmp = (JTextPane) createControl(JTextPane.class, wnd, ndControl, bCreateOnError);
        // Editable
        cmp.setEditable(getIntegerValue(ndControl, "Editable", 1) != 0);
        // Content type
        String strContentType = ndControl.getStringIgnoreCase("ContentType");
        if (!strContentType.equals("")) {
            cmp.setContentType(strContentType);
        }
        return cmp;
    }

    /**
     * Create a JMenuBar control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JMenuBar having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createMenuBarControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JMenuBar cmp = (JMenuBar) createControl(JMenuBar.class, wnd, ndControl, bCreateOnError);
        return cmp;
    }

    /**
     * Create a JPopupMenu control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JPopupMenu having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createPopupMenuControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JPopupMenu cmp = (JPopupMenu) createControl(JPopupMenu.class, wnd, ndControl, bCreateOnError);
        return cmp;
    }

    /**
     * Apply text control
     *
     * @param   cmp                 Help: see createControl method
     * @param	ndControl			Help: see createControl method
     */
    public void applyTextControl(ContraintableTextComponent cmp, DictionaryNode ndControl) throws Exception {
        // Editable
        cmp.setEditable(getIntegerValue(ndControl, "Editable", 1) != 0);
        // Mask
        String strMask = ndControl.getStringIgnoreCase("Mask");
        if (!strMask.equals("")) {
            cmp.setMask(strMask);
        }
        // MaxLength
        String strMaxLength = ndControl.getStringIgnoreCase("MaxLength");
        if (!strMaxLength.equals("")) {
            // MaxLength must be a plain integer; unlike other numeric attributes, bad text here
            // throws.
            cmp.setMaxLength(Integer.parseInt(strMaxLength));
        }
        // Allow
        DictionaryNode ndAllow = ndControl.getChildIgnoreCase("Allow");
        if (ndAllow != null) {
            // The Allow value is a whole allowance string; each child node adds a character range
            // named like 'a'-'z', 48-57 or a single 'x'.
            String strAllow = ndAllow.getValue();
            if (strAllow != null && !strAllow.equals("")) {
                cmp.setAllowance(strAllow);
            }
            Vector vtAllow = ndAllow.getChildList();
            for (int iIndex = 0; iIndex < vtAllow.size(); iIndex++) {
                ndAllow = (DictionaryNode) vtAllow.elementAt(iIndex);
                // The child's node name holds the range. Splitting on '-' means a '-' character
                // itself can only be given by its number, for example 45.
                String[] str = StringUtil.toStringArray(ndAllow.mstrName, "-");
                if (str.length > 1) {
                    int iLower = 0;
                    if (NumberUtil.isNumber(str[0])) {
                        iLower = Integer.parseInt(str[0]);
                    } else if (str[0].length() == 3 && str[0].startsWith("'") && str[0].endsWith("'")) {
                        iLower = str[0].charAt(1);
                    } else {
                        throw new Exception("Format of char range boundary should be |[char]-[char]| or |[char]|. For example: 'a'-'z', 49-99, 'a'-99, 'a' ..., at " + ndAllow.getTrace());
                    }
                    int iUpper = 0;
                    if (NumberUtil.isNumber(str[1])) {
                        iUpper = Integer.parseInt(str[1]);
                    } else if (str[1].length() == 3 && str[1].startsWith("'") && str[1].endsWith("'")) {
                        iUpper = str[1].charAt(1);
                    } else {
                        throw new Exception("Format of char range boundary should be |[char]-[char]| or |[char]|. For example: 'a'-'z', 49-99, 'a'-99, 'a' ..., at " + ndAllow.getTrace());
                    }
                    // Bounds may be given in either order and are swapped so the smaller comes
                    // first. For example 'z'-'a' becomes 'a'-'z'.
                    if (iUpper > iLower) {
                        cmp.addAllowanceBoundary((char) iLower, (char) iUpper);
                    } else {
                        cmp.addAllowanceBoundary((char) iUpper, (char) iLower);
                    }
                } else {
                    int iValue = 0;
                    if (NumberUtil.isNumber(str[0])) {
                        iValue = Integer.parseInt(str[0]);
                    } else if (str[0].length() == 3 && str[0].startsWith("'") && str[0].endsWith("'")) {
                        iValue = str[0].charAt(1);
                    } else {
                        throw new Exception("Format of char range boundary should be |[char]-[char]| or |[char]|. For example: 'a'-'z', 49-99, 'a'-99, 'a' ..., at " + ndAllow.getTrace());
                    }
                    // A single value adds a one-character range.
                    cmp.addAllowanceBoundary((char) iValue, (char) iValue);
                }
            }
        }
        // Filter
        DictionaryNode ndFilter = ndControl.getChildIgnoreCase("Filter");
        if (ndFilter != null) {
            // Filter works like Allow: its own value sets the filter string and its children add
            // ranges.
            String strFilter = ndFilter.getValue();
            if (strFilter != null && !strFilter.equals("")) {
                cmp.setFilter(strFilter);
            }
            Vector vtFilter = ndFilter.getChildList();
            for (int iIndex = 0; iIndex < vtFilter.size(); iIndex++) {
                ndFilter = (DictionaryNode) vtFilter.elementAt(iIndex);
                String[] str = StringUtil.toStringArray(ndFilter.mstrName, "-");
                if (str.length > 1) {
                    int iLower = 0;
                    if (NumberUtil.isNumber(str[0])) {
                        iLower = Integer.parseInt(str[0]);
                    } else if (str[0].length() == 3 && str[0].startsWith("'") && str[0].endsWith("'")) {
                        iLower = str[0].charAt(1);
                    } else {
                        throw new Exception("Format of char range boundary should be |[char]-[char]| or |[char]|. For example: 'a'-'z', 49-99, 'a'-99, 'a' ..., at " + ndFilter.getTrace());
                    }
                    int iUpper = 0;
                    if (NumberUtil.isNumber(str[1])) {
                        iUpper = Integer.parseInt(str[1]);
                    } else if (str[1].length() == 3 && str[1].startsWith("'") && str[1].endsWith("'")) {
                        iUpper = str[1].charAt(1);
                    } else {
                        throw new Exception("Format of char range boundary should be |[char]-[char]| or |[char]|. For example: 'a'-'z', 49-99, 'a'-99, 'a' ..., at " + ndFilter.getTrace());
                    }
                    if (iUpper > iLower) {
                        cmp.addFilterBoundary((char) iLower, (char) iUpper);
                    } else {
                        cmp.addFilterBoundary((char) iUpper, (char) iLower);
                    }
                } else {
                    int iValue = 0;
                    if (NumberUtil.isNumber(str[0])) {
                        iValue = Integer.parseInt(str[0]);
                    } else if (str[0].length() == 3 && str[0].startsWith("'") && str[0].endsWith("'")) {
                        iValue = str[0].charAt(1);
                    } else {
                        throw new Exception("Format of char range boundary should be |[char]-[char]| or |[char]|. For example: 'a'-'z', 49-99, 'a'-99, 'a' ..., at " + ndFilter.getTrace());
                    }
                    cmp.addFilterBoundary((char) iValue, (char) iValue);
                }
            }
        }
        // AutoCorrectMode
        DictionaryNode ndAutoCorrectMode = ndControl.getChildIgnoreCase("AutoCorrectMode");
        if (ndAutoCorrectMode != null) {
            String strAutoCorrectMode = ndAutoCorrectMode.getValue();
            // Unknown AutoCorrectMode values leave the control's current mode unchanged.
            if (strAutoCorrectMode.equalsIgnoreCase("UPPER")) {
                cmp.setAutoCorrectMode(MaskedDocument.AUTO_CORRECT_UPPER);
            } else if (strAutoCorrectMode.equalsIgnoreCase("LOWER")) {
                cmp.setAutoCorrectMode(MaskedDocument.AUTO_CORRECT_LOWER);
            } else if (strAutoCorrectMode.equalsIgnoreCase("CAPITAL")) {
                cmp.setAutoCorrectMode(MaskedDocument.AUTO_CORRECT_CAPITAL);
            }
        }
    }

    /**
     * Create a JXText control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXText having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createTextControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXText cmp = (JXText) createControl(JXText.class, wnd, ndControl, bCreateOnError);
        // Apply text control
        applyTextControl(cmp, ndControl);
        return cmp;
    }

    /**
     * Create a JXSelectableText control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXSelectableText having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createSelectableTextControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXSelectableText cmp = (JXSelectableText) createControl(JXSelectableText.class, wnd, ndControl, bCreateOnError);
        // Apply text control
        applyTextControl(cmp, ndControl);
        return cmp;
    }

    /**
     * Create a JXFile control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXFile having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createFileControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXFile cmp = (JXFile) createControl(JXFile.class, wnd, ndControl, bCreateOnError);
        // Apply text control
        applyTextControl(cmp, ndControl);
        // Selection mode
        DictionaryNode ndSelectionMode = ndControl.getChildIgnoreCase("SelectionMode");
        if (ndSelectionMode != null) {
            String strSelectionMode = ndSelectionMode.getValue();
            if (strSelectionMode.equalsIgnoreCase("OPEN")) {
                cmp.setSelectionMode(JXFile.MODE_OPEN);
            } else if (strSelectionMode.equalsIgnoreCase("SAVE")) {
                cmp.setSelectionMode(JXFile.MODE_SAVE);
            }
        }
        return cmp;
    }

    /**
     * Create a JXNumber control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXNumber having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createNumberControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXNumber cmp = (JXNumber) createControl(JXNumber.class, wnd, ndControl, bCreateOnError);
        // Editable
        cmp.setEditable(getIntegerValue(ndControl, "Editable", 1) != 0);
        // AllowNegative
        cmp.setNegative(getIntegerValue(ndControl, "AllowNegative", 1) != 0);
        // ShowSeparator
        cmp.show1000Separator(getIntegerValue(ndControl, "ShowSeparator", 1) != 0);
        // DataLength
        DictionaryNode ndDataLength = ndControl.getChildIgnoreCase("DataLength");
        if (ndDataLength != null) {
            // DataLength defaults to 10 digits with scale 0 when its own children are missing.
            cmp.setDataLength(getIntegerValue(ndDataLength, "Length", 10), getIntegerValue(ndDataLength, "Scale", 0));
        }
        return cmp;
    }

    /**
     * Create a JXTextArea control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXTextArea having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createTextAreaControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXTextArea cmp = (JXTextArea) createControl(JXTextArea.class, wnd, ndControl, bCreateOnError);
        // TabSize
        cmp.setTabSize(getIntegerValue(ndControl, "TabSize", 4));
        // LineWrap
        cmp.setLineWrap(getIntegerValue(ndControl, "LineWrap", 1) != 0);
        // Apply text control
        applyTextControl(cmp, ndControl);
        return cmp;
    }

    /**
     * Create a JXPassword control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXPassword having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createPasswordControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXPassword cmp = (JXPassword) createControl(JXPassword.class, wnd, ndControl, bCreateOnError);
        // Editable
        cmp.setEditable(getIntegerValue(ndControl, "Editable", 1) != 0);
        return cmp;
    }

    /**
     * Create a JXDatePlus control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXDatePlus having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createDateControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXDatePlus cmp = (JXDatePlus) createControl(JXDatePlus.class, wnd, ndControl, bCreateOnError);
        String strFormat = ndControl.getStringIgnoreCase("Format");
        if (!strFormat.equals("")) {
            cmp.setFormat(strFormat);
        }
        return cmp;
    }

    /**
     * Create a JXCheckBox control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXCheckBox having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createCheckControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXCheckBox cmp = (JXCheckBox) createControl(JXCheckBox.class, wnd, ndControl, bCreateOnError);
        // Apply icon
        applyIcon(ndControl, cmp);
        return cmp;
    }

    /**
     * Create a JButton control
     *
     * @param   wnd                 The form having the control
     * @param   rootPane            The root pane the control is within. It may be null and
     *                              is used only to set the default button
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JButton having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createButtonControl(Component wnd, JRootPane rootPane, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JButton cmp = (JButton) createControl(JButton.class, wnd, ndControl, bCreateOnError);
        // Default
        if (ndControl.getChildIgnoreCase("Default") != null && rootPane != null) {
            rootPane.setDefaultButton(cmp);
        }
        // Apply icon
        applyIcon(ndControl, cmp);
        return cmp;
    }

    /**
     * Create a JXPopupButton control
     *
     * @param   wnd                 The form having the control
     * @param   rootPane            The root pane the control is within. It may be null and
     *                              is used only to set the default button
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXPopupButton having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createPopupButtonControl(Component wnd, JRootPane rootPane, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXPopupButton cmp = (JXPopupButton) createControl(JXPopupButton.class, wnd, ndControl, bCreateOnError);
        // Default
        if (ndControl.getChildIgnoreCase("Default") != null && rootPane != null) {
            rootPane.setDefaultButton(cmp);
        }
        // Apply icon
        applyIcon(ndControl, cmp);
        return cmp;
    }

    /**
     * Create a JXCombo control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXCombo having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createComboControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXCombo cmp = (JXCombo) createControl(JXCombo.class, wnd, ndControl, bCreateOnError);
        //Column
        DictionaryNode ndColumn = ndControl.getChildIgnoreCase("Column");
        if (ndColumn != null) {
            // Combo columns are built on the popup table with the same rules as table columns.
            constructTableColumn(cmp.getPopupTable(), ndColumn);
        }
        // Display column
        cmp.getPopupTable().setDisplayIndex(getIntegerValue(ndControl, "DisplayIndex", 0));
        // Value column
        cmp.getPopupTable().setValueIndex(getIntegerValue(ndControl, "ValueIndex", 0));
        return cmp;
    }

    /**
     * Apply table control common attribute
     *
     * @param   cmp                 Help: see createControl method
     * @param	ndControl			Help: see createControl method
     */
    public void applyTableControl(VectorTable cmp, DictionaryNode ndControl) throws Exception {
        // RowSize
        cmp.setRowSize(getIntegerValue(ndControl, "RowSize", 1));
        // Column
        DictionaryNode ndColumn = ndControl.getChildIgnoreCase("Column");
        if (ndColumn != null) {
            constructTableColumn(cmp, ndColumn);
        }
        // Selection mode
        DictionaryNode ndSelectionMode = ndControl.getChildIgnoreCase("SelectionMode");
        if (ndSelectionMode != null) {
            String strSelectionMode = ndSelectionMode.getValue();
            // Unknown selection and resize modes leave the table's defaults unchanged.
            if (strSelectionMode.equalsIgnoreCase("MULTIPLE_INTERVAL")) {
                cmp.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            } else if (strSelectionMode.equalsIgnoreCase("SINGLE_INTERVAL")) {
                cmp.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            } else if (strSelectionMode.equalsIgnoreCase("SINGLE")) {
                cmp.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }
        }
        // Auto resize mode
        DictionaryNode ndAutoResizeMode = ndControl.getChildIgnoreCase("AutoResizeMode");
        if (ndAutoResizeMode != null) {
            String strAutoResizeMode = ndAutoResizeMode.getValue();
            if (strAutoResizeMode.equalsIgnoreCase("ALL_COLUMNS")) {
                cmp.setAutoResizeMode(VectorTable.AUTO_RESIZE_ALL_COLUMNS);
            } else if (strAutoResizeMode.equalsIgnoreCase("LAST_COLUMN")) {
                cmp.setAutoResizeMode(VectorTable.AUTO_RESIZE_LAST_COLUMN);
            } else if (strAutoResizeMode.equalsIgnoreCase("NEXT_COLUMN")) {
                cmp.setAutoResizeMode(VectorTable.AUTO_RESIZE_NEXT_COLUMN);
            } else if (strAutoResizeMode.equalsIgnoreCase("SUBSEQUENT_COLUMNS")) {
                cmp.setAutoResizeMode(VectorTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            } else if (strAutoResizeMode.equalsIgnoreCase("OFF")) {
                cmp.setAutoResizeMode(VectorTable.AUTO_RESIZE_OFF);
            }
        }
        // Allow select row
        if (ndControl.getChildIgnoreCase("AllowSelectRow") != null) {
            cmp.setRowSelectionAllowed(getIntegerValue(ndControl, "AllowSelectRow", 1) != 0);
        }
        // Allow select column
        if (ndControl.getChildIgnoreCase("AllowSelectColumn") != null) {
            cmp.setColumnSelectionAllowed(getIntegerValue(ndControl, "AllowSelectColumn", 1) != 0);
        }
        // Allow Delete
        if (ndControl.getChildIgnoreCase("AllowDelete") != null) {
            cmp.setAllowDelete(getIntegerValue(ndControl, "AllowDelete", 1) != 0);
        }
        // Allow Export
        if (ndControl.getChildIgnoreCase("AllowExport") != null) {
            cmp.setAllowExport(getIntegerValue(ndControl, "AllowExport", 1) != 0);
        }
        // Allow Filter
        if (ndControl.getChildIgnoreCase("AllowFilter") != null) {
            cmp.setAllowFilter(getIntegerValue(ndControl, "AllowFilter", 1) != 0);
        }
        // Allow Hide column
        if (ndControl.getChildIgnoreCase("AllowHideColumn") != null) {
            cmp.setAllowHideColumn(getIntegerValue(ndControl, "AllowHideColumn", 1) != 0);
        }
        // Allow Insert
        if (ndControl.getChildIgnoreCase("AllowInsert") != null) {
            cmp.setAllowInsert(getIntegerValue(ndControl, "AllowInsert", 1) != 0);
        }
    }

    /**
     * Create a VectorTable control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The VectorTable having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createTableControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        VectorTable cmp = (VectorTable) createControl(VectorTable.class, wnd, ndControl, bCreateOnError);
        // Apply table control
        applyTableControl(cmp, ndControl);
        return cmp;
    }

    /**
     * Create a JXCheckList control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JXCheckList having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createCheckListControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JXCheckList cmp = (JXCheckList) createControl(JXCheckList.class, wnd, ndControl, bCreateOnError);
        // Apply table control
        applyTableControl(cmp, ndControl);
        // Apply check list attributes......
        if (ndControl.getChildIgnoreCase("CheckColumn") != null) {
            // KeyColumn and ValueColumn take comma-style lists parsed by getIntegerArrayValue, so
            // a bad entry throws.
            cmp.setCheckColumn(getIntegerValue(ndControl, "CheckColumn", 0));
        }
        if (ndControl.getChildIgnoreCase("KeyColumn") != null) {
            cmp.setKeyColumn(getIntegerArrayValue(ndControl.getStringIgnoreCase("KeyColumn")));
        }
        if (ndControl.getChildIgnoreCase("ValueColumn") != null) {
            cmp.setValueColumn(getIntegerArrayValue(ndControl.getStringIgnoreCase("ValueColumn")));
        }
        return cmp;
    }

    /**
     * Update column detail of a VectorTable
     *
     * @param   tbl           		The table to be updated
     * @param	nd          		The column node XML definition
     * @exception 	Exception		There are any error
     */
    public void constructTableColumn(VectorTable tbl, DictionaryNode nd) throws Exception {
        Vector vt = nd.getChildList();
        // RowSize is grown to at least the number of declared columns, never shrunk.
        if (vt.size() > tbl.getRowSize()) {
            tbl.setRowSize(vt.size());
        }
        // Existing columns are cleared so the definition fully replaces them.
        tbl.removeAllColumn();
        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            nd = (DictionaryNode) vt.elementAt(iIndex);
            // Format
            Format fmt = null;
            // Format type
            DictionaryNode ndFormatType = nd.getChildIgnoreCase("FormatType");
            if (ndFormatType != null) {
                String strFormatType = ndFormatType.getValue();
                if (!strFormatType.equals("")) {
                    // Date and Number are the only format types; others throw. An empty Format
                    // uses the shared global format.
                    if (strFormatType.equalsIgnoreCase("Date")) {
                        String strFormat = nd.getStringIgnoreCase("Format");
                        if (strFormat.equals("")) {
                            fmt = Global.FORMAT_DATE;
                        } else {
                            fmt = new SimpleDateFormat(strFormat);
                        }
                    } else if (strFormatType.equalsIgnoreCase("Number")) {
                        String strFormat = nd.getStringIgnoreCase("Format");
                        if (strFormat.equals("")) {
                            fmt = Global.FORMAT_NUMBER;
                        } else {
                            fmt = new DecimalFormat(strFormat);
                        }
                    } else {
                        throw new Exception("Format type '" + strFormatType + "' has not been supported, at " + ndFormatType.getTrace());
                    }
                }
            }
            // The column node value is its model index, defaulting to 0 if not numeric, so two
            // unnumbered columns would share index 0.
            int iModelIndex = getIntegerValue(nd.getValue(), 0);
            // The header starts empty and is filled from the dictionary by column name in
            // updateLanguage.
            tbl.addColumn("", iModelIndex, (nd.getChildIgnoreCase("Editable") != null), fmt);
            VectorTableColumn col = tbl.getColumnEx(iModelIndex);
            // Width keeps the column's current preferred width when missing.
            col.setPreferredWidth(getIntegerValue(nd, "Width", col.getPreferredWidth()));
            String strAlign = nd.getStringIgnoreCase("Align");
            if (strAlign.equalsIgnoreCase("Left")) {
                col.setAlignment(VectorTable.ALIGN_LEFT);
            } else if (strAlign.equalsIgnoreCase("Right")) {
                col.setAlignment(VectorTable.ALIGN_RIGHT);
            } else if (strAlign.equalsIgnoreCase("Center")) {
                col.setAlignment(VectorTable.ALIGN_CENTER);
            }
            if (nd.getChildIgnoreCase("HeaderSort") != null) {
                col.setHeaderSort(getIntegerValue(nd, "HeaderSort", 1) != 0);
            }
            // The column name is the node name, used as the dictionary key for the header and as
            // the lookup key for Column.<name> rules.
            col.setName(nd.mstrName);
        }
    }

    /**
     * Create a JTree control
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JTree having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createTreeControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        JTree cmp = (JTree) createControl(JTree.class, wnd, ndControl, bCreateOnError);
        return cmp;
    }

    /**
     * Create a user defined control. A user defined control can only be constructed from a class or a form method,
     * so createControl is invoked with JComponent as the class and with bDenyDefaultCreation and bErrorWhenNull set to true.
     *
     * @param   wnd                 The form having the control
     * @param	ndControl			The XML definition of the control to be created
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JComponent having constructed
     * @exception 	Exception		There are any error
     */
    public JComponent createUserDefinedControl(Component wnd, DictionaryNode ndControl, boolean bCreateOnError) throws Exception {
        // Passing true twice means a user-defined control needs an explicit class or method;
        // lenient mode can still replace it with a default.
        return (JComponent) createControl(JComponent.class, wnd, ndControl, bCreateOnError, true, true);
    }

    /**
     * Apply icon to a control
     *
     * @param   ndControl                The instruction node
     * @param	cmp			              The AbstractButton instance to apply the icon
     * @exception 	Exception		     There are any error
     */
    public void applyIcon(DictionaryNode ndControl, AbstractButton cmp) throws Exception {
        DictionaryNode ndIcon = ndControl.getChildIgnoreCase("Icon");
        if (ndIcon != null) {
            // Icons are resolved through UrlUtil; a missing resource throws instead of showing no
            // icon.
            URL url = UrlUtil.getFileUrl(ndIcon.getValue());
            if (url == null) {
                throw new Exception("Resource " + ndIcon.getValue() + " not found");
            }
            cmp.setIcon(new ImageIcon(url));
        }
    }

    /**
     * Add a control to the FormData
     *
     * @param   wnd                 The window which uses the XML to build its UI
     * @param   rootPane            The root pane the control is within. It may be null and
     *                              is used only to set the default button
     * @param	ndControl			The XML definition of the control to be created
     * @param   vtList              The control vector, help: see FormData
     * @param   mapList             The control map, help: see FormData
     * @param   mapDefinition       The instruction map, help: see FormData
     * @param   vtAditionList       The field vector, help: see FormData
     * @param   mapAditionList      The field map, help: see FormData
     * @param   mapAditionDefinition The field instruction map, help: see FormData
     * @param   bCreateOnError      Which shall be sent into creating methods
     * @exception 	Exception		There are any error
     */
    public void addControl(Component wnd, JRootPane rootPane, DictionaryNode ndControl, Vector vtList, Map mapList, Map mapDefinition, Vector vtAditionList, Map mapAditionList, Map mapAditionDefinition, boolean bCreateOnError) throws Exception {
        // The node value is the control name and the node name is the control type. An empty name
        // is allowed and skips the duplicate check, but later empty-named controls overwrite each
        // other in the maps.
        String strName = ndControl.getValue();
        if (!strName.equals("")) {
            if (mapList.get(strName) != null) {
                throw new Exception("Control '" + strName + "' already defined, at " + ndControl.getTrace());
            }
        }
        String strType = ndControl.mstrName;
        JComponent cmp = null;
        if (strType.equalsIgnoreCase("Text")) {
            cmp = createTextControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("SelectableText")) {
            cmp = createSelectableTextControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("File")) {
            cmp = createFileControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("Number")) {
            cmp = createNumberControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("MenuBar")) {
            cmp = createMenuBarControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("PopupMenu")) {
            cmp = createPopupMenuControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("EditorPane")) {
            cmp = createEditorPaneControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("TextPane")) {
            cmp = createTextPaneControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("TextArea")) {
            cmp = createTextAreaControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("Password")) {
            cmp = createPasswordControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("Tree")) {
            cmp = createTreeControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("Date")) {
            cmp = createDateControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("Combo")) {
            cmp = createComboControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("Table")) {
            cmp = createTableControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("CheckList")) {
            cmp = createCheckListControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("Check")) {
            cmp = createCheckControl(wnd, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("Button")) {
            cmp = createButtonControl(wnd, rootPane, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("PopupButton")) {
            cmp = createPopupButtonControl(wnd, rootPane, ndControl, bCreateOnError);
        } else if (strType.equalsIgnoreCase("UserDefined")) {
            cmp = createUserDefinedControl(wnd, ndControl, bCreateOnError);
        } else {
            throw new Exception("Control '" + strName + "' with type '" + strType + "' has not been supported, at " + ndControl.getTrace());
        }
        // Common attributes are applied after type-specific creation so that border, size and
        // colour settings override the defaults of the created control.
        applyCommonAttribute(cmp, ndControl);
        cmp.setName(strName);
        vtList.addElement(cmp);
        mapList.put(strName, cmp);
        mapDefinition.put(strName, ndControl);
        // Fields......
        if (vtAditionList != null) {
            vtAditionList.addElement(cmp);
            mapAditionList.put(strName, cmp);
            mapAditionDefinition.put(strName, ndControl);
        }
        // Validation
        DictionaryNode ndValidation = ndControl.getChildIgnoreCase("Validation");
        if (ndValidation != null && ndValidation.getChildIgnoreCase("Immediately") != null) {
            // The listener is removed before it is added, so re-adding the same control definition
            // never registers it twice and never fires the same validation twice per event.
            cmp.removeFocusListener(mlsnFocus);
            cmp.addFocusListener(mlsnFocus);

            // Only these component types fire action events that trigger validation; others rely
            // on focus loss alone.
            if (cmp instanceof AbstractButton) {
                ((AbstractButton) cmp).removeActionListener(mlsnAction);
                ((AbstractButton) cmp).addActionListener(mlsnAction);
            } else if (cmp instanceof JTextField) {
                ((JTextField) cmp).removeActionListener(mlsnAction);
                ((JTextField) cmp).addActionListener(mlsnAction);
            } else if (cmp instanceof JPasswordField) {
                ((JPasswordField) cmp).removeActionListener(mlsnAction);
                ((JPasswordField) cmp).addActionListener(mlsnAction);
            } else if (cmp instanceof JComboBox) {
                ((JComboBox) cmp).removeActionListener(mlsnAction);
                ((JComboBox) cmp).addActionListener(mlsnAction);
            }
        }
        // Apply the skin
        Skin.applySkin(cmp);
    }

    /**
     * Construct a GridBagConstraints instance
     *
     * @param	ndLayoutElement	    The XML definition of the layout element
     * @exception 	Exception		There are any error
     */
    private GridBagConstraints createGridBagConstraints(DictionaryNode ndLayoutElement, int x, int y, int w, int h, double wx, double wy, int px, int py, int mt, int ml, int mb, int mr, int iAnchor, int iFill) throws Exception {
        // Insets......
        mt = getIntegerValue(ndLayoutElement, "mt", mt);
        ml = getIntegerValue(ndLayoutElement, "ml", ml);
        mb = getIntegerValue(ndLayoutElement, "mb", mb);
        mr = getIntegerValue(ndLayoutElement, "mr", mr);
        Insets ins = new Insets(mt, ml, mb, mr);
        // Constraints......
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = getIntegerValue(ndLayoutElement, "x", x);
        constraints.gridy = getIntegerValue(ndLayoutElement, "y", y);
        constraints.gridwidth = getIntegerValue(ndLayoutElement, "w", w);
        constraints.gridheight = getIntegerValue(ndLayoutElement, "h", h);
        constraints.weightx = getDoubleValue(ndLayoutElement, "wx", wx);
        constraints.weighty = getDoubleValue(ndLayoutElement, "wy", wy);
        constraints.ipadx = getIntegerValue(ndLayoutElement, "px", px);
        constraints.ipady = getIntegerValue(ndLayoutElement, "py", py);
        constraints.insets = ins;
        String strAnchor = ndLayoutElement.getStringIgnoreCase("Anchor");
        if (strAnchor.equalsIgnoreCase("CENTER")) {
            constraints.anchor = GridBagConstraints.CENTER;
        } else if (strAnchor.equalsIgnoreCase("EAST")) {
            constraints.anchor = GridBagConstraints.EAST;
        } else if (strAnchor.equalsIgnoreCase("WEST")) {
            constraints.anchor = GridBagConstraints.WEST;
        } else if (strAnchor.equalsIgnoreCase("NORTH")) {
            constraints.anchor = GridBagConstraints.NORTH;
        } else if (strAnchor.equalsIgnoreCase("SOUTH")) {
            constraints.anchor = GridBagConstraints.SOUTH;
        } else if (strAnchor.equalsIgnoreCase("NORTHEAST")) {
            constraints.anchor = GridBagConstraints.NORTHEAST;
        } else if (strAnchor.equalsIgnoreCase("NORTHWEST")) {
            constraints.anchor = GridBagConstraints.NORTHWEST;
        } else if (strAnchor.equalsIgnoreCase("SOUTHEAST")) {
            constraints.anchor = GridBagConstraints.SOUTHEAST;
        } else if (strAnchor.equalsIgnoreCase("SOUTHWEST")) {
            constraints.anchor = GridBagConstraints.SOUTHWEST;
        } else {
            // An unrecognised or missing Anchor or Fill falls back to the default passed by the
            // caller, which differs by element type.
            constraints.anchor = iAnchor;
        }
        String strFill = ndLayoutElement.getStringIgnoreCase("Fill");
        if (strFill.equalsIgnoreCase("BOTH")) {
            constraints.fill = GridBagConstraints.BOTH;
        } else if (strFill.equalsIgnoreCase("HORIZONTAL")) {
            constraints.fill = GridBagConstraints.HORIZONTAL;
        } else if (strFill.equalsIgnoreCase("VERTICAL")) {
            constraints.fill = GridBagConstraints.VERTICAL;
        } else if (strFill.equalsIgnoreCase("NONE")) {
            constraints.fill = GridBagConstraints.NONE;
        } else {
            constraints.fill = iFill;
        }
        return constraints;
    }

    /**
     * Add a component into a content pane
     *
     * @param	contentPane	        The content pane
     * @param	cmp	                The component added to the content pane
     * @param	ndLayoutElement	    The XML definition of the control to be created
     * @param	x	                Help: see createGridBagConstraints method
     * @param	y	                Help: see createGridBagConstraints method
     * @param	w	                Help: see createGridBagConstraints method
     * @param	h	                Help: see createGridBagConstraints method
     * @param	wx	                Help: see createGridBagConstraints method
     * @param	wy	                Help: see createGridBagConstraints method
     * @param	px	                Help: see createGridBagConstraints method
     * @param	py	                Help: see createGridBagConstraints method
     * @param	mt	                Help: see createGridBagConstraints method
     * @param	ml	                Help: see createGridBagConstraints method
     * @param	mb	                Help: see createGridBagConstraints method
     * @param	mr	                Help: see createGridBagConstraints method
     * @param	iAnchor	            Help: see createGridBagConstraints method
     * @param	iFill	            Help: see createGridBagConstraints method
     * @exception 	Exception		There are any error
     */
    private void addComponentToPane(Container contentPane, JComponent cmp, DictionaryNode ndLayoutElement, int x, int y, int w, int h, double wx, double wy, int px, int py, int mt, int ml, int mb, int mr, int iAnchor, int iFill) throws Exception {
        // A root pane itself has no usable layout, so children are added to its content pane.
        if (contentPane instanceof JRootPane) {
            contentPane = (JComponent) ((JRootPane) contentPane).getContentPane();
        }
        // A GridBag container gets per-element constraints; split panes take exactly two children;
        // other layouts use a plain add.
        if (contentPane.getLayout() instanceof GridBagLayout) {
            GridBagConstraints constraints = createGridBagConstraints(ndLayoutElement, x, y, w, h, wx, wy, px, py, mt, ml, mb, mr, iAnchor, iFill);
            contentPane.add(cmp, constraints);
        } else if (contentPane instanceof JSplitPane) {
            // Zero preferred and minimum sizes let the split divider move freely in both
            // directions.
            cmp.setPreferredSize(new Dimension(0, 0));
            cmp.setMinimumSize(new Dimension(0, 0));
            if (((JSplitPane) contentPane).getOrientation() == JSplitPane.VERTICAL_SPLIT) {
                if (((JSplitPane) contentPane).getTopComponent() == null) {
                    ((JSplitPane) contentPane).setTopComponent(cmp);
                } else if (((JSplitPane) contentPane).getBottomComponent() == null) {
                    ((JSplitPane) contentPane).setBottomComponent(cmp);
                } else {
                    throw new Exception("Can not add more than 2 component into split layout, at " + ndLayoutElement.getTrace());
                }
            } else {
                if (((JSplitPane) contentPane).getLeftComponent() == null) {
                    ((JSplitPane) contentPane).setLeftComponent(cmp);
                } else if (((JSplitPane) contentPane).getRightComponent() == null) {
                    ((JSplitPane) contentPane).setRightComponent(cmp);
                } else {
                    throw new Exception("Can not add more than 2 component into split layout, at " + ndLayoutElement.getTrace());
                }
            }
        } else {
            contentPane.add(cmp);
        }
    }

    /**
     * Create a label control
     *
     * @param	wnd				    The window the label shall be a part of
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndLayoutElement		Help: see overload layoutTableContainer method
     * @param	bCreateOnError	 	Help: see overload layoutTableContainer method
     * @return						The JLabel
     * @exception 	Exception		There are any error
     */
    public JComponent layoutLabel(Component wnd, Container contentPane, FormData data, DictionaryNode ndLayoutElement, boolean bCreateOnError) throws Exception {
        JLabel cmp = (JLabel) createControl(JLabel.class, wnd, ndLayoutElement, bCreateOnError);
        // Labels default to west anchoring and no fill, so they keep their natural size.
        addComponentToPane(contentPane, cmp, ndLayoutElement, 0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2, GridBagConstraints.WEST, GridBagConstraints.NONE);
        Skin.applySkin(cmp);
        // Icon
        DictionaryNode ndIcon = ndLayoutElement.getChildIgnoreCase("Icon");
        if (ndIcon != null) {
            URL url = UrlUtil.getFileUrl(ndIcon.getValue());
            if (url == null) {
                throw new Exception("Resource " + ndIcon.getValue() + " not found, at " + ndLayoutElement.getTrace());
            }
            cmp.setIcon(new ImageIcon(url));
        }
        return cmp;
    }

    /**
     * Create a existing control from FormData
     *
     * @param	wnd				    The window the control shall be a part of
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndLayoutElement		Help: see overload layoutControl method
     * @return						The JComponent representing the control
     * @exception 	Exception		There are any error
     */
    public JComponent layoutControl(Component wnd, Container contentPane, FormData data, DictionaryNode ndLayoutElement) throws Exception {
        String strName = ndLayoutElement.getValue();
        // Control elements place controls already built from the Field or Control sections and
        // never create new ones.
        JComponent cmp = (JComponent) data.mmapControlList.get(strName);
        if (cmp == null) {
            throw new Exception("No component with name = '" + strName + "' found, at " + ndLayoutElement.getTrace());
        }
        // A menu bar is attached to the window when the window supports one, instead of being laid
        // out as a child.
        if (cmp instanceof JMenuBar) {
            if (wnd instanceof JFrame) {
                ((JFrame) wnd).setJMenuBar((JMenuBar) cmp);
            } else if (wnd instanceof JDialog) {
                ((JDialog) wnd).setJMenuBar((JMenuBar) cmp);
            } else if (wnd instanceof JApplet) {
                ((JApplet) wnd).setJMenuBar((JMenuBar) cmp);
            } else if (wnd instanceof JRootPane) {
                ((JRootPane) wnd).setJMenuBar((JMenuBar) cmp);
            } else {
                addComponentToPane(contentPane, cmp, ndLayoutElement, 0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2, GridBagConstraints.CENTER, GridBagConstraints.NONE);
            }
        } else {
            // Ordinary controls stretch horizontally with weight 1 by default.
            addComponentToPane(contentPane, cmp, ndLayoutElement, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        }
        return cmp;
    }

    /**
     * Create a panel control
     *
     * @param	wnd				    The window the panel shall be a part of
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndLayoutElement		Help: see overload layoutTableContainer method
     * @param	bCreateOnError	 	Help: see overload layoutTableContainer method
     * @return						The JPanel
     * @exception 	Exception		There are any error
     */
    public JComponent layoutPanel(Component wnd, Container contentPane, FormData data, DictionaryNode ndLayoutElement, boolean bCreateOnError) throws Exception {
        // Layout
        JComponent pnl = (JComponent) createControl(JComponent.class, wnd, ndLayoutElement, bCreateOnError, true, false);
        DictionaryNode ndLayout = ndLayoutElement.getChildIgnoreCase("Layout");
        if (ndLayout != null) {
            if (pnl == null) {
                if (ndLayout.getValue().equalsIgnoreCase("Split")) {
                    pnl = new JSplitPane();
                } else if (ndLayout.getValue().equalsIgnoreCase("Tab")) {
                    pnl = new JTabbedPane();
                }
            }
            if (pnl instanceof JSplitPane) {
                String strOrientation = ndLayoutElement.getStringIgnoreCase("Orientation");
                if (strOrientation.equalsIgnoreCase("HORIZONTAL_SPLIT")) {
                    ((JSplitPane) pnl).setOrientation(JSplitPane.HORIZONTAL_SPLIT);
                } else if (strOrientation.equalsIgnoreCase("VERTICAL_SPLIT")) {
                    ((JSplitPane) pnl).setOrientation(JSplitPane.VERTICAL_SPLIT);
                }
                double dbl = getDoubleValue(ndLayoutElement, "DividerLocation", 0.5);
                // Values up to 1 are a proportion of the size, for example 0.3 means 30%; larger
                // values are pixels, for example 250.4 becomes 250.
                if (dbl <= 1) {
                    ((JSplitPane) pnl).setDividerLocation(dbl);
                } else {
                    ((JSplitPane) pnl).setDividerLocation((int) Math.round(dbl));
                }
                ((JSplitPane) pnl).setResizeWeight(getDoubleValue(ndLayoutElement, "ResizeWeight", 0.5));
                ((JSplitPane) pnl).setOneTouchExpandable(true);
                ((JSplitPane) pnl).setLeftComponent(null);
                ((JSplitPane) pnl).setRightComponent(null);
            } else if (pnl instanceof JTabbedPane) {
                String strPlacement = ndLayoutElement.getStringIgnoreCase("Placement");
                if (strPlacement.equalsIgnoreCase("TOP")) {
                    ((JTabbedPane) pnl).setTabPlacement(JTabbedPane.TOP);
                } else if (strPlacement.equalsIgnoreCase("LEFT")) {
                    ((JTabbedPane) pnl).setTabPlacement(JTabbedPane.LEFT);
                } else if (strPlacement.equalsIgnoreCase("BOTTOM")) {
                    ((JTabbedPane) pnl).setTabPlacement(JTabbedPane.BOTTOM);
                } else if (strPlacement.equalsIgnoreCase("RIGHT")) {
                    ((JTabbedPane) pnl).setTabPlacement(JTabbedPane.RIGHT);
                }
                String strLayoutPolicy = ndLayoutElement.getStringIgnoreCase("LayoutPolicy");
                if (strLayoutPolicy.equalsIgnoreCase("SCROLL")) {
                    ((JTabbedPane) pnl).setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
                } else if (strLayoutPolicy.equalsIgnoreCase("WRAP")) {
                    ((JTabbedPane) pnl).setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
                }
            }
        }
        if (pnl == null) {
            pnl = new JPanel();
        }
        // The panel is placed in its parent before its children are built.
        addComponentToPane(contentPane, pnl, ndLayoutElement, 0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        Skin.applySkin(pnl);
        if (ndLayout != null) {
            JComponent childPane = pnl;
            if (pnl instanceof JRootPane) {
                childPane = (JComponent) ((JRootPane) pnl).getContentPane();
            }
            // Only plain panels get a layout manager here. Split and tab panes keep their own, and
            // a missing Layout value means GridBag.
            if (childPane instanceof JPanel) {
                if (ndLayout.getValue().equalsIgnoreCase("Null")) {
                    childPane.setLayout(null);
                } else if (ndLayout.getValue().equalsIgnoreCase("Grid")) {
                    // Grid rows and columns default to 0, which lets GridLayout size the other
                    // dimension; the gaps default to 4.
                    childPane.setLayout(new GridLayout(getIntegerValue(ndLayoutElement, "Row", 0), getIntegerValue(ndLayoutElement, "Col", 0), getIntegerValue(ndLayoutElement, "HGap", 4), getIntegerValue(ndLayoutElement, "VGap", 4)));
                } else {
                    childPane.setLayout(new GridBagLayout());
                }
            }
            buildLayout(wnd, pnl, data, ndLayout, bCreateOnError);
        }
        return pnl;
    }

    /**
     * Create a control button control and apply the requested settings to it.
     *
     * @param	wnd				    The window the control button shall be a part of. This window must be an
     *                              instance of ControlButtonListener in order to handle adding, removing, editing...
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndLayoutElement		Help: see overload layoutTableContainer method
     * @param	bCreateOnError	 	Help: see overload layoutTableContainer method
     * @return						The PanelControlButton
     * @exception 	Exception		There are any error
     */
    public JComponent layoutControlButton(Component wnd, Container contentPane, FormData data, DictionaryNode ndLayoutElement, boolean bCreateOnError) throws Exception {
        // Control buttons need the window as listener and fail at build time otherwise.
        if (!(wnd instanceof ControlButtonListener)) {
            throw new Exception("To add ControlButton, this form must be an instance of ControlButtonListener, at " + ndLayoutElement.getTrace());
        }
        PanelControlButton cmp = (PanelControlButton) createControl(PanelControlButton.class, wnd, ndLayoutElement, bCreateOnError);
        // A button from a form method may already be initialised, so init runs only once.
        if (!cmp.isInitialized()) {
            cmp.init((ControlButtonListener) wnd);
        }
        addComponentToPane(contentPane, cmp, ndLayoutElement, 0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        Skin.applySkin(cmp);
        // Allow add
        cmp.setAllowAdd(getIntegerValue(ndLayoutElement, "AllowAdd", 1) != 0);
        // Allow add copy
        cmp.setAllowAddCopy(getIntegerValue(ndLayoutElement, "AllowAddCopy", 1) != 0);
        // Allow modify
        cmp.setAllowModify(getIntegerValue(ndLayoutElement, "AllowModify", 1) != 0);
        // Allow remove
        cmp.setAllowRemove(getIntegerValue(ndLayoutElement, "AllowRemove", 1) != 0);
        // Allow search
        cmp.setAllowSearch(getIntegerValue(ndLayoutElement, "AllowSearch", 1) != 0);
        // Allow print
        cmp.setAllowPrint(getIntegerValue(ndLayoutElement, "AllowPrint", 0) != 0);
        // Allow exit
        cmp.setAllowExit(getIntegerValue(ndLayoutElement, "AllowExit", 1) != 0);
        // Process type of add
        String strAddProcessType = ndLayoutElement.getStringIgnoreCase("AddProcessType");
        // Unknown process types leave the button's current setting unchanged.
        if (strAddProcessType.equalsIgnoreCase("PROCESS_DIRECT")) {
            cmp.setAddProcessType(PanelControlButton.PROCESS_DIRECT);
        } else if (strAddProcessType.equalsIgnoreCase("PROCESS_DIRECT_WITH_WARNING")) {
            cmp.setAddProcessType(PanelControlButton.PROCESS_DIRECT_WITH_WARNING);
        } else if (strAddProcessType.equalsIgnoreCase("PROCESS_INDIRECT")) {
            cmp.setAddProcessType(PanelControlButton.PROCESS_INDIRECT);
        } else if (strAddProcessType.equalsIgnoreCase("PROCESS_INDIRECT_WITH_WARNING")) {
            cmp.setAddProcessType(PanelControlButton.PROCESS_INDIRECT_WITH_WARNING);
        }
        // Process type of add copy
        String strAddCopyProcessType = ndLayoutElement.getStringIgnoreCase("AddCopyProcessType");
        if (strAddCopyProcessType.equalsIgnoreCase("PROCESS_DIRECT")) {
            cmp.setAddCopyProcessType(PanelControlButton.PROCESS_DIRECT);
        } else if (strAddCopyProcessType.equalsIgnoreCase("PROCESS_DIRECT_WITH_WARNING")) {
            cmp.setAddCopyProcessType(PanelControlButton.PROCESS_DIRECT_WITH_WARNING);
        } else if (strAddCopyProcessType.equalsIgnoreCase("PROCESS_INDIRECT")) {
            cmp.setAddCopyProcessType(PanelControlButton.PROCESS_INDIRECT);
        } else if (strAddCopyProcessType.equalsIgnoreCase("PROCESS_INDIRECT_WITH_WARNING")) {
            cmp.setAddCopyProcessType(PanelControlButton.PROCESS_INDIRECT_WITH_WARNING);
        }
        // Process type of modify
        String strModifyProcessType = ndLayoutElement.getStringIgnoreCase("ModifyProcessType");
        if (strModifyProcessType.equalsIgnoreCase("PROCESS_DIRECT")) {
            cmp.setModifyProcessType(PanelControlButton.PROCESS_DIRECT);
        } else if (strModifyProcessType.equalsIgnoreCase("PROCESS_DIRECT_WITH_WARNING")) {
            cmp.setModifyProcessType(PanelControlButton.PROCESS_DIRECT_WITH_WARNING);
        } else if (strModifyProcessType.equalsIgnoreCase("PROCESS_INDIRECT")) {
            cmp.setModifyProcessType(PanelControlButton.PROCESS_INDIRECT);
        } else if (strModifyProcessType.equalsIgnoreCase("PROCESS_INDIRECT_WITH_WARNING")) {
            cmp.setModifyProcessType(PanelControlButton.PROCESS_INDIRECT_WITH_WARNING);
        }
        // Process type of remove
        String strRemoveProcessType = ndLayoutElement.getStringIgnoreCase("RemoveProcessType");
        if (strRemoveProcessType.equalsIgnoreCase("PROCESS_DIRECT")) {
            cmp.setRemoveProcessType(PanelControlButton.PROCESS_DIRECT);
        } else if (strRemoveProcessType.equalsIgnoreCase("PROCESS_DIRECT_WITH_WARNING")) {
            cmp.setRemoveProcessType(PanelControlButton.PROCESS_DIRECT_WITH_WARNING);
        } else if (strRemoveProcessType.equalsIgnoreCase("PROCESS_INDIRECT")) {
            cmp.setRemoveProcessType(PanelControlButton.PROCESS_INDIRECT);
        } else if (strRemoveProcessType.equalsIgnoreCase("PROCESS_INDIRECT_WITH_WARNING")) {
            cmp.setRemoveProcessType(PanelControlButton.PROCESS_INDIRECT_WITH_WARNING);
        }
        // Process type of search
        String strSearchProcessType = ndLayoutElement.getStringIgnoreCase("SearchProcessType");
        if (strSearchProcessType.equalsIgnoreCase("PROCESS_DIRECT")) {
            cmp.setSearchProcessType(PanelControlButton.PROCESS_DIRECT);
        } else if (strSearchProcessType.equalsIgnoreCase("PROCESS_DIRECT_WITH_WARNING")) {
            cmp.setSearchProcessType(PanelControlButton.PROCESS_DIRECT_WITH_WARNING);
        } else if (strSearchProcessType.equalsIgnoreCase("PROCESS_INDIRECT")) {
            cmp.setSearchProcessType(PanelControlButton.PROCESS_INDIRECT);
        } else if (strSearchProcessType.equalsIgnoreCase("PROCESS_INDIRECT_WITH_WARNING")) {
            cmp.setSearchProcessType(PanelControlButton.PROCESS_INDIRECT_WITH_WARNING);
        }
        // Process type of print
        String strPrintProcessType = ndLayoutElement.getStringIgnoreCase("PrintProcessType");
        if (strPrintProcessType.equalsIgnoreCase("PROCESS_DIRECT")) {
            cmp.setPrintProcessType(PanelControlButton.PROCESS_DIRECT);
        } else if (strPrintProcessType.equalsIgnoreCase("PROCESS_DIRECT_WITH_WARNING")) {
            cmp.setPrintProcessType(PanelControlButton.PROCESS_DIRECT_WITH_WARNING);
        } else if (strPrintProcessType.equalsIgnoreCase("PROCESS_INDIRECT")) {
            cmp.setPrintProcessType(PanelControlButton.PROCESS_INDIRECT);
        } else if (strPrintProcessType.equalsIgnoreCase("PROCESS_INDIRECT_WITH_WARNING")) {
            cmp.setPrintProcessType(PanelControlButton.PROCESS_INDIRECT_WITH_WARNING);
        }
        // Allow countinuous adding
        cmp.setCountinuousAdding(getIntegerValue(ndLayoutElement, "CountinuousAdding", 1) != 0);
        // Allow countinuous adding copy
        cmp.setCountinuousAddingCopy(getIntegerValue(ndLayoutElement, "CountinuousAddingCopy", 1) != 0);
        return cmp;
    }

    /**
     * Create a menu control
     *
     * @param	wnd				    The window the control shall be a part of
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndLayoutElement		Help: see overload layoutTableContainer method
     * @param	bCreateOnError	 	Help: see overload layoutTableContainer method
     * @return						The JMenu
     * @exception 	Exception		There are any error
     */
    private JComponent layoutMenu(Component wnd, Container contentPane, FormData data, DictionaryNode ndLayoutElement, boolean bCreateOnError) throws Exception {
        JMenu cmp = (JMenu) createControl(JMenu.class, wnd, ndLayoutElement, bCreateOnError);
        if (contentPane instanceof JMenuBar) {
            ((JMenuBar) contentPane).add(cmp);
        } else if (contentPane instanceof JMenu) {
            ((JMenu) contentPane).add(cmp);
        } else if (contentPane instanceof JXPopupButton) {
            ((JXPopupButton) contentPane).addMenuItem(cmp);
        } else {
            addComponentToPane(contentPane, cmp, ndLayoutElement, 0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        }
        Skin.applySkin(cmp);
        // Apply icon
        applyIcon(ndLayoutElement, cmp);
        // Menu item
        DictionaryNode nd = ndLayoutElement.getChildIgnoreCase("Item");
        if (nd != null) {
            buildMenu(wnd, cmp, data, nd, bCreateOnError);
        }
        return cmp;
    }

    /**
     * Create a menu item control
     *
     * @param	wnd				    The window the control shall be a part of
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndLayoutElement		Help: see overload layoutTableContainer method
     * @param	bCreateOnError	 	Help: see overload layoutTableContainer method
     * @return						The JMenuItem
     * @exception 	Exception		There are any error
     */
    public JComponent layoutMenuItem(Component wnd, Container contentPane, FormData data, DictionaryNode ndLayoutElement, boolean bCreateOnError) throws Exception {
        JMenuItem cmp = (JMenuItem) createControl(JMenuItem.class, wnd, ndLayoutElement, bCreateOnError);
        if (contentPane instanceof JMenu) {
            ((JMenu) contentPane).add(cmp);
        } else if (contentPane instanceof JPopupMenu) {
            ((JPopupMenu) contentPane).add(cmp);
        } else if (contentPane instanceof JXPopupButton) {
            ((JXPopupButton) contentPane).addMenuItem(cmp);
        } else {
            addComponentToPane(contentPane, cmp, ndLayoutElement, 0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        }
        Skin.applySkin(cmp);
        // Apply icon
        applyIcon(ndLayoutElement, cmp);
        return cmp;
    }

    /**
     * Create a menu separator
     *
     * @param	wnd				    The window the control shall be a part of
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndLayoutElement		Help: see overload layoutTableContainer method
     * @exception 	Exception		There are any error
     */
    public void layoutSeparator(Component wnd, Container contentPane, FormData data, DictionaryNode ndLayoutElement) throws Exception {
        if (contentPane instanceof JMenu) {
            ((JMenu) contentPane).addSeparator();
        } else if (contentPane instanceof JPopupMenu) {
            ((JPopupMenu) contentPane).addSeparator();
        } else {
            throw new Exception("Separator can only be added to menu, at " + ndLayoutElement.getTrace());
        }
    }

    /**
     * Build menu
     *
     * @param	wnd				    The window the control shall be a part of
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndItem		        Help: see overload layoutTableContainer method
     * @param	bCreateOnError	 	Help: see overload layoutTableContainer method
     * @exception 	Exception		There are any error
     */
    public void buildMenu(Component wnd, Container contentPane, FormData data, DictionaryNode ndItem, boolean bCreateOnError) throws Exception {
        Vector vtItem = ndItem.getChildList();
        for (int iIndex = 0; iIndex < vtItem.size(); iIndex++) {
            ndItem = (DictionaryNode) vtItem.elementAt(iIndex);
            JComponent cmp = null;
            // An item with an empty node name is treated as a menu item.
            if (ndItem.mstrName.equals("") || ndItem.mstrName.equalsIgnoreCase("MenuItem")) {
                cmp = layoutMenuItem(wnd, contentPane, data, ndItem, bCreateOnError);
            } else if (ndItem.mstrName.equalsIgnoreCase("Menu")) {
                cmp = layoutMenu(wnd, contentPane, data, ndItem, bCreateOnError);
            } else if (ndItem.mstrName.equalsIgnoreCase("Label")) {
                cmp = layoutLabel(wnd, contentPane, data, ndItem, bCreateOnError);
            } else if (ndItem.mstrName.equalsIgnoreCase("Control")) {
                cmp = layoutControl(wnd, contentPane, data, ndItem);
            } else if (ndItem.mstrName.equalsIgnoreCase("Panel")) {
                cmp = layoutPanel(wnd, contentPane, data, ndItem, bCreateOnError);
            } else if (ndItem.mstrName.equalsIgnoreCase("TableContainer")) {
                cmp = layoutTableContainer(wnd, contentPane, data, ndItem, bCreateOnError);
            } else if (ndItem.mstrName.equalsIgnoreCase("ScrollPane")) {
                cmp = layoutScrollPane(wnd, contentPane, data, ndItem, bCreateOnError);
            } else if (ndItem.mstrName.equalsIgnoreCase("ControlButton")) {
                cmp = layoutControlButton(wnd, contentPane, data, ndItem, bCreateOnError);
            } else if (ndItem.mstrName.equalsIgnoreCase("Separator")) {
                layoutSeparator(wnd, contentPane, data, ndItem);
            } else {
                throw new Exception("Item with type '" + ndItem.mstrName + "' has not been supported, at " + ndItem.getTrace());
            }
            if (cmp != null) {
                applyCommonAttribute(cmp, ndItem);
                String strName = ndItem.getValue();
                // Control items refer to existing controls and are not registered again; every
                // other item is added to the control maps under its name.
                if (!ndItem.mstrName.equalsIgnoreCase("Control")) {
                    if (!strName.equals("")) {
                        // A non-empty name must be unique among controls. Empty names skip this
                        // check.
                        if (data.mmapControlList.get(strName) != null) {
                            throw new Exception("Control '" + strName + "' already defined, at " + ndItem.getTrace());
                        }
                    }
                    cmp.setName(strName);
                    // Add to FormData
                    data.mvtControlList.addElement(cmp);
                    data.mmapControlList.put(strName, cmp);
                    data.mmapControlDefinition.put(strName, ndItem);
                }
            }
        }
    }

    /**
     * Create a TableContainer control
     *
     * @param	wnd				    The window the control shall be a part of
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndLayoutElement		The XML definition of the layout element
     * @param	bCreateOnError	 	Same as the createControl method
     * @return						The JTableContainer
     * @exception 	Exception		There are any error
     */
    public JComponent layoutTableContainer(Component wnd, Container contentPane, FormData data, DictionaryNode ndLayoutElement, boolean bCreateOnError) throws Exception {
        String strName = ndLayoutElement.getValue();
        // The named control must already exist and be a VectorTable, or the cast fails.
        VectorTable inner = (VectorTable) data.mmapControlList.get(strName);
        if (inner == null) {
            inner = (VectorTable) data.mmapControlList.get(strName);
            if (inner == null) {
                throw new Exception("Table '" + strName + "' not found in control list, at " + ndLayoutElement.getTrace());
            }
        }
        JTableContainer cmp = (JTableContainer) createControl(JTableContainer.class, wnd, ndLayoutElement, bCreateOnError);
        cmp.init(inner);
        cmp.setShowStatus(getIntegerValue(ndLayoutElement, "ShowStatus", 0) != 0);
        // Table containers and scroll panes stretch in both directions with weight 1.
        addComponentToPane(contentPane, cmp, ndLayoutElement, 0, 0, 1, 1, 1, 1, 0, 0, 2, 2, 2, 2, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        Skin.applySkin(cmp);
        return cmp;
    }

    /**
     * Create a ScrollPane control
     *
     * @param	wnd				    The window the control shall be a part of
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndLayoutElement		Help: see overload layoutTableContainer method
     * @param	bCreateOnError	 	Help: see overload layoutTableContainer method
     * @return						The JScrollPane
     * @exception 	Exception		There are any error
     */
    public JComponent layoutScrollPane(Component wnd, Container contentPane, FormData data, DictionaryNode ndLayoutElement, boolean bCreateOnError) throws Exception {
        String strName = ndLayoutElement.getValue();
        JComponent inner = (JComponent) data.mmapControlList.get(strName);
        if (inner == null) {
            inner = (JComponent) data.mmapControlList.get(strName);
            if (inner == null) {
                throw new Exception("Component '" + strName + "' not found in control list, at " + ndLayoutElement.getTrace());
            }
        }
        JScrollPane cmp = (JScrollPane) createControl(JScrollPane.class, wnd, ndLayoutElement, bCreateOnError);
        // The named control is moved into the scroll pane's viewport. It should not also be placed
        // with a Control element, or it would be reparented.
        cmp.setViewportView(inner);
        String strPolicy;
        strPolicy = ndLayoutElement.getStringIgnoreCase("HScrollBarPolicy");
        if (strPolicy.equalsIgnoreCase("Always")) {
            cmp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        } else if (strPolicy.equalsIgnoreCase("Never")) {
            cmp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        } else if (strPolicy.equalsIgnoreCase("AsNeeded")) {
            cmp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }
        strPolicy = ndLayoutElement.getStringIgnoreCase("VScrollBarPolicy");
        if (strPolicy.equalsIgnoreCase("Always")) {
            cmp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        } else if (strPolicy.equalsIgnoreCase("Never")) {
            cmp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        } else if (strPolicy.equalsIgnoreCase("AsNeeded")) {
            cmp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        }
        addComponentToPane(contentPane, cmp, ndLayoutElement, 0, 0, 1, 1, 1, 1, 0, 0, 2, 2, 2, 2, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        Skin.applySkin(cmp);
        return cmp;
    }

    /**
     * Get integer value with a default value
     *
     * @param   nd                      The parent instruction node
     * @param   strKey                  The attribute containing the int value name
     * @param   iDefaultValue           The int default value
     * @return  The parsed value, or the default value if it can not be parsed
     */
    public static int getIntegerValue(DictionaryNode nd, String strKey, int iDefaultValue) {
        try {
            // Missing and unparsable values both fall back to the default, so a typo silently
            // yields the default.
            return Integer.parseInt(nd.getStringIgnoreCase(strKey));
        } catch (Exception e) {
            return iDefaultValue;
        }
    }

    /**
     * Get the integer values listed in a string
     *
     * @param   strValue                The string
     * @return  The parsed values
     */
    public static int[] getIntegerArrayValue(String strValue) throws Exception {
        // Any non-integer entry throws NumberFormatException instead of being skipped.
        Vector vt = StringUtil.toStringVector(strValue);
        int[] iReturn = new int[vt.size()];
        for (int iIndex = 0; iIndex < iReturn.length; iIndex++) {
            iReturn[iIndex] = Integer.parseInt((String) vt.elementAt(iIndex));
        }
        return iReturn;
    }

    /**
     * Get integer value with a default value
     *
     * @param   strValue                The string
     * @param   iDefaultValue           The int default value
     * @return  The parsed value, or the default value if it can not be parsed
     */
    public static int getIntegerValue(String strValue, int iDefaultValue) {
        try {
            return Integer.parseInt(strValue);
        } catch (Exception e) {
            return iDefaultValue;
        }
    }

    /**
     * Get double value with a default value
     *
     * @param   nd                      The parent instruction node
     * @param   strKey                  The attribute containing the double value name
     * @param   dblDefaultValue         The double default value
     * @return  The parsed value, or the default value if it can not be parsed
     */
    public static double getDoubleValue(DictionaryNode nd, String strKey, double dblDefaultValue) {
        try {
            return Double.parseDouble(nd.getStringIgnoreCase(strKey));
        } catch (Exception e) {
            return dblDefaultValue;
        }
    }

    /**
     * Build the layout elements into a content pane
     *
     * @param   wnd                 The window the control shall be a part of
     * @param	contentPane    	    The content pane
     * @param	data    	        The FormData representing the form data
     * @param	ndLayout	        The layout instruction node
     * @param	bCreateOnError	 	Same as the createControl method
     * @exception 	Exception		There are any error
     */
    public void buildLayout(Component wnd, Container contentPane, FormData data, DictionaryNode ndLayout, boolean bCreateOnError) throws Exception {
        // Layout element......
        Vector vtLayoutElement = ndLayout.getChildList();
        for (int iIndex = 0; iIndex < vtLayoutElement.size(); iIndex++) {
            DictionaryNode ndLayoutElement = (DictionaryNode) vtLayoutElement.elementAt(iIndex);
            JComponent cmp = null;
            String strType = ndLayoutElement.mstrName;
            if (strType.equalsIgnoreCase("Label")) {
                cmp = layoutLabel(wnd, contentPane, data, ndLayoutElement, bCreateOnError);
            } else if (strType.equalsIgnoreCase("Control")) {
                cmp = layoutControl(wnd, contentPane, data, ndLayoutElement);
            } else if (strType.equalsIgnoreCase("Panel")) {
                cmp = layoutPanel(wnd, contentPane, data, ndLayoutElement, bCreateOnError);
            } else if (strType.equalsIgnoreCase("TableContainer")) {
                cmp = layoutTableContainer(wnd, contentPane, data, ndLayoutElement, bCreateOnError);
            } else if (strType.equalsIgnoreCase("ScrollPane")) {
                cmp = layoutScrollPane(wnd, contentPane, data, ndLayoutElement, bCreateOnError);
            } else if (strType.equalsIgnoreCase("ControlButton")) {
                cmp = layoutControlButton(wnd, contentPane, data, ndLayoutElement, bCreateOnError);
            } else {
                throw new Exception("Layout with type '" + strType + "' has not been supported, at " + ndLayoutElement.getTrace());
            }
            // Control elements are placed but not recorded again; every other built element is
            // recorded in the layout maps by name and gets its common attributes.
            if (!strType.equalsIgnoreCase("Control")) {
                applyCommonAttribute(cmp, ndLayoutElement);
                String strName = ndLayoutElement.getValue();
                cmp.setName(strName);
                // Add to FormData
                data.mvtLayoutList.addElement(cmp);
                data.mmapLayoutList.put(strName, cmp);
                data.mmapLayoutDefinition.put(strName, ndLayoutElement);
            }
        }
    }

    /**
     * Build the controls and layout of a form from its instruction definition
     *
     * @param   data	            The FormData representing the form data
     * @param   wnd                 The window the control shall be a part of
     * @param   rootPane            The root pane the window is within
     * @param	config              The instruction definition
     * @param   dic                 The dictionary providing the language
     * @exception 	Exception		There are any error
     */
    public void buildForm(FormData data, Component wnd, JRootPane rootPane, Dictionary config, Dictionary dic) throws Exception {
        buildForm(data, wnd, rootPane, config, dic, false);
    }

    /**
     * Same as the other one, and includes a parameter indicating whether on error
     * a default control creation shall occur.
     *
     * @param   data	            The FormData representing the form data
     * @param   wnd                 The window the control shall be a part of
     * @param   rootPane            The root pane the window is within
     * @param	config              The instruction definition
     * @param   dic                 The dictionary providing the language
     * @param   bCreateOnError      Same as the createControl method
     * @exception 	Exception		There are any error
     */
    public void buildForm(FormData data, Component wnd, JRootPane rootPane, Dictionary config, Dictionary dic, boolean bCreateOnError) throws Exception {
        // Prepare......
        Skin.applySkin(wnd);
        // Field......
        DictionaryNode ndField = config.getChildIgnoreCase("Field");
        // Fields are built before plain controls, and both are built before the layout that refers
        // to them by name.
        if (ndField != null) {
            Vector vtField = ndField.getChildList();
            for (int iIndex = 0; iIndex < vtField.size(); iIndex++) {
                // Fields go into both the control lists and the field lists, which makes them
                // subject to validation.
                addControl(wnd, rootPane, (DictionaryNode) vtField.elementAt(iIndex), data.mvtControlList, data.mmapControlList, data.mmapControlDefinition, data.mvtFieldList, data.mmapFieldList, data.mmapFieldDefinition, bCreateOnError);
            }
        }
        // Control......
        DictionaryNode ndControl = config.getChildIgnoreCase("Control");
        if (ndControl != null) {
            Vector vtControl = ndControl.getChildList();
            for (int iIndex = 0; iIndex < vtControl.size(); iIndex++) {
                addControl(wnd, rootPane, (DictionaryNode) vtControl.elementAt(iIndex), data.mvtControlList, data.mmapControlList, data.mmapControlDefinition, null, null, null, bCreateOnError);
            }
        }
        // Layout......
        DictionaryNode ndLayout = config.getChildIgnoreCase("Layout");
        if (ndLayout != null) {
            if (ndLayout.getValue().equalsIgnoreCase("Grid")) {
                // The top-level Grid gaps default to 0, unlike nested panels which default to 4.
                rootPane.getContentPane().setLayout(new GridLayout(getIntegerValue(config.mndRoot, "Row", 0), getIntegerValue(config.mndRoot, "Col", 0), getIntegerValue(config.mndRoot, "HGap", 0), getIntegerValue(config.mndRoot, "VGap", 0)));
            } else if (ndLayout.getValue().equalsIgnoreCase("Split")) {
                JSplitPane pnl = new JSplitPane();
                String strOrientation = config.getStringIgnoreCase("Orientation");
                if (strOrientation.equalsIgnoreCase("HORIZONTAL_SPLIT")) {
                    pnl.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
                } else if (strOrientation.equalsIgnoreCase("VERTICAL_SPLIT")) {
                    pnl.setOrientation(JSplitPane.VERTICAL_SPLIT);
                }
                double dbl = getDoubleValue(config.mndRoot, "DividerLocation", 0.5);
                if (dbl <= 1) {
                    pnl.setDividerLocation(dbl);
                } else {
                    pnl.setDividerLocation((int) Math.round(dbl));
                }
                pnl.setResizeWeight(getDoubleValue(config.mndRoot, "ResizeWeight", 0.5));
                pnl.setOneTouchExpandable(true);
                pnl.setLeftComponent(null);
                pnl.setRightComponent(null);
                // Split and Tab layouts replace the root content pane; the other layouts reuse it
                // with a new layout manager.
                rootPane.setContentPane(pnl);
            } else if (ndLayout.getValue().equalsIgnoreCase("Tab")) {
                JTabbedPane pnl = new JTabbedPane();
                String strPlacement = config.getStringIgnoreCase("Placement");
                if (strPlacement.equalsIgnoreCase("TOP")) {
                    pnl.setTabPlacement(JTabbedPane.TOP);
                } else if (strPlacement.equalsIgnoreCase("LEFT")) {
                    pnl.setTabPlacement(JTabbedPane.LEFT);
                } else if (strPlacement.equalsIgnoreCase("BOTTOM")) {
                    pnl.setTabPlacement(JTabbedPane.BOTTOM);
                } else if (strPlacement.equalsIgnoreCase("RIGHT")) {
                    pnl.setTabPlacement(JTabbedPane.RIGHT);
                }
                String strLayoutPolicy = config.getStringIgnoreCase("LayoutPolicy");
                if (strLayoutPolicy.equalsIgnoreCase("SCROLL")) {
                    pnl.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
                } else if (strLayoutPolicy.equalsIgnoreCase("WRAP")) {
                    pnl.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
                }
                rootPane.setContentPane(pnl);
            } else if (ndLayout.getValue().equalsIgnoreCase("Null")) {
                rootPane.getContentPane().setLayout(null);
            } else {
                rootPane.getContentPane().setLayout(new GridBagLayout());
            }
            // The layout is built into the current content pane, which is the new pane when one
            // was just set.
            buildLayout(wnd, rootPane.getContentPane(), data, ndLayout, bCreateOnError);
        }
        // Apply root pane common attribute
        if (rootPane.getContentPane() instanceof JComponent) {
            // Attributes on the definition root, such as border or colours, apply to the whole
            // content pane.
            applyCommonAttribute((JComponent) rootPane.getContentPane(), config.mndRoot);
        }
        // Auditing......
        audit(wnd, data, bCreateOnError);
        // Fill bean data
        fillBeanData(config, data.mvtControlList, data.mmapControlList, data.mmapControlDefinition, dic);
        // Update language.....
        if (wnd instanceof LanguageUpdatable) {
            ((LanguageUpdatable) wnd).updateLanguage();
        } else {
            updateLanguage(wnd, rootPane, data, config, dic);
        }
        // Set root size
        if (wnd instanceof JDialog) {
            ((JDialog) wnd).pack();
        } else if (wnd instanceof JFrame) {
            ((JFrame) wnd).pack();
        }
        // Width and Height override the packed size; when missing, the packed size is kept.
        wnd.setSize(getIntegerValue(config.mndRoot, "Width", wnd.getWidth()), getIntegerValue(config.mndRoot, "Height", wnd.getHeight()));
    }

    /**
     * Update the language for a tabbed pane.
     *
     * @param   tab              The tabbed pane placed the label component keys in their component name
     * @param   dic              The dictionary providing the language
     */
    public void updateTabbedPaneTitle(JTabbedPane tab, Dictionary dic) {
        int iCount = tab.getTabCount();
        for (int iIndex = 0; iIndex < iCount; iIndex++) {
            Component cmp = tab.getComponentAt(iIndex);
            // Each tab's title comes from the dictionary by the tab component's name; unnamed tabs
            // keep their title.
            if (cmp.getName() != null) {
                String strName = cmp.getName();
                tab.setTitleAt(iIndex, dic.getStringIgnoreCase(strName));
            }
        }
    }

    /**
     * Update the language
     *
     * @param   vtList              Help: see FormData
     * @param   mapList             Help: see FormData
     * @param   mapDefinition       Help: see FormData
     * @param   dic              The dictionary providing the language
     */
    public void updateLanguage(Vector vtList, Map mapList, Map mapDefinition, Dictionary dic) {
        for (int iIndex = 0; iIndex < vtList.size(); iIndex++) {
            JComponent cmp = (JComponent) vtList.elementAt(iIndex);
            if (cmp.getName() != null) {
                String strName = cmp.getName();
                // For any bordered......
                Border bdr = cmp.getBorder();
                if (bdr != null && bdr instanceof TitledBorder) {
                    ((TitledBorder) bdr).setTitle(dic.getStringIgnoreCase(strName));
                }
                // For label......
                if (cmp instanceof JLabel) {
                    ((JLabel) cmp).setText(dic.getStringIgnoreCase(strName));
                } // Update language for tab control
                else if (cmp instanceof JTabbedPane) {
                    updateTabbedPaneTitle((JTabbedPane) cmp, dic);
                } // Update language for control button
                else if (cmp instanceof PanelControlButton) {
                    DictionaryNode nd = (DictionaryNode) mapDefinition.get(strName);
                    if (nd != null) {
                        // Add warning message
                        DictionaryNode ndMessage = nd.getChildIgnoreCase("AddWarningMessage");
                        if (ndMessage != null) {
                            ((PanelControlButton) cmp).setAddWarningMessage(dic.getStringIgnoreCase(ndMessage.getValue()));
                        }
                        // Add copy warning message
                        ndMessage = nd.getChildIgnoreCase("AddCopyWarningMessage");
                        if (ndMessage != null) {
                            ((PanelControlButton) cmp).setAddCopyWarningMessage(dic.getStringIgnoreCase(ndMessage.getValue()));
                        }
                        // Modify warning message
                        ndMessage = nd.getChildIgnoreCase("ModifyWarningMessage");
                        if (ndMessage != null) {
                            ((PanelControlButton) cmp).setModifyWarningMessage(dic.getStringIgnoreCase(ndMessage.getValue()));
                        }
                        // Remove warning message
                        ndMessage = nd.getChildIgnoreCase("RemoveWarningMessage");
                        if (ndMessage != null) {
                            ((PanelControlButton) cmp).setRemoveWarningMessage(dic.getStringIgnoreCase(ndMessage.getValue()));
                        }
                        // Search warning message
                        ndMessage = nd.getChildIgnoreCase("SearchWarningMessage");
                        if (ndMessage != null) {
                            ((PanelControlButton) cmp).setSearchWarningMessage(dic.getStringIgnoreCase(ndMessage.getValue()));
                        }
                        // Print warning message
                        ndMessage = nd.getChildIgnoreCase("PrintWarningMessage");
                        if (ndMessage != null) {
                            ((PanelControlButton) cmp).setPrintWarningMessage(dic.getStringIgnoreCase(ndMessage.getValue()));
                        }
                    }
                } // For button, checkbox......
                else if (cmp instanceof AbstractButton) {
                    ((AbstractButton) cmp).setText(dic.getStringIgnoreCase(strName));
                    // The mnemonic key is the control name plus ".Mnemonic", and only its first
                    // character is used.
                    String str = dic.getStringIgnoreCase(cmp.getName() + ".Mnemonic");
                    if (str != null && str.length() > 0) {
                        ((AbstractButton) cmp).setMnemonic(str.charAt(0));
                    }
                } // For combo......
                else if (cmp instanceof JXCombo) {
                    JXCombo cbo = (JXCombo) cmp;
                    // Column
                    DictionaryNode nd = (DictionaryNode) mapDefinition.get(strName);
                    if (nd != null) {
                        DictionaryNode ndColumn = nd.getChildIgnoreCase("Column");
                        if (ndColumn != null) {
                            Vector vt = ndColumn.getChildList();
                            for (int iColumnIndex = 0; iColumnIndex < vt.size(); iColumnIndex++) {
                                ndColumn = (DictionaryNode) vt.elementAt(iColumnIndex);
                                cbo.getPopupTable().setColumnNameEx(dic.getStringIgnoreCase(ndColumn.mstrName), getIntegerValue(ndColumn.getValue(), 0));
                            }
                        }
                        DictionaryNode ndItem = nd.getChildIgnoreCase("Item");
                        if (ndItem != null) {
                            String strType = ndItem.getValue();
                            if (strType.equalsIgnoreCase("Dictionary")) {
                                DictionaryNode ndValue = dic.getChildIgnoreCase(ndItem.getStringIgnoreCase("Value"));
                                if (ndValue != null) {
                                    // The current selection is restored after refilling, so a
                                    // language change keeps what the user chose. Only when nothing
                                    // was selected do SelectedValue, then SelectedIndex, apply.
                                    Object objSelected = cbo.getSelectedValue();
                                    cbo.fillValue(ndValue.getVector(), getIntegerValue(nd, "DisplayIndex", 0), getIntegerValue(nd, "ValueIndex", 0), ndItem.getChildIgnoreCase("AddNullValue") != null);
                                    if (objSelected != null) {
                                        cbo.setSelectedValue(objSelected);
                                    } else {
                                        DictionaryNode ndSelectedValue = ndItem.getChildIgnoreCase("SelectedValue");
                                        if (ndSelectedValue != null) {
                                            cbo.setSelectedValue(ndSelectedValue.getValue());
                                        } else {
                                            int iSelectedIndex = getIntegerValue(ndItem, "SelectedIndex", 0);
                                            // SelectedIndex defaults to 0 and is applied only if
                                            // that row exists.
                                            if (cbo.getPopupTable().getRowCount() > iSelectedIndex) {
                                                cbo.getPopupTable().changeSelectedRow(iSelectedIndex);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } // For table......
                else if (cmp instanceof VectorTable) {
                    VectorTable tbl = (VectorTable) cmp;
                    // Column
                    DictionaryNode nd = (DictionaryNode) mapDefinition.get(strName);
                    if (nd != null) {
                        for (int iColumnIndex = 0; iColumnIndex < tbl.getColumnCount(); iColumnIndex++) {
                            VectorTableColumn col = tbl.getColumn(iColumnIndex);
                            col.setHeaderValue(dic.getStringIgnoreCase(col.getName()));
                        }
                        tbl.getTableHeader().repaint();
                        DictionaryNode ndItem = nd.getChildIgnoreCase("Item");
                        if (ndItem != null) {
                            String strType = ndItem.getValue();
                            if (strType.equalsIgnoreCase("Dictionary")) {
                                DictionaryNode ndValue = dic.getChildIgnoreCase(ndItem.getStringIgnoreCase("Value"));
                                if (ndValue != null) {
                                    // A table keeps its selected row only if that index is still
                                    // in range after reload.
                                    int iSelected = tbl.getSelectedRow();
                                    tbl.setData(ndValue.getVector());
                                    if (iSelected >= 0 && iSelected < tbl.getRowCount()) {
                                        tbl.changeSelectedRow(iSelected);
                                    } else {
                                        int iSelectedIndex = getIntegerValue(ndItem, "SelectedIndex", 0);
                                        if (iSelectedIndex >= 0 && iSelectedIndex < tbl.getRowCount()) {
                                            tbl.changeSelectedRow(iSelectedIndex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fill combo data needing from bean
     *
     * @param	config              The instruction definition
     * @param   vtList              Help: see FormData
     * @param   mapList             Help: see FormData
     * @param   mapDefinition       Help: see FormData
     * @param   dic              The dictionary providing the language
     */
    public void fillBeanData(Dictionary config, Vector vtList, Map mapList, Map mapDefinition, Dictionary dic) throws Exception {
        for (int iIndex = 0; iIndex < vtList.size(); iIndex++) {
            JComponent cmp = (JComponent) vtList.elementAt(iIndex);
            if (cmp.getName() != null) {
                String strName = cmp.getName();
                // Combobox
                if (cmp instanceof JXCombo) {
                    JXCombo cbo = (JXCombo) cmp;
                    // Column
                    DictionaryNode nd = (DictionaryNode) mapDefinition.get(strName);
                    if (nd != null) {
                        DictionaryNode ndItem = nd.getChildIgnoreCase("Item");
                        if (ndItem != null) {
                            String strType = ndItem.getValue();
                            if (strType.equalsIgnoreCase("Bean")) {
                                String strValue = ndItem.getStringIgnoreCase("Value");
                                if (strValue != null && !strValue.equals("")) {
                                    Object objSelected = cbo.getSelectedValue();
                                    // Bean data is fetched once per assistant and shared by all
                                    // combos and tables; later calls reuse the cached response.
                                    ensureComboDataFilled(config);
                                    cbo.fillValue(getComboData(strValue), getIntegerValue(nd, "DisplayIndex", 0), getIntegerValue(nd, "ValueIndex", 0), ndItem.getChildIgnoreCase("AddNullValue") != null);
                                    if (objSelected != null) {
                                        cbo.setSelectedValue(objSelected);
                                    } else {
                                        DictionaryNode ndSelectedValue = ndItem.getChildIgnoreCase("SelectedValue");
                                        if (ndSelectedValue != null) {
                                            cbo.setSelectedValue(ndSelectedValue.getValue());
                                        } else {
                                            int iSelectedIndex = getIntegerValue(ndItem, "SelectedIndex", 0);
                                            if (cbo.getPopupTable().getRowCount() > iSelectedIndex) {
                                                cbo.getPopupTable().changeSelectedRow(iSelectedIndex);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } // Table
                else if (cmp instanceof VectorTable) {
                    VectorTable tbl = (VectorTable) cmp;
                    // Column
                    DictionaryNode nd = (DictionaryNode) mapDefinition.get(strName);
                    if (nd != null) {
                        DictionaryNode ndItem = nd.getChildIgnoreCase("Item");
                        if (ndItem != null) {
                            String strType = ndItem.getValue();
                            if (strType.equalsIgnoreCase("Bean")) {
                                String strValue = ndItem.getStringIgnoreCase("Value");
                                if (strValue != null && !strValue.equals("")) {
                                    int iSelected = tbl.getSelectedRow();
                                    ensureComboDataFilled(config);
                                    tbl.setData(getComboData(strValue));
                                    if (iSelected >= 0 && iSelected < tbl.getRowCount()) {
                                        tbl.changeSelectedRow(iSelected);
                                    } else {
                                        int iSelectedIndex = getIntegerValue(ndItem, "SelectedIndex", 0);
                                        if (iSelectedIndex >= 0 && iSelectedIndex < tbl.getRowCount()) {
                                            tbl.changeSelectedRow(iSelectedIndex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Query the combo data from the bean if it has not been queried yet
     *
     * @param	config              The instruction definition
     * @exception 	Exception		There are any error
     */
    public void ensureComboDataFilled(Dictionary config) throws Exception {
        // The cached response is never cleared here, so new data needs a new FormAssistant.
        if (responseComboData == null) {
            queryComboData(config);
        }
    }

    /**
     * Query the data for combo, table having the bean support
     *
     * @param	config              The instruction definition
     * @exception 	Exception		There are any error
     */
    public void queryComboData(Dictionary config) throws Exception {
        String strBeanName = config.getStringIgnoreCase("Bean");
        if (strBeanName != null && !strBeanName.equals("")) {
            // Get transmitter......
            Transmitter trans = getTransmitter();
            if (trans == null) {
                throw new Exception("Transmitter is not set, can not query data from bean");
            }
            // Send request......
            responseComboData = trans.sendRequest(strBeanName, "queryComboData", form.getQueryComboDataRequest());
            if (responseComboData == null) {
                throw new Exception("Query combo data failed");
            }
        } else {
            throw new Exception("Bean is not spcified, can not query data from bean");
        }
    }

    /**
     * Get combo data returned from the bean
     *
     * @param	strName             The data name
     * @return                      The vector having this data
     * @exception 	Exception		There are any error
     */
    public Vector getComboData(String strName) throws Exception {
        // A name missing from the response is a definition error and throws.
        Vector vt = responseComboData.getVector(strName);
        if (vt == null) {
            throw new Exception("Combo data '" + strName + "' is not defined in bean");
        }
        return vt;
    }

    /**
     * Update the texts of the form using the passed dictionary
     *
     * @param   wnd                 The window the control shall be a part of
     * @param   rootPane            The root pane the window is within
     * @param	data    	            The FormData representing the form data
     * @param	config                The instruction definition
     * @param   dic                 The dictionary providing the language
     */
    public void updateLanguage(Component wnd, JRootPane rootPane, FormData data, Dictionary config, Dictionary dic) {
        // Root
        if (wnd instanceof JDialog) {
            ((JDialog) wnd).setTitle(dic.getStringIgnoreCase("Title"));
        } else if (wnd instanceof JFrame) {
            ((JFrame) wnd).setTitle(dic.getStringIgnoreCase("Title"));
        }
        // Update root panel
        if (rootPane.getContentPane() instanceof JTabbedPane) {
            updateTabbedPaneTitle((JTabbedPane) rootPane.getContentPane(), dic);
        }
        // Update control
        updateLanguage(data.mvtControlList, data.mmapControlList, data.mmapControlDefinition, dic);
        // Update layout
        updateLanguage(data.mvtLayoutList, data.mmapLayoutList, data.mmapLayoutDefinition, dic);
    }

    /**
     * Once all the controls are created, check the relations between them and build their menus
     *
     * @param   wnd                 The window the control shall be a part of
     * @param	data    	        The FormData representing the form data
     * @param	bCreateOnError      Same as the createControl method
     */
    public void audit(Component wnd, FormData data, boolean bCreateOnError) throws Exception {
        for (int iIndex = 0; iIndex < data.mvtControlList.size(); iIndex++) {
            JComponent cmp = (JComponent) data.mvtControlList.elementAt(iIndex);
            String strName = cmp.getName();
            // Unnamed controls are skipped, since their definitions cannot be looked up.
            if (!strName.equals("")) {
                DictionaryNode nd = (DictionaryNode) data.mmapControlDefinition.get(strName);
                if (nd != null) {
                    if (cmp instanceof VectorTable) {
                        DictionaryNode ndColumn = nd.getChildIgnoreCase("Column");
                        if (ndColumn != null) {
                            auditTableColumn(data, (VectorTable) cmp, ndColumn);
                        }
                    } else if (cmp instanceof JXCombo) {
                        DictionaryNode ndColumn = nd.getChildIgnoreCase("Column");
                        if (ndColumn != null) {
                            auditTableColumn(data, ((JXCombo) cmp).getPopupTable(), ndColumn);
                        }
                    } else if (cmp instanceof JXPopupButton || cmp instanceof JMenuBar || cmp instanceof JPopupMenu) {
                        DictionaryNode ndItem = nd.getChildIgnoreCase("Item");
                        if (ndItem != null) {
                            buildMenu(wnd, cmp, data, ndItem, bCreateOnError);
                        }
                    }
                    DictionaryNode ndPopupMenu = nd.getChildIgnoreCase("PopupMenu");
                    if (ndPopupMenu != null) {
                        String strPopupMenu = ndPopupMenu.getValue();
                        if (!strPopupMenu.equals("")) {
                            // PopupMenu must name a registered JPopupMenu control. This step only
                            // checks the name and does not attach the menu.
                            JComponent item = (JComponent) data.mmapControlList.get(strPopupMenu);
                            if (item == null) {
                                throw new Exception("No component with name = '" + strPopupMenu + "' found, at " + ndPopupMenu.getTrace());
                            }
                            if (!(item instanceof JPopupMenu)) {
                                throw new Exception("Component '" + strPopupMenu + "' must be an PopupMenu to be set as popupmenu, at " + ndPopupMenu.getTrace());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Audit a table column
     *
     * @param   data                The FormData representing the form data
     * @param	tbl    	            The table which the column having
     * @param   nd                  The column instruction
     * @exception 	Exception		There are any error
     */
    public void auditTableColumn(FormData data, VectorTable tbl, DictionaryNode nd) throws Exception {
        Vector vt = nd.getChildList();
        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            nd = (DictionaryNode) vt.elementAt(iIndex);
            DictionaryNode ndEditor = nd.getChildIgnoreCase("Editor");
            if (ndEditor != null) {
                String strEditor = ndEditor.getValue();
                if (!strEditor.equals("")) {
                    // Column editors must be registered controls, and each is attached by the
                    // column's model index.
                    JComponent cmp = data.getControl(strEditor);
                    if (cmp == null) {
                        throw new Exception("No component with name = '" + strEditor + "' found, at " + ndEditor.getTrace());
                    }
                    int iModelIndex = getIntegerValue(nd.getValue(), 0);
                    tbl.setColumnEditorEx(cmp, iModelIndex);
                }
            }
        }
    }

    /**
     * Validate the form data
     *
     * @param   parent              The window the control shall be a part of
     * @param   data    	        The FormData representing the form data
     * @param	config                The instruction definition
     * @param   dic                 The dictionary providing the language
     * @param   dicError            The dictionary providing the error language
     * @return                      Validity
     * @exception 	Exception		There are any error
     */
    public boolean validate(Component parent, FormData data, Dictionary config, Dictionary dic, Dictionary dicError) throws Exception {
        DictionaryNode ndField = config.getChildIgnoreCase("Field");
        if (ndField != null) {
            // One interpreter is shared by all fields in a run, so a script may see values left by
            // earlier fields' scripts.
            Interpreter interpreter = createValidationInterpreter(parent, data, config, dic, dicError);
            Vector vtField = ndField.getChildList();
            for (int iIndex = 0; iIndex < vtField.size(); iIndex++) {
                // Validation stops at the first invalid field; later fields are not checked and no
                // further messages appear.
                if (!validateField(parent, (DictionaryNode) vtField.elementAt(iIndex), data, dic, dicError, interpreter)) {
                    return false;
                }
            }
            return true;
        }
        // A definition with no Field section is always valid.
        return true;
    }

    /**
     * Validate some selected components
     *
     * @param   parent              The window the control shall be a part of
     * @param   data    	        The FormData representing the form data
     * @param	config                The instruction definition
     * @param   dic                 The dictionary providing the language
     * @param   dicError            The dictionary providing the error language
     * @param   strFieldList        The array containing the selected names
     * @return                      Validity
     * @exception 	Exception		There are any error
     */
    public boolean validate(Component parent, FormData data, Dictionary config, Dictionary dic, Dictionary dicError, String[] strFieldList) throws Exception {
        DictionaryNode ndField = config.getChildIgnoreCase("Field");
        if (ndField != null) {
            Interpreter interpreter = createValidationInterpreter(parent, data, config, dic, dicError);
            for (int iIndex = 0; iIndex < strFieldList.length; iIndex++) {
                int iChildIndex = 0;
                Vector vt = ndField.getChildList();
                for (iChildIndex = 0; iChildIndex < vt.size(); iChildIndex++) {
                    DictionaryNode ndChild = (DictionaryNode) vt.elementAt(iChildIndex);
                    // Field names are matched case-insensitively against each Field child's value.
                    if (ndChild.getValue().equalsIgnoreCase(strFieldList[iIndex])) {
                        break;
                    }
                }
                // Asking for a field that is not declared is a programming error and throws
                // instead of returning false.
                if (iChildIndex >= vt.size()) {
                    throw new Exception("Field '" + strFieldList[iIndex] + "' not found in field list, at " + ndField.getTrace());
                }
                DictionaryNode nd = (DictionaryNode) vt.elementAt(iChildIndex);
                if (!validateField(parent, nd, data, dic, dicError, interpreter)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Validate all exclude some selected components
     *
     * @param   parent              The window the control shall be a part of
     * @param   data    	        The FormData representing the form data
     * @param	config                The instruction definition
     * @param   dic                 The dictionary providing the language
     * @param   dicError            The dictionary providing the error language
     * @param   strFieldList        The array containing the selected names
     * @return                      Validity
     * @exception 	Exception		There are any error
     */
    public boolean validateExclude(Component parent, FormData data, Dictionary config, Dictionary dic, Dictionary dicError, String[] strFieldList) throws Exception {
        DictionaryNode ndField = config.getChildIgnoreCase("Field");
        if (ndField != null) {
            Interpreter interpreter = createValidationInterpreter(parent, data, config, dic, dicError);
            Vector vtField = ndField.getChildList();
            for (int iIndex = 0; iIndex < vtField.size(); iIndex++) {
                DictionaryNode ndChild = (DictionaryNode) vtField.elementAt(iIndex);
                // Exclusion uses CollectionUtil.indexOf, an exact match, unlike the case-insensitive
                // match in validate with a field list.
                if (CollectionUtil.indexOf(strFieldList, ndChild.getValue()) < 0) {
                    if (!validateField(parent, ndChild, data, dic, dicError, interpreter)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Create the BeanShell interpreter for custom validations
     *
     * @param   parent              The window the control shall be a part of
     * @param   data    	        The FormData representing the form data
     * @param	config                The instruction definition
     * @param   dic                 The dictionary providing the language
     * @param   dicError            The dictionary providing the error language
     * @return                      The interpreter
     * @exception 	Exception		There are any error
     */
    public Interpreter createValidationInterpreter(Component parent, FormData data, Dictionary config, Dictionary dic, Dictionary dicError) throws Exception {
        // A new interpreter is built for each validation run, so variables set by scripts do not
        // carry over between runs.
        Interpreter interpreter = new Interpreter();
        interpreter.eval("import java.awt.*");
        interpreter.eval("import com.vellanix.ddtp.*;");
        interpreter.eval("import com.vellanix.util.*;");
        interpreter.eval("import com.vellanix.swing.*;");
        interpreter.eval("import com.vellanix.dictionary.*;");
        // The explicit Dictionary import is needed because the wildcard import alone would leave
        // the name ambiguous with java.util.Dictionary.
        interpreter.eval("import com.vellanix.dictionary.Dictionary;");
        // Each variable is declared with a type first, so that scripts see typed names. The real
        // objects are then bound through the namespace rather than by evaluating code.
        interpreter.eval("FormData formData;\r\n");
        interpreter.eval("Component parent;\r\n");
        interpreter.eval("com.vellanix.dictionary.Dictionary config;\r\n");
        interpreter.eval("com.vellanix.dictionary.Dictionary dic;\r\n");
        interpreter.eval("com.vellanix.dictionary.Dictionary dicError;\r\n");
        interpreter.eval("String strValue;\r\n");
        interpreter.eval("Object objParameter;\r\n");
        // The boolean argument makes the bindings strict, so a script that assigns a wrong type to
        // these names fails.
        interpreter.getNameSpace().setVariable("formData", data, true);
        interpreter.getNameSpace().setVariable("parent", parent, true);
        interpreter.getNameSpace().setVariable("config", config, true);
        interpreter.getNameSpace().setVariable("dic", dic, true);
        interpreter.getNameSpace().setVariable("dicError", dicError, true);
        return interpreter;
    }
    
    /**
     * Validate a row in the table field
     *
     * @param   parent              The window the control shall be a part of
     * @param   tbl                 The table having the field
     * @param   iIndex              The row index
     * @param   ndColumn            The column instruction
     * @param   data    	        The FormData representing the form data
     * @param   dic                 The dictionary providing the language
     * @param   dicError            The dictionary providing the error language
     * @param   interpreter         The interpreter instance
     * @return                      Validity
     * @exception 	Exception		There are any error
     */
    private boolean validateTableColumn(Component parent, VectorTable tbl, int iIndex, DictionaryNode ndColumn, FormData data, Dictionary dic, Dictionary dicError, Interpreter interpreter) throws Exception {
        DictionaryNode ndValidation = ndColumn.getChildIgnoreCase("Validation");
        if (ndValidation == null) {
            return true;
        }
        // The column node's value is its model index and must parse as an integer; unlike the
        // layout code, there is no default here, so a column with a Validation child but a
        // non-numeric value raises NumberFormatException.
        int iModelIndex = Integer.parseInt(ndColumn.getValue());
        VectorTableColumn col = tbl.getColumnEx(iModelIndex);
        
        // edit component
        JComponent cmp = col.getEditorComponent();

        Vector vtRow = tbl.getRow(iIndex);
        // The cell is read by the column's model index, not its view position, so hidden or
        // reordered columns do not shift which value is checked.
        Object objValue = vtRow.elementAt(col.getModelIndex());

        // null value?
        boolean bNull = false;
        // An empty string counts as null as well as a real null. Every rule but HardEquals and
        // Custom is skipped for such a cell.
        if (objValue == null || objValue.equals("")) {
            bNull = true;
            
            // mandatory
            if (ndValidation.getChildIgnoreCase("Mandatory") != null) {
                MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00002", (String) col.getHeaderValue(), dicError, dic, ndValidation.getChildIgnoreCase("Mandatory")), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        
        // date editor value must match its format
        if (cmp != null && cmp instanceof JXDatePlus && !bNull) {
            SimpleDateFormat fmt = new SimpleDateFormat(((JXDatePlus) cmp).getFormat());
            fmt.setLenient(false);
            try {
                fmt.parse(StringUtil.nvl(objValue, ""));
            } catch (Exception e) {      
                MessageBox.showMessageDialog(parent, dicError.getStringIgnoreCase("FSS-00004", (String) col.getHeaderValue()), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        Vector vtValidation = ndValidation.getChildList();
        for (int iValidationDetailIndex = 0; iValidationDetailIndex < vtValidation.size(); iValidationDetailIndex++) {
            DictionaryNode ndValidationDetail = (DictionaryNode) vtValidation.elementAt(iValidationDetailIndex);
            // HardEquals is the only comparison that still runs on an empty value. An empty cell
            // compared against a non-empty target then fails, while Equals would let it pass.
            if (!bNull || ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals")) {
                if (ndValidationDetail.mstrName.equalsIgnoreCase("Mandatory")) {
                    // Mandatory was handled above, before the loop, so it is skipped here to avoid
                    // a second, value-independent check.
                    continue;
                }
                if (ndValidationDetail.mstrName.equalsIgnoreCase("RegEx")) {
                    if (!Pattern.matches(ndValidationDetail.getValue(), StringUtil.nvl(objValue, ""))) {
                        
                        //error
                        MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00004", (String) col.getHeaderValue(), dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } else if (ndValidationDetail.mstrName.equalsIgnoreCase("DateFormat")) {
                    String strFormat = ndValidationDetail.getValue();
                    SimpleDateFormat fmt = null;
                    if (strFormat.equals("")) {
                        fmt = Global.FORMAT_DATE;
                    } else {
                        fmt = new SimpleDateFormat(strFormat);
                        fmt.setLenient(false);

                    }
                    try {
                        fmt.parse(StringUtil.nvl(objValue, ""));
                    } catch (Exception e) {
                        //error
                        MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00004", (String) col.getHeaderValue(), dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } else if (ndValidationDetail.mstrName.equalsIgnoreCase("NumberFormat")) {
                    String strFormat = ndValidationDetail.getValue();
                    DecimalFormat fmt = null;
                    if (strFormat.equals("")) {
                        fmt = Global.FORMAT_NUMBER;
                    } else {
                        fmt = new DecimalFormat(strFormat);
                    }
                    try {
                        fmt.parse(StringUtil.nvl(objValue, ""));
                    } catch (Exception e) {
                        //error
                        MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00004", (String) col.getHeaderValue(), dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } else if (ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals")
                        || ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan")
                        || ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals")
                        || ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan")
                        || ndValidationDetail.mstrName.equalsIgnoreCase("Equals")
                        || ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals")
                        || ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals")) {
                    String strCompareValue = ndValidationDetail.getValue();
                    String strField = null;
                    // A value wrapped in single quotes is a literal, and the text inside is also
                    // shown to the user as the compared field. For example 'abc' compares against
                    // abc. The length check keeps a lone quote from being treated as an empty
                    // literal.
                    if (strCompareValue.startsWith("'") && strCompareValue.endsWith("'") && strCompareValue.length() > 1) {
                        strCompareValue = strCompareValue.substring(1, strCompareValue.length() - 1);
                        strField = strCompareValue;
                    } else {
                        
                        // compare column
                        if (strCompareValue.length() > 7 && strCompareValue.startsWith("Column.")) {
                            strCompareValue = strCompareValue.substring(7, strCompareValue.length());
                            strField = dic.getStringIgnoreCase(strCompareValue);
                            VectorTableColumn colCompare = tbl.getColumn(strCompareValue);
                            strCompareValue = StringUtil.nvl(vtRow.elementAt(colCompare.getModelIndex()), "");
                        } else {

                            // form column
                            strField = dic.getStringIgnoreCase(strCompareValue);
                            strCompareValue = data.getFieldString(strCompareValue);
                        }
                    }
                    // When the compare target resolves to empty, the comparison is skipped and the
                    // rule passes.
                    if (!strCompareValue.equals("")) {
                        // The comparison kind follows the column's editor component first. A date
                        // editor gives a date comparison, a number editor gives a numeric one, and
                        // anything else falls back to the DateFormat or NumberFormat declared on
                        // the Validation node, then to plain string order.
                        if (cmp instanceof JXDatePlus) {
                            String strFormat = ((JXDatePlus) cmp).getFormat();
                            // The literal sysdate stands for today's date, formatted with the
                            // editor's own format so that it parses back with the same pattern.
                            if (strCompareValue.equalsIgnoreCase("sysdate")) {
                                strCompareValue = StringUtil.format(new Date(), strFormat);
                                strField = DefaultDictionary.getString("CurrentDate");
                            }
                            // A compare value that is not a valid date is a definition error, so
                            // it throws instead of showing a message to the user.
                            if (!DateUtil.isDate(strCompareValue, strFormat)) {
                                throw new Exception("Compare value (" + strCompareValue + ") must be a date value, at " + ndValidationDetail.getTrace());
                            } else {
                                int iResult = DateUtil.toDate(StringUtil.nvl(objValue, ""), strFormat).compareTo(DateUtil.toDate(strCompareValue, strFormat));
                                // Each operator maps to a sign test on compareTo. For example,
                                // GreaterOrEquals passes when the cell date is the same as or
                                // later than the target (iResult >= 0).
                                boolean bAllow = (iResult >= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"))
                                        || (iResult > 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"))
                                        || (iResult <= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"))
                                        || (iResult < 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"))
                                        || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"))
                                        || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"))
                                        || (iResult != 0 && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
                                if (!bAllow) {
                                    //error
                                    MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00023", new String[]{(String) col.getHeaderValue(), DefaultDictionary.getString(ndValidationDetail.mstrName), strField}, dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                    return false;
                                }
                            }
                        } else if (cmp instanceof JXNumber) {
                            String strFormat = ((JXNumber) cmp).getNumberFormat();
                            if (!NumberUtil.isNumber(strCompareValue, strFormat)) {
                                throw new Exception("Compare value (" + strCompareValue + ") must be a number value, at " + ndValidationDetail.getTrace());
                            } else {
                                double dbl1 = NumberUtil.toNumber(StringUtil.nvl(objValue, ""), strFormat);
                                double dbl2 = NumberUtil.toNumber(strCompareValue, strFormat);
                                boolean bAllow = (dbl1 >= dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"))
                                        || (dbl1 > dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"))
                                        || (dbl1 <= dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"))
                                        || (dbl1 < dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"))
                                        || (dbl1 == dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"))
                                        || (dbl1 == dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"))
                                        || (dbl1 != dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
                                if (!bAllow) {
                                    //error
                                    MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00023", new String[]{(String) col.getHeaderValue(), DefaultDictionary.getString(ndValidationDetail.mstrName), strField}, dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                    return false;
                                }
                            }
                        } else {
                            // These format lookups read the Validation node's own DateFormat or
                            // NumberFormat child, not the current detail node.
                            String strFormat = ndValidation.getStringIgnoreCase("DateFormat");
                            if (!strFormat.equals("")) {
                                if (strCompareValue.equalsIgnoreCase("sysdate")) {
                                    strCompareValue = StringUtil.format(new Date(), strFormat);
                                    strField = DefaultDictionary.getString("CurrentDate");
                                }
                                if (!DateUtil.isDate(strCompareValue, strFormat)) {
                                    throw new Exception("Compare value (" + strCompareValue + ") must be a date value, at " + ndValidationDetail.getTrace());
                                } else {
                                    int iResult = DateUtil.toDate(StringUtil.nvl(objValue, ""), strFormat).compareTo(DateUtil.toDate(strCompareValue, strFormat));
                                    boolean bAllow = (iResult >= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"))
                                            || (iResult > 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"))
                                            || (iResult <= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"))
                                            || (iResult < 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"))
                                            || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"))
                                            || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"))
                                            || (iResult != 0 && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
                                    if (!bAllow) {
                                        //error
                                        MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00023", new String[]{(String) col.getHeaderValue(), DefaultDictionary.getString(ndValidationDetail.mstrName), strField}, dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                        return false;
                                    }
                                }
                            } else {
                                strFormat = ndValidation.getStringIgnoreCase("NumberFormat");
                                if (!strFormat.equals("")) {
                                    if (!NumberUtil.isNumber(strCompareValue, strFormat)) {
                                        throw new Exception("Compare value (" + strCompareValue + ") must be a number value, at " + ndValidationDetail.getTrace());
                                    } else {
                                        double dbl1 = NumberUtil.toNumber(StringUtil.nvl(objValue, ""), strFormat);
                                        double dbl2 = NumberUtil.toNumber(strCompareValue, strFormat);
                                        boolean bAllow = (dbl1 >= dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"))
                                                || (dbl1 > dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"))
                                                || (dbl1 <= dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"))
                                                || (dbl1 < dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"))
                                                || (dbl1 == dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"))
                                                || (dbl1 == dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"))
                                                || (dbl1 != dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
                                        if (!bAllow) {
                                            //error
                                            MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00023", new String[]{(String) col.getHeaderValue(), DefaultDictionary.getString(ndValidationDetail.mstrName), strField}, dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                            return false;
                                        }
                                    }
                                } else {
                                    // With no date or number format, this is a lexicographic
                                    // String comparison, so "10" sorts before "9".
                                    int iResult = StringUtil.nvl(objValue, "").compareTo(strCompareValue);
                                    boolean bAllow = (iResult >= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"))
                                            || (iResult > 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"))
                                            || (iResult <= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"))
                                            || (iResult < 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"))
                                            || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"))
                                            || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"))
                                            || (iResult != 0 && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
                                    if (!bAllow) {
                                        //error
                                        MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00023", new String[]{(String) col.getHeaderValue(), DefaultDictionary.getString(ndValidationDetail.mstrName), strField}, dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // custom
            if (ndValidationDetail.mstrName.equalsIgnoreCase("Custom")) {
                // Custom scripts see the cell text as strValue, and objParameter as {row index,
                // model index}. Both are overwritten on every call, so scripts must not rely on
                // earlier values.
                interpreter.getNameSpace().setVariable("strValue", StringUtil.nvl(objValue, ""), true);
                interpreter.getNameSpace().setVariable("objParameter", new int[] {iIndex, iModelIndex}, true);
                Object obj = null;
                try {
                    obj = interpreter.eval(ndValidationDetail.getValue());
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Any script failure, including Errors from the interpreter, is turned into an
                    // AppException carrying the script text and cause message.
                    throw new AppException("FSS-10017", "", ndValidationDetail.getValue() + "," + e.getMessage());
                }
                // A script must evaluate to a Boolean; any other result is treated as a broken
                // definition.
                if (obj == null || !(obj instanceof Boolean)) {
                    throw new AppException("FSS-10017", "", ndValidationDetail.getValue());
                } else {
                    // The first Custom rule decides the result and ends the loop, so rules listed
                    // after it are never checked for this cell.
                    return ((Boolean) obj).booleanValue();
                }
            }
        }

        return true;
    }

    /**
     * Validate a field
     *
     * @param   parent              The window the control shall be a part of
     * @param   ndField             The column field XML definition
     * @param   data    	        The FormData representing the form data
     * @param   dic                 The dictionary providing the language
     * @param   dicError            The dictionary providing the error language
     * @param   interpreter         The interpreter instance
     * @return                      Validity
     * @exception 	Exception		There are any error
     */
    private boolean validateField(Component parent, DictionaryNode ndField, FormData data, Dictionary dic, Dictionary dicError, Interpreter interpreter) throws Exception {
        // Table and CheckList fields are validated in three steps: whole-table rules, then
        // per-cell column rules, then UniqueColumn across rows. Other field types go to the
        // standard field branch.
        if (ndField.mstrName != null && (ndField.mstrName.equalsIgnoreCase("Table") || ndField.mstrName.equalsIgnoreCase("CheckList"))) {
            DictionaryNode ndValidation = ndField.getChildIgnoreCase("Validation");
            if (ndValidation != null) {
                String strName = ndField.getValue();
                VectorTable tbl = (VectorTable) data.mmapFieldList.get(strName);
                
                // mandatory
                if ((tbl == null || tbl.getData().size() <= 0) && ndValidation.getChildIgnoreCase("Mandatory") != null) {
                    if (tbl != null) {
                        tbl.requestFocus();
                    }
                    MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00002", dic.getStringIgnoreCase(strName), dicError, dic, ndValidation.getChildIgnoreCase("Mandatory")), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                
                // custom
                DictionaryNode ndCustom = ndValidation.getChildIgnoreCase("Custom");
                if (ndCustom != null) {
                    interpreter.getNameSpace().setVariable("strValue", "", true);
                    Object obj = null;
                    try {
                        obj = interpreter.eval(ndCustom.getValue());
                    } catch (Throwable e) {
                        e.printStackTrace();
                        throw new AppException("FSS-10017", "", ndCustom.getValue() + "," + e.getMessage());
                    }
                    if (obj == null || !(obj instanceof Boolean)) {
                        throw new AppException("FSS-10017", "", ndCustom.getValue());
                    } else if (!((Boolean) obj).booleanValue()) {
                        tbl.requestFocus();
                        return false;
                    }
                }
            }

            // Validate column
            Vector vtNeedToValidateColumn = new Vector();
            DictionaryNode ndColumn = ndField.getChildIgnoreCase("Column");
            if (ndColumn != null) {
                Vector vt = ndColumn.getChildList();
                for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
                    ndColumn = (DictionaryNode) vt.elementAt(iIndex);
                    ndValidation = ndColumn.getChildIgnoreCase("Validation");
                    if (ndValidation != null) {
                        vtNeedToValidateColumn.addElement(ndColumn);
                    }
                }
            }
            if (vtNeedToValidateColumn.size() > 0) {
                String strName = ndField.getValue();
                VectorTable tbl = (VectorTable) data.mmapFieldList.get(strName);
                // showAll is called before reading data so that filtered-out rows are validated
                // too, and the failing cell can be put into edit mode.
                tbl.showAll();
                Vector vtData = tbl.getData();
                // Rows are checked in row order, then columns in declaration order; the first
                // failure opens that cell for editing and stops validation.
                for (int iIndex = 0; iIndex < vtData.size(); iIndex++) {
                    for (int iColumnIndex = 0; iColumnIndex < vtNeedToValidateColumn.size(); iColumnIndex++) {
                        ndColumn = (DictionaryNode) vtNeedToValidateColumn.elementAt(iColumnIndex);
                        if (!validateTableColumn(parent, tbl, iIndex, ndColumn, data, dic, dicError, interpreter)) {
                            // The column's model index is passed to editCellAtEx, matching how the
                            // column was identified in validateTableColumn.
                            tbl.editCellAtEx(iIndex, Integer.parseInt(ndColumn.getValue()));
                            return false;
                        }
                    }
                }
            }

            // Validate table
            ndValidation = ndField.getChildIgnoreCase("Validation");
            if (ndValidation != null) {
                Vector vtValidation = ndValidation.getChildList();
                for (int iIndex = 0; iIndex < vtValidation.size(); iIndex++) {
                    DictionaryNode ndValidationDetail = (DictionaryNode) vtValidation.elementAt(iIndex);
                    if (ndValidationDetail.mstrName.equalsIgnoreCase("UniqueColumn")) {
                        String strName = ndField.getValue();
                        VectorTable tbl = (VectorTable) data.mmapFieldList.get(strName);
                        // UniqueColumn lists model indexes, for example "0,2", meaning the pair of
                        // columns 0 and 2 must not repeat across rows.
                        Vector vtUnique = StringUtil.toStringVector(ndValidationDetail.getValue());
                        if (vtUnique.size() != 0) {
                            int[] iColumn = new int[vtUnique.size()];
                            for (int iColumnIndex = 0; iColumnIndex < iColumn.length; iColumnIndex++) {
                                String str = (String) vtUnique.elementAt(iColumnIndex);
                                // A non-numeric entry is a definition error and throws rather than
                                // showing a message.
                                if (!NumberUtil.isNumber(str)) {
                                    throw new Exception("Can not validate unique data in table " + strName + ", passed column '" + str + "' is not a column model index");
                                }
                                iColumn[iColumnIndex] = (int) NumberUtil.toNumber(str);
                            }
                            // vtUnique is reused to hold the key tuples already seen, so each new
                            // row is compared to all earlier rows. This is quadratic in the number
                            // of rows.
                            vtUnique = new Vector();
                            Vector vtData = tbl.getData();
                            for (int iDataIndex = 0; iDataIndex < vtData.size(); iDataIndex++) {
                                Vector vtRow = (Vector) vtData.elementAt(iDataIndex);
                                Vector vtNewUniqueRow = new Vector();
                                for (int iColumnIndex = 0; iColumnIndex < iColumn.length; iColumnIndex++) {
                                    vtNewUniqueRow.addElement(vtRow.elementAt(iColumn[iColumnIndex]));
                                }
                                if (vtUnique.size() > 0) {
                                    boolean bFound = true;
                                    for (int iUniqueIndex = 0; iUniqueIndex < vtUnique.size(); iUniqueIndex++) {
                                        Vector vtUniqueRow = (Vector) vtUnique.elementAt(iUniqueIndex);
                                        bFound = true;
                                        for (int iColumnIndex = 0; iColumnIndex < iColumn.length; iColumnIndex++) {
                                            // Null cells are compared as empty strings, so a null
                                            // and an empty cell count as duplicates.
                                            Object obj1 = StringUtil.nvl(vtUniqueRow.elementAt(iColumnIndex), "");
                                            Object obj2 = StringUtil.nvl(vtNewUniqueRow.elementAt(iColumnIndex), "");
                                            if (!obj1.equals(obj2)) {
                                                bFound = false;
                                                break;
                                            }
                                        }
                                        if (bFound) {
                                            break;
                                        }
                                    }
                                    if (bFound) {
                                        // The message names only the first key column, and the
                                        // failing cell is opened in that column.
                                        MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00010", tbl.getColumnNameEx(iColumn[0]), dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                        // The row is looked up in the filtered data to get its
                                        // visible index. If it is not visible, no cell is opened
                                        // for editing, but the failure still stands.
                                        int iResult = tbl.getFilteredData().indexOf(vtRow);
                                        if (iResult >= 0) {
                                            tbl.editCellAtEx(iResult, iColumn[0]);
                                        }
                                        return false;
                                    }
                                }
                                vtUnique.addElement(vtNewUniqueRow);
                            }
                        }
                    }
                }
                return true;
            }
            return true;
        } else {
            // Standard field
            String strName = ndField.getValue();
            // Standard fields are looked up in the field map only; controls declared under Control
            // are not in it.
            JComponent cmp = (JComponent) data.mmapFieldList.get(strName);
            // A JXPanel runs its own input validation first, and a failure there skips the
            // declared rules.
            if (cmp instanceof JXPanel) {
                if (!((JXPanel) cmp).validateInput()) {
                    return false;
                }
            }
            // Validate
            DictionaryNode ndValidation = ndField.getChildIgnoreCase("Validation");
            if (ndValidation == null) {
                return true;
            }
            // The value is read as text through FormData, so all rules below work on the string
            // form of the control.
            String strValue = data.getFieldString(strName);
            
            // mandatory
            boolean bNull = false;
            // Only the empty string counts as null for a standard field.
            if (strValue.equals("")) {
                bNull = true;
                if (ndValidation.getChildIgnoreCase("Mandatory") != null) {
                    if (cmp != null) {
                        cmp.requestFocus();
                    }
                    MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00002", dic.getStringIgnoreCase(strName), dicError, dic, ndValidation.getChildIgnoreCase("Mandatory")), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            
            // date control value must match its format
            if (cmp != null && cmp instanceof JXDatePlus && !bNull) {
                // A date control's value must parse strictly with the control's own format before
                // any declared rule runs. Non-lenient parsing rejects values such as month 13
                // instead of rolling them over.
                SimpleDateFormat fmt = new SimpleDateFormat(((JXDatePlus) cmp).getFormat());
                fmt.setLenient(false);
                try {
                    fmt.parse(strValue);
                } catch (Exception e) {
                    if (cmp != null) {
                        cmp.requestFocus();
                    }
                    MessageBox.showMessageDialog(parent, dicError.getStringIgnoreCase("FSS-00004", dic.getStringIgnoreCase(strName)), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            Vector vtValidation = ndValidation.getChildList();
            for (int iIndex = 0; iIndex < vtValidation.size(); iIndex++) {
                DictionaryNode ndValidationDetail = (DictionaryNode) vtValidation.elementAt(iIndex);
                // Same rule as in the table branch: only HardEquals is checked against an empty
                // value.
                if (!bNull || ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals")) {
                    if (ndValidationDetail.mstrName.equalsIgnoreCase("Mandatory")) {
                        continue;
                    }
                    if (ndValidationDetail.mstrName.equalsIgnoreCase("RegEx")) {
                        if (!Pattern.matches(ndValidationDetail.getValue(), strValue)) {
                            if (cmp != null) {
                                cmp.requestFocus();
                            }
                            MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00004", dic.getStringIgnoreCase(strName), dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    } else if (ndValidationDetail.mstrName.equalsIgnoreCase("DateFormat")) {
                        String strFormat = ndValidationDetail.getValue();
                        SimpleDateFormat fmt = null;
                        if (strFormat.equals("")) {
                            // The shared Global.FORMAT_DATE is used as is and is not made strict,
                            // so leniency depends on how that format was set up.
                            fmt = Global.FORMAT_DATE;
                        } else {
                            fmt = new SimpleDateFormat(strFormat);
                            fmt.setLenient(false);
                        }
                        try {
                            fmt.parse(strValue);
                        } catch (Exception e) {
                            if (cmp != null) {
                                cmp.requestFocus();
                            }
                            MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00004", dic.getStringIgnoreCase(strName), dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    } else if (ndValidationDetail.mstrName.equalsIgnoreCase("NumberFormat")) {
                        String strFormat = ndValidationDetail.getValue();
                        DecimalFormat fmt = null;
                        if (strFormat.equals("")) {
                            // DecimalFormat.parse accepts a leading number and ignores trailing
                            // text, so "12abc" passes this check.
                            fmt = Global.FORMAT_NUMBER;
                        } else {
                            fmt = new DecimalFormat(strFormat);
                        }
                        try {
                            fmt.parse(strValue);
                        } catch (Exception e) {
                            if (cmp != null) {
                                cmp.requestFocus();
                            }
                            MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00004", dic.getStringIgnoreCase(strName), dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    } else if (ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals")
                            || ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan")
                            || ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals")
                            || ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan")
                            || ndValidationDetail.mstrName.equalsIgnoreCase("Equals")
                            || ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals")
                            || ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals")) {
                        String strCompareValue = ndValidationDetail.getValue();
                        String strField = null;
                        // Quoted values are literals, as in the table branch. Otherwise the value
                        // names another form field; its label comes from the dictionary and its
                        // value from FormData. There is no Column. form here.
                        if (strCompareValue.startsWith("'") && strCompareValue.endsWith("'") && strCompareValue.length() > 1) {
                            strCompareValue = strCompareValue.substring(1, strCompareValue.length() - 1);
                            strField = strCompareValue;
                        } else {
                            strField = dic.getStringIgnoreCase(strCompareValue);
                            strCompareValue = data.getFieldString(strCompareValue);
                        }
                        // An empty compare target (for example, an unfilled other field) skips the
                        // rule and passes.
                        if (!strCompareValue.equals("")) {
                            if (cmp instanceof JXDatePlus) {
                                String strFormat = ((JXDatePlus) cmp).getFormat();
                                if (strCompareValue.equalsIgnoreCase("sysdate")) {
                                    strCompareValue = StringUtil.format(new Date(), strFormat);
                                    strField = DefaultDictionary.getString("CurrentDate");
                                }
                                if (!DateUtil.isDate(strCompareValue, strFormat)) {
                                    throw new Exception("Compare value (" + strCompareValue + ") must be a date value, at " + ndValidationDetail.getTrace());
                                } else {
                                    // The field value was already parsed strictly above against
                                    // the same format, so toDate is given valid text here.
                                    int iResult = DateUtil.toDate(strValue, strFormat).compareTo(DateUtil.toDate(strCompareValue, strFormat));
                                    boolean bAllow = (iResult >= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"))
                                            || (iResult > 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"))
                                            || (iResult <= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"))
                                            || (iResult < 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"))
                                            || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"))
                                            || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"))
                                            || (iResult != 0 && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
                                    if (!bAllow) {
                                        cmp.requestFocus();
                                        MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00023", new String[]{dic.getStringIgnoreCase(strName), DefaultDictionary.getString(ndValidationDetail.mstrName), strField}, dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                        return false;
                                    }
                                }
                            } else if (cmp instanceof JXNumber) {
                                String strFormat = ((JXNumber) cmp).getNumberFormat();
                                if (!NumberUtil.isNumber(strCompareValue, strFormat)) {
                                    throw new Exception("Compare value (" + strCompareValue + ") must be a number value, at " + ndValidationDetail.getTrace());
                                } else {
                                    double dbl1 = NumberUtil.toNumber(strValue, strFormat);
                                    double dbl2 = NumberUtil.toNumber(strCompareValue, strFormat);
                                    boolean bAllow = (dbl1 >= dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"))
                                            || (dbl1 > dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"))
                                            || (dbl1 <= dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"))
                                            || (dbl1 < dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"))
                                            || (dbl1 == dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"))
                                            || (dbl1 == dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"))
                                            || (dbl1 != dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
                                    if (!bAllow) {
                                        cmp.requestFocus();
                                        MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00023", new String[]{dic.getStringIgnoreCase(strName), DefaultDictionary.getString(ndValidationDetail.mstrName), strField}, dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                        return false;
                                    }
                                }
                            } else {
                                String strFormat = ndValidation.getStringIgnoreCase("DateFormat");
                                if (!strFormat.equals("")) {
                                    if (strCompareValue.equalsIgnoreCase("sysdate")) {
                                        strCompareValue = StringUtil.format(new Date(), strFormat);
                                        strField = DefaultDictionary.getString("CurrentDate");
                                    }
                                    if (!DateUtil.isDate(strCompareValue, strFormat)) {
                                        throw new Exception("Compare value (" + strCompareValue + ") must be a date value, at " + ndValidationDetail.getTrace());
                                    } else {
                                        int iResult = DateUtil.toDate(strValue, strFormat).compareTo(DateUtil.toDate(strCompareValue, strFormat));
                                        boolean bAllow = (iResult >= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"))
                                                || (iResult > 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"))
                                                || (iResult <= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"))
                                                || (iResult < 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"))
                                                || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"))
                                                || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"))
                                                || (iResult != 0 && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
                                        if (!bAllow) {
                                            cmp.requestFocus();
                                            MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00023", new String[]{dic.getStringIgnoreCase(strName), DefaultDictionary.getString(ndValidationDetail.mstrName), strField}, dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                            return false;
                                        }
                                    }
                                } else {
                                    strFormat = ndValidation.getStringIgnoreCase("NumberFormat");
                                    if (!strFormat.equals("")) {
                                        if (!NumberUtil.isNumber(strCompareValue, strFormat)) {
                                            throw new Exception("Compare value (" + strCompareValue + ") must be a number value, at " + ndValidationDetail.getTrace());
                                        } else {
                                            double dbl1 = NumberUtil.toNumber(strValue, strFormat);
                                            double dbl2 = NumberUtil.toNumber(strCompareValue, strFormat);
                                            boolean bAllow = (dbl1 >= dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"))
                                                    || (dbl1 > dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"))
                                                    || (dbl1 <= dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"))
                                                    || (dbl1 < dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"))
                                                    || (dbl1 == dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"))
                                                    || (dbl1 == dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"))
                                                    || (dbl1 != dbl2 && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
                                            if (!bAllow) {
                                                cmp.requestFocus();
                                                MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00023", new String[]{dic.getStringIgnoreCase(strName), DefaultDictionary.getString(ndValidationDetail.mstrName), strField}, dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                                return false;
                                            }
                                        }
                                    } else {
                                        // This is a plain lexicographic comparison of the two
                                        // strings, with no case folding.
                                        int iResult = strValue.compareTo(strCompareValue);
                                        boolean bAllow = (iResult >= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"))
                                                || (iResult > 0 && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"))
                                                || (iResult <= 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"))
                                                || (iResult < 0 && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"))
                                                || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"))
                                                || (iResult == 0 && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"))
                                                || (iResult != 0 && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
                                        if (!bAllow) {
                                            cmp.requestFocus();
                                            MessageBox.showMessageDialog(parent, getValidationMessage("FSS-00023", new String[]{dic.getStringIgnoreCase(strName), DefaultDictionary.getString(ndValidationDetail.mstrName), strField}, dicError, dic, ndValidationDetail), Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                // custom
                if (ndValidationDetail.mstrName.equalsIgnoreCase("Custom")) {
                    // Only strValue is refreshed here. objParameter keeps whatever a previous
                    // table-cell validation set on the same interpreter.
                    interpreter.getNameSpace().setVariable("strValue", strValue, true);
                    Object obj = null;
                    try {
                        obj = interpreter.eval(ndValidationDetail.getValue());
                    } catch (Throwable e) {
                        e.printStackTrace();
                        throw new AppException("FSS-10017", "", ndValidationDetail.getValue() + "," + e.getMessage());
                    }
                    if (obj == null || !(obj instanceof Boolean)) {
                        throw new AppException("FSS-10017", "", ndValidationDetail.getValue());
                    } else if (!((Boolean) obj).booleanValue()) {
                        cmp.requestFocus();
                        return ((Boolean) obj).booleanValue();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Get the validation message, preferring the message defined in the validation node
     *
     * @param   strKey              The error dictionary key used when no message is defined
     * @param   strPar              The message parameter
     * @param   dicError            The dictionary providing the error language
     * @param   dic                 The dictionary providing the language
     * @param   ndValidation        The validation node
     * @return                      The error message
     */
    public String getValidationMessage(String strKey, String strPar, Dictionary dicError, Dictionary dic, DictionaryNode ndValidation) {
        // A Message child on the validation node overrides the standard error text. Its text is
        // treated as a key in the language dictionary, not in the error dictionary.
        String strReturn = ndValidation.getStringIgnoreCase("Message");
        if (strReturn == null || strReturn.equals("")) {
            return dicError.getStringIgnoreCase(strKey, strPar);
        } else {
            return dic.getStringIgnoreCase(strReturn, strPar);
        }
    }
    
    /**
     * Get the validation message with several parameters
     *
     * @param   strKey              The error dictionary key used when no message is defined
     * @param   strPar              The message parameters
     * @param   dicError            The dictionary providing the error language
     * @param   dic                 The dictionary providing the language
     * @param   ndValidation        The validation node
     * @return                      The error message
     */
    public String getValidationMessage(String strKey, String[] strPar, Dictionary dicError, Dictionary dic, DictionaryNode ndValidation) {
        // Same lookup as the single-parameter form, for messages needing several substitutions,
        // such as field, operator and target in FSS-00023.
        String strReturn = ndValidation.getStringIgnoreCase("Message");
        if (strReturn == null || strReturn.equals("")) {
            return dicError.getStringIgnoreCase(strKey, strPar);
        } else {
            return dic.getStringIgnoreCase(strReturn, strPar);
        }
    }

    /**
     * Get the transmitter which may be using to access the server
     *
     * @return						The transmitter
     */
    public Transmitter getTransmitter() {
        return form.getTransmitter();
    }
}
