/*
 * Base applet that builds, relabels and validates a configured form through a lazily created
 * FormAssistant. It reads two dictionaries named from its class path: a properties file that holds
 * the form configuration and a per-language text file that holds captions. Both are cached in one
 * static map. buildForm, updateLanguage and validateInput skip their work when no configuration is
 * found, and the backup, restore and change checks forward to formData.
 */
package com.vellanix.swing;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.Transmitter;
import com.vellanix.dictionary.DefaultDictionary;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.ErrorDictionary;
import com.vellanix.util.Global;
import com.vellanix.util.StringUtil;

import java.util.LinkedHashMap;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

public class JXApplet extends JApplet implements LanguageUpdatable, UIConfigurable
{
  /**
   * Static, so entries keyed by resource path are shared by every JXApplet instance and subclass.
   */
  private static LinkedHashMap mapCache = new LinkedHashMap();
  public FormData formData = new FormData();
  private FormAssistant formAssistant;
  private Transmitter transmitter;

  public FormAssistant getFormAssistant()
  {
    if (formAssistant == null)
      formAssistant = new FormAssistant(this);
    return formAssistant;
  }

  public String getDictionaryBase()
  {
    return "resource/";
  }

  public String getConfigBase()
  {
    return "resource/";
  }

  public String getKey()
  {
    // Turns the class name into a path, e.g. com.vellanix.swing.JXApplet becomes
    // com/vellanix/swing/JXApplet.
    return StringUtil.replaceAll(getClass().getName(), ".", "/");
  }

  /**
   * The path joins base, key, current language and .txt with no separators, so for JXApplet it
   * begins resource/com/vellanix/swing/JXApplet. A missing file yields an empty Dictionary rather
   * than null, unlike getConfig.
   */
  public Dictionary getDictionary()
  {
    Dictionary dic = Dictionary.getCachedDictionary(getDictionaryBase() + getKey() + DefaultDictionary.getCurrentLanguage() + ".txt", mapCache);
    if (dic == null) return new Dictionary();
    return dic;
  }

  public Dictionary getConfig()
  {
    return Dictionary.getCachedDictionary(getConfigBase() + getKey() + ".properties", mapCache);
  }

  public void buildForm() throws Exception
  {
    final Dictionary dic = getConfig();
    if (dic != null) getFormAssistant().buildForm(formData, this, getRootPane(), dic, getDictionary());
  }

  public void updateLanguage() throws Exception
  {
    if (formData == null) return;
    final Dictionary dic = getConfig();
    if (dic != null) getFormAssistant().updateLanguage(this, getRootPane(), formData, dic, getDictionary());
  }

  /**
   * Returns true when there is no form data or no configuration, so a form without a properties
   * file always passes. Any exception is printed, shown in an error dialog and counted as invalid.
   */
  public boolean validateInput()
  {
    try
    {
      if (formData == null) return true;
      final Dictionary dic = getConfig();
      if (dic == null) return true;
      return getFormAssistant().validate(this, formData, dic, getDictionary(), ErrorDictionary.getDictionary(ErrorDictionary.getCurrentLanguage()));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  /**
   * Same as validateInput() but also passes strFieldList on to the assistant.
   */
  public boolean validateInput(String[] strFieldList)
  {
    try
    {
      if (formData == null) return true;
      final Dictionary dic = getConfig();
      if (dic == null) return true;
      return getFormAssistant().validate(this, formData, dic, getDictionary(), ErrorDictionary.getDictionary(ErrorDictionary.getCurrentLanguage()), strFieldList);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  public FormData getFormData()
  {
    return formData;
  }

  public void backup()
  {
    formData.backup();
  }

  public void restore()
  {
    formData.restore();
  }

  public void clearBackup()
  {
    formData.clearBackup();
  }

  /**
   * Since isRestorable returns false here, the result is formData.isChanged(). A subclass that
   * returns true from isRestorable makes this always true.
   */
  public boolean isChanged()
  {
    if (isRestorable())
      return true;
    return formData.isChanged();
  }

  public boolean isRestorable()
  {
    return false;
  }

  public Transmitter getTransmitter()
  {
    return transmitter;
  }

  public void setTransmitter(Transmitter transmitter)
  {
    this.transmitter = transmitter;
  }

  public DDTP getQueryComboDataRequest()
  {
    return null;
  }
}
