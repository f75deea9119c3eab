package com.vellanix.swing;

import com.vellanix.dictionary.DefaultDictionary;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * The common look of the built forms: the borders a description names, the titled border font,
 * and the language listeners.
 */
public class Skin {
	/**
	 * The three borders are shared instances, so every control that takes one gets the same
	 * object.
	 */
	public static final Border BORDER_RAISED = BorderFactory.createRaisedBevelBorder();
	public static final Border BORDER_LOWRED = BorderFactory.createLoweredBevelBorder();
	public static final Border BORDER_ETCHED = BorderFactory.createEtchedBorder();

	/**
	 * Changes the language of the application
	 */
	public interface LanguageChangeListener {
		public void changeDictionary(String strLanguage) throws Exception;
	}

	/**
	 * On a key in a text control, switches its input method to the current language's, so text is
	 * typed in the language the form is shown in. Put on text controls by applySkin; a field that
	 * takes plain text (a user name) removes it.
	 */
	public static KeyListener LANGUAGE_KEY_LISTENER = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			InputContext ic = e.getComponent().getInputContext();
			// Only the language part of the current language code is compared, lowercased.
			Locale lc = new Locale(DefaultDictionary.getCurrentLanguage().toLowerCase());
			// Switches only when the control has a current input locale whose language differs, so
			// repeated keys in the same language do not reselect the input method.
			if (ic != null && ic.getLocale() != null && !lc.getLanguage().equals(ic.getLocale().getLanguage())) ic.selectInputMethod(lc);
		}
	};

	/**
	 * Makes the language current and relabels every open window, and every panel or applet in
	 * one, that updates its language. A program may put its own listener here.
	 */
	public static LanguageChangeListener LANGUAGE_CHANGE_LISTENER = new LanguageChangeListener() {
		public void changeDictionary(String strLanguage) throws Exception {
			DefaultDictionary.setCurrentLanguage(strLanguage);
			Window[] wnd = Window.getWindows();
			for (int i = 0; i < wnd.length; i++) {
				// Windows that are no longer displayable are skipped.
				if (wnd[i].isDisplayable()) updateLanguage(wnd[i]);
			}
		}
	};

	/**
	 * Walks the whole tree. A LanguageUpdatable container still has its children walked, so nested
	 * updatable panels are each relabeled.
	 */
	private static void updateLanguage(Component cmp) throws Exception {
		if (cmp instanceof LanguageUpdatable) ((LanguageUpdatable) cmp).updateLanguage();
		if (cmp instanceof Container) {
			Component[] cmpChild = ((Container) cmp).getComponents();
			for (int i = 0; i < cmpChild.length; i++) {
				updateLanguage(cmpChild[i]);
			}
		}
	}

	/**
	 * Text controls get the language key listener once; a titled border gets the border skin.
	 */
	public static void applySkin(Component cmp) {
		// Password fields never get the language listener.
		if (cmp instanceof JTextComponent && !(cmp instanceof JPasswordField)) {
			// Removing first keeps one listener when applySkin runs again on the same control.
			cmp.removeKeyListener(LANGUAGE_KEY_LISTENER);
			cmp.addKeyListener(LANGUAGE_KEY_LISTENER);
		}
		if (cmp instanceof JComponent && ((JComponent) cmp).getBorder() instanceof TitledBorder) {
			applyBorderSkin((TitledBorder) ((JComponent) cmp).getBorder());
		}
	}

	/**
	 * Titles are written in the bold form of the look and feel's title font
	 */
	public static void applyBorderSkin(TitledBorder bdr) {
		Font fnt = UIManager.getFont("TitledBorder.font");
		// If the look and feel has no title font, the border keeps the font it has.
		if (fnt != null) bdr.setTitleFont(fnt.deriveFont(Font.BOLD));
	}
}
