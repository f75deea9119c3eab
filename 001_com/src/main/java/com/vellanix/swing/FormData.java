/*
 * Binds a form's named Swing components to dictionary definitions and moves their values to and
 * from row data held in a Vector or a Map. Fields, controls and layouts each keep three
 * collections, all filled by outside code through the public members: a name-to-definition map, a
 * Vector of components and a name-to-component map. Field transfers walk the field definitions in
 * insertion order and take each node's value as the field name. They route through setFieldValue
 * and getFieldValue, which need both maps to hold that name. A ModelIndex child places a field in
 * a Vector row, while Map transfers key by the name with an optional prefix. Only ControlableValue
 * components actually receive or yield values, and TrackChangeListener components drive backup,
 * restore and the changed-only filters.
 */
package com.vellanix.swing;

import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.util.CollectionUtil;
import com.vellanix.util.StringUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

public class FormData
{
	/**
	 * Each node's getValue() is taken as the field name and looked up again as a key here and in
	 * mmapFieldList, so a node whose value differs from its key makes getFieldValue throw.
	 */
	public LinkedHashMap mmapFieldDefinition = new LinkedHashMap();		// <String, DictionaryNode>
	public LinkedHashMap mmapControlDefinition = new LinkedHashMap();	// <String, DictionaryNode>
	/**
	 * Layouts only serve lookups through getLayout and getLayoutDefinition; no value transfer
	 * touches them.
	 */
	public LinkedHashMap mmapLayoutDefinition = new LinkedHashMap();

	/**
	 * Walked in its own order by clearFieldValue, backup, restore, isChanged and
	 * setFieldEnabled(boolean); most other field methods walk mmapFieldDefinition instead.
	 */
	public Vector mvtFieldList = new Vector();		// <JComponent>
	public Vector mvtControlList = new Vector();	// <JComponent>
	public Vector mvtLayoutList = new Vector();

	/**
	 * Needs a component for every name in mmapFieldDefinition, because setFieldValue and
	 * getFieldValue throw when either map lacks the name.
	 */
	public LinkedHashMap mmapFieldList = new LinkedHashMap();			// <String, JComponent>
	public LinkedHashMap mmapControlList = new LinkedHashMap();			// <String, JComponent>
	public LinkedHashMap mmapLayoutList = new LinkedHashMap();
	
	public FormData()
	{
	}
	
	// ############################################################################################################
	// ##
	// ## Load & Store Field Method Prototype Area
	// ##
	// ############################################################################################################

	public boolean isAllFieldEmpty() throws Exception
	{
		// True when every field reads as null or an empty string, and the first non-empty value
		// returns false at once. The cast requires each field value to be a String or null. Values
		// pass through getControlValue, so a field with a Trim child and only whitespace counts as
		// empty.
		String strValue;
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			strValue = (String) this.getFieldValue(ndDefinition.getValue());
			
			if (strValue != null && strValue.equals("") == false)
				return false;
		}
		
		return true;
	}
	
	public boolean isFieldEmpty(String[] strFieldList) throws Exception
	{
		// Same test as isAllFieldEmpty, limited to fields named in strFieldList. Listed names
		// without a definition are ignored, and an empty list yields true.
		String strValue;
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) < 0)
				continue;

			strValue = (String) this.getFieldValue(ndDefinition.getValue());
			
			if (strValue != null && strValue.equals("") == false)
				return false;
		}
		
		return true;
	}

	public boolean isFieldEmptyExclude(String[] strFieldList) throws Exception
	{
		// Inverse filter: checks every defined field except the listed ones.
		String strValue;
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) >= 0)
				continue;

			strValue = (String) this.getFieldValue(ndDefinition.getValue());
			if (strValue != null && strValue.equals("") == false)
				return false;
		}
		
		return true;
	}

	public void loadFieldValue(Vector vt) throws Exception
	{
		// Copies a row into the fields. For example, a field with ModelIndex 2 and a row of size 5
		// takes vt.elementAt(2). Fields whose ModelIndex is missing (read as -1) or at or past the
		// row end keep their current value.
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();

			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);
			if (iModelIndex >= 0 && iModelIndex < vt.size())
				setFieldValue(ndDefinition.getValue(), vt.elementAt(iModelIndex));
		}
	}

	public void storeFieldValue(Vector vt) throws Exception
	{
		// Writes every field with a ModelIndex of 0 or more into the row from its component's
		// current value.
		Object objValue;
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);

			if (iModelIndex >= 0)
			{
				// setElementAt needs an existing slot. With size 2 and ModelIndex 4, three nulls
				// are appended (size 5) before index 4 is set, and slots that no field maps to
				// stay null.
				while (iModelIndex >= vt.size())
					vt.addElement(null);
				
				objValue = this.getFieldValue(ndDefinition.getValue());
				vt.setElementAt(objValue, iModelIndex);
			}
		}
	}

	public void storeChangedFieldValue(Vector vt) throws Exception
	{
		// Same as storeFieldValue(Vector), except fields whose component is a TrackChangeListener
		// reporting no change are skipped, leaving their row slot as it was. Components that do
		// not track changes are always written.
		Object objValue;
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);

			if (iModelIndex >= 0)
			{
				// The component is fetched only for the change test; a name missing from
				// mmapFieldList falls through here and then makes getFieldValue throw.
				objValue = mmapFieldList.get(ndDefinition.getValue());
				if (objValue instanceof TrackChangeListener)
				{
					if (((TrackChangeListener) objValue).isChanged() == false)
						continue;
				}
			
				while (iModelIndex >= vt.size())
					vt.addElement(null);
				
				objValue = this.getFieldValue(ndDefinition.getValue());
				vt.setElementAt(objValue, iModelIndex);
			}
		}
	}

	public void storeFieldValue(Vector vt, Map map) throws Exception
	{
		storeFieldValue(vt, map, "");
	}
	
	public void storeFieldValue(Vector vt, Map map, String strFieldNamePrefix) throws Exception
	{
		// Copies from the row, not from the components. Each field whose ModelIndex lies inside vt
		// puts that element under prefix + name; for example, prefix "p." and field "amount" give
		// key "p.amount". Fields outside the row add nothing.
		Object objValue;
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);

			if (iModelIndex >= 0 && iModelIndex < vt.size())
			{
				objValue = vt.elementAt(iModelIndex);
				map.put(strFieldNamePrefix + ndDefinition.getValue(), objValue);
			}
		}
	}

	public void storeChangedFieldValue(Vector vt, Map map) throws Exception
	{
		storeChangedFieldValue(vt, map, "");
	}
	
	public void storeChangedFieldValue(Vector vt, Map map, String strFieldNamePrefix) throws Exception
	{
		// Same row-to-map copy, limited to fields that are untracked or report a change. The
		// values still come from vt, so the component's change flag only decides which row entries
		// are copied.
		Object objValue;
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);

			if (iModelIndex >= 0 && iModelIndex < vt.size())
			{
				objValue = mmapFieldList.get(ndDefinition.getValue());
				if (objValue instanceof TrackChangeListener)
				{
					if (((TrackChangeListener) objValue).isChanged() == false)
						continue;
				}
			
				objValue = vt.elementAt(iModelIndex);
				map.put(strFieldNamePrefix + ndDefinition.getValue(), objValue);
			}
		}
	}

	public void loadFieldValueExclude(Vector vt, String[] strFieldList) throws Exception
	{
		// Row load for every field except those named in strFieldList; the excluded fields keep
		// their values.
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();

			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) >= 0)
				continue;

			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);
			if (iModelIndex >= 0 && iModelIndex < vt.size())
				setFieldValue(ndDefinition.getValue(), vt.elementAt(iModelIndex));
		}
	}

	public void storeFieldValueExclude(Vector vt, String[] strFieldList) throws Exception
	{
		// Row store skipping listed fields, whose slots are not written; padding done for a later
		// field can still create such slots as null.
		Object objValue;
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) >= 0)
				continue;

			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);

			if (iModelIndex >= 0)
			{
				while (iModelIndex >= vt.size())
					vt.addElement(null);
				
				objValue = this.getFieldValue(ndDefinition.getValue());
				vt.setElementAt(objValue, iModelIndex);
			}
		}
	}

	public void storeChangedFieldValueExclude(Vector vt, String[] strFieldList) throws Exception
	{
		// Combines the exclude filter with the change filter of storeChangedFieldValue(Vector).
		Object objValue;
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) >= 0)
				continue;

			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);

			if (iModelIndex >= 0)
			{
				objValue = mmapFieldList.get(ndDefinition.getValue());
				if (objValue instanceof TrackChangeListener)
				{
					if (((TrackChangeListener) objValue).isChanged() == false)
						continue;
				}
			
				while (iModelIndex >= vt.size())
					vt.addElement(null);
				
				objValue = this.getFieldValue(ndDefinition.getValue());
				vt.setElementAt(objValue, iModelIndex);
			}
		}
	}

	public void loadFieldValue(Vector vt, String[] strFieldList) throws Exception
	{
		// Row load restricted to the fields named in strFieldList, with the same bounds check on
		// ModelIndex.
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();

			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) < 0)
				continue;

			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);
			if (iModelIndex >= 0 && iModelIndex < vt.size())
				setFieldValue(ndDefinition.getValue(), vt.elementAt(iModelIndex));
		}
	}

	public void storeFieldValue(Vector vt, String[] strFieldList) throws Exception
	{
		// Row store restricted to listed fields, with the same null padding up to each ModelIndex.
		Object objValue;
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) < 0)
				continue;

			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);

			if (iModelIndex >= 0)
			{
				while (iModelIndex >= vt.size())
					vt.addElement(null);
				
				objValue = this.getFieldValue(ndDefinition.getValue());
				vt.setElementAt(objValue, iModelIndex);
			}
		}
	}

	public void storeChangedFieldValue(Vector vt, String[] strFieldList) throws Exception
	{
		// Row store for listed fields that are either untracked or report a change.
		Object objValue;
		DictionaryNode ndDefinition;
		int iModelIndex;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) < 0)
				continue;

			iModelIndex = FormAssistant.getIntegerValue(ndDefinition, "ModelIndex", -1);

			if (iModelIndex >= 0)
			{
				objValue = mmapFieldList.get(ndDefinition.getValue());
				if (objValue instanceof TrackChangeListener)
				{
					if (((TrackChangeListener) objValue).isChanged() == false)
						continue;
				}
			
				while (iModelIndex >= vt.size())
					vt.addElement(null);
				
				objValue = this.getFieldValue(ndDefinition.getValue());
				vt.setElementAt(objValue, iModelIndex);
			}
		}
	}

	public void loadFieldValue(Map map, String[] strFieldList) throws Exception
	{
		// Loads listed fields by name from the map. For a listed name the map lacks, a HashMap or
		// LinkedHashMap returns null, which is passed on and clears that field.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) < 0)
				continue;
			
			setFieldValue(ndDefinition.getValue(), map.get(ndDefinition.getValue()));
		}
	}

	public void loadFieldDefaultValue(String[] strFieldList) throws Exception
	{
		// Applies defaults only to fields named in strFieldList.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) >= 0)
				loadFieldDefaultValue(ndDefinition);
		}
	}

	public void loadFieldDefaultValue() throws Exception
	{
		// Applies each field's Default child, and clears every field that has none.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			loadFieldDefaultValue(ndDefinition);
		}
	}

	public void loadFieldDefaultValueExclude(String[] strFieldList) throws Exception
	{
		// Applies defaults to every field except the listed ones.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) < 0)
				loadFieldDefaultValue(ndDefinition);
		}
	}

	private void loadFieldDefaultValue(DictionaryNode ndDefinition) throws Exception
	{
		// With a Default child, a JXDatePlus field whose default is sysdate, in any case and with
		// or without single quotes, gets the current date. Any other default goes to setFieldValue
		// as a String. Without a Default child the field is set to null, so resetting defaults
		// also clears fields that define none.
		String strValue;

		if (ndDefinition.getChildIgnoreCase("Default") != null)
		{
			strValue = ndDefinition.getStringIgnoreCase("Default");
			// A "sysdate" default sets date fields to the current date
			if (this.getField(ndDefinition.getValue()) instanceof JXDatePlus && 
				(strValue.equalsIgnoreCase("sysdate") || strValue.equalsIgnoreCase("'sysdate'")))
			{
				((JXDatePlus) this.getField(ndDefinition.getValue())).setDate(new Date());
			}
			else
			{
				setFieldValue(ndDefinition.getValue(), strValue);
			}

		}
		else
			setFieldValue(ndDefinition.getValue(), null);
	}

	public void loadControlDefaultValue(String[] strControlList) throws Exception
	{
		// Applies defaults only to controls named in strControlList.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapControlDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strControlList, ndDefinition.getValue()) >= 0)
				loadControlDefaultValue(ndDefinition);
		}
	}

	public void loadControlDefaultValue() throws Exception
	{
		// Applies the Default child of every control definition.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapControlDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			loadControlDefaultValue(ndDefinition);
		}
	}

	public void loadControlDefaultValueExclude(String[] strControlList) throws Exception
	{
		// Applies defaults to every control except the listed ones.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapControlDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strControlList, ndDefinition.getValue()) < 0)
				loadControlDefaultValue(ndDefinition);
		}
	}

	private void loadControlDefaultValue(DictionaryNode ndDefinition) throws Exception
	{
		// The default is the Default child node's own value. Unlike the field version, a control
		// without a Default child keeps its current value, and only the unquoted sysdate, in any
		// case, sets a JXDatePlus control to the current date.
		String strValue;
		DictionaryNode ndDefault;

		if ((ndDefault = ndDefinition.getChildIgnoreCase("Default")) != null)
		{
			strValue = ndDefault.getValue();
			if (this.getControl(ndDefinition.getValue()) instanceof JXDatePlus && strValue.equalsIgnoreCase("sysdate"))
			{
				((JXDatePlus) this.getControl(ndDefinition.getValue())).setDate(new Date());
			}
			else
			{
				setControlValue(ndDefinition.getValue(), strValue);
			}
		}
	}

	public void storeFieldValue(Map map, String[] strFieldList) throws Exception
	{
		storeFieldValue(map, strFieldList, "");
	}
	
	public void storeFieldValue(Map map, String[] strFieldList, String strFieldNamePrefix) throws Exception
	{
		// Reads each listed field's current component value into the map under prefix + name;
		// other map entries are left alone.
		Object objValue;
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();

			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) >= 0)
			{
				objValue = this.getFieldValue(ndDefinition.getValue());
				map.put(strFieldNamePrefix + ndDefinition.getValue(), objValue);
			}
		}
	}

	public void storeChangedFieldValue(Map map, String[] strFieldList) throws Exception
	{
		storeChangedFieldValue(map, strFieldList, "");
	}
	
	public void storeChangedFieldValue(Map map, String[] strFieldList, String strFieldNamePrefix) throws Exception
	{
		// Same as storeFieldValue(Map, String[], String), except TrackChangeListener components
		// reporting no change are skipped, so the map only gains changed or untracked fields.
		Object objValue;
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();

			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) >= 0)
			{
				objValue = mmapFieldList.get(ndDefinition.getValue());
				if (objValue instanceof TrackChangeListener)
				{
					if (((TrackChangeListener) objValue).isChanged() == false)
						continue;
				}
			
				objValue = this.getFieldValue(ndDefinition.getValue());
				map.put(strFieldNamePrefix + ndDefinition.getValue(), objValue);
			}
		}
	}

	public void clearFieldValue(String[] strFieldList) throws Exception
	{
		// Walks mvtFieldList and matches each component's getName() against the list. Setting null
		// clears only ControlableValue components. A component whose name has no definition passes
		// a null node, which setControlValue never reads.
		JComponent cmp;
		DictionaryNode nd;

		for (int iIndex = 0; iIndex < mvtFieldList.size(); iIndex++)
		{
			cmp = (JComponent) mvtFieldList.elementAt(iIndex);
			nd = (DictionaryNode) mmapFieldDefinition.get(cmp.getName());

			if (CollectionUtil.indexOf(strFieldList, cmp.getName()) >= 0)
				this.setControlValue(cmp, nd, null);
		}
	}

	public void loadFieldValueExclude(Map map, String[] strFilter) throws Exception
	{
		// Loads every field except those named in strFilter from the map. Names absent from the
		// map again pass null and clear the field.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFilter, ndDefinition.getValue()) < 0)
				setFieldValue(ndDefinition.getValue(), map.get(ndDefinition.getValue()));
		}
	}

	public void storeFieldValueExclude(Map map, String[] strFilter) throws Exception
	{
		storeFieldValueExclude(map, strFilter, "");
	}
	
	public void storeFieldValueExclude(Map map, String[] strFilter, String strFieldNamePrefix) throws Exception
	{
		// Stores every field except the filtered ones into the map under prefix + name.
		Object objValue;
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFilter, ndDefinition.getValue()) < 0)
			{
				objValue = this.getFieldValue(ndDefinition.getValue());
				map.put(strFieldNamePrefix + ndDefinition.getValue(), objValue);
			}
		}
	}

	public void storeChangedFieldValueExclude(Map map, String[] strFilter) throws Exception
	{
		storeChangedFieldValueExclude(map, strFilter, "");
	}
	
	public void storeChangedFieldValueExclude(Map map, String[] strFilter, String strFieldNamePrefix) throws Exception
	{
		// Changed-only variant of storeFieldValueExclude: untracked components are always stored,
		// and tracked ones only when they report a change.
		Object objValue;
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();

			if (CollectionUtil.indexOf(strFilter, ndDefinition.getValue()) < 0)
			{
				objValue = mmapFieldList.get(ndDefinition.getValue());
				if (objValue instanceof TrackChangeListener)
				{
					if (((TrackChangeListener) objValue).isChanged() == false)
						continue;
				}
			
				objValue = this.getFieldValue(ndDefinition.getValue());
				map.put(strFieldNamePrefix + ndDefinition.getValue(), objValue);
			}
		}
	}

	public void clearFieldValueExclude(String[] strFilter) throws Exception
	{
		// Clears every component in mvtFieldList whose getName() is not in strFilter, matched by
		// component name rather than by definition.
		JComponent cmp;
		DictionaryNode nd;

		for (int iIndex = 0; iIndex < mvtFieldList.size(); iIndex++)
		{
			cmp = (JComponent) mvtFieldList.elementAt(iIndex);
			nd = (DictionaryNode) mmapFieldDefinition.get(cmp.getName());

			if (CollectionUtil.indexOf(strFilter, cmp.getName()) < 0)
				this.setControlValue(cmp, nd, null);
		}
	}

	public void loadFieldValue(Map map) throws Exception
	{
		// Loads every defined field by name from the map. Fields the map lacks receive null and
		// are cleared, so a field keeps its value only if its name is present in the map.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			setFieldValue(ndDefinition.getValue(), map.get(ndDefinition.getValue()));
		}
	}

	public void storeFieldValue(Map map) throws Exception
	{
		storeFieldValue(map, "");
	}
	
	public void storeFieldValue(Map map, String strFieldNamePrefix) throws Exception
	{
		// Stores every field's current value into the map under prefix + name, replacing any
		// earlier entry with the same key.
		Object objValue;
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();

			objValue = this.getFieldValue(ndDefinition.getValue());
			
			map.put(strFieldNamePrefix + ndDefinition.getValue(), objValue);
		}
	}

	public void storeChangedFieldValue(Map map) throws Exception
	{
		storeChangedFieldValue(map, "");
	}
	
	public void storeChangedFieldValue(Map map, String strFieldNamePrefix) throws Exception
	{
		// Stores only fields that are untracked or whose TrackChangeListener reports a change.
		Object objValue;
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			objValue = mmapFieldList.get(ndDefinition.getValue());
			if (objValue instanceof TrackChangeListener)
			{
				if (((TrackChangeListener) objValue).isChanged() == false)
					continue;
			}
			
			objValue = this.getFieldValue(ndDefinition.getValue());
			map.put(strFieldNamePrefix + ndDefinition.getValue(), objValue);
		}
	}

	public void clearFieldValue() throws Exception
	{
		// Clears every component in mvtFieldList, including components that have no definition.
		JComponent cmp;
		DictionaryNode nd;

		for (int iIndex = 0; iIndex < mvtFieldList.size(); iIndex++)
		{
			cmp = (JComponent) mvtFieldList.elementAt(iIndex);
			nd = (DictionaryNode) mmapFieldDefinition.get(cmp.getName());

			this.setControlValue(cmp, nd, null);
		}
	}

	public void clearFieldValue(String strName) throws Exception
	{
		// Clears one field, and throws when the name is missing from either field map.
		JComponent cmp = (JComponent) mmapFieldList.get(strName);
		DictionaryNode nd = (DictionaryNode) mmapFieldDefinition.get(strName);
		
		if (nd != null && cmp != null)
		{
			this.setControlValue(cmp, nd, null);
		
			return;
		}

		throw new Exception("Field '" + strName + "' not found in field list");
	}

	public void setFieldValue(String strName, Object objValue) throws Exception
	{
		// Central write path for fields: both the component and the definition must be registered
		// under strName, otherwise an Exception naming the field is thrown. A loop calling this
		// stops at the first bad name, with the earlier fields already updated.
		JComponent cmp = (JComponent) mmapFieldList.get(strName);
		DictionaryNode nd = (DictionaryNode) mmapFieldDefinition.get(strName);
		
		if (nd != null && cmp != null)
		{
			this.setControlValue(cmp, nd, objValue);
		
			return;
		}

		throw new Exception("Field '" + strName + "' not found in field list");
	}

	public Object getFieldValue(String strName) throws Exception
	{
		// Central read path for fields. Values pass through getControlValue, so a Trim definition
		// takes effect here.
		JComponent cmp = (JComponent) mmapFieldList.get(strName);
		DictionaryNode nd = (DictionaryNode) mmapFieldDefinition.get(strName);
		Object objValue;

		if (nd != null && cmp != null)
		{
			objValue = this.getControlValue(cmp, nd);

			return objValue;
		}

		throw new Exception("Field '" + strName + "' not found in field list");
	}

	// ############################################################################################################
	// ##
	// ## Get & Set Control Method Prototype Area
	// ##
	// ############################################################################################################

	public void setControlValue(String strName, Object objValue) throws Exception
	{
		// Control counterpart of setFieldValue, using mmapControlList and mmapControlDefinition
		// under the same rule that both must hold the name.
		JComponent cmp = (JComponent) mmapControlList.get(strName);
		DictionaryNode nd = (DictionaryNode) mmapControlDefinition.get(strName);
		
		if (nd != null && cmp != null)
		{
			this.setControlValue(cmp, nd, objValue);
		
			return;
		}

		throw new Exception("Control '" + strName + "' not found in control list");
	}

	public Object getControlValue(String strName) throws Exception
	{
		// Control counterpart of getFieldValue, with the same Trim handling and the same exception
		// for an unknown name.
		JComponent cmp = (JComponent) mmapControlList.get(strName);
		DictionaryNode nd = (DictionaryNode) mmapControlDefinition.get(strName);
		Object objValue;

		if (nd != null && cmp != null)
		{
			objValue = this.getControlValue(cmp, nd);

			return objValue;
		}

		throw new Exception("Control '" + strName + "' not found in control list");
	}

	// ############################################################################################################
	// ##
	// ## Set & Get Control Value Utility Method Prototype Area
	// ##
	// ############################################################################################################

	private void setControlValue(JComponent cmp, DictionaryNode nd, Object objValue) throws Exception
	{
		// Only ControlableValue components take values. Other components are left unchanged
		// without error, and nd is not consulted.
		if (cmp instanceof ControlableValue)
			((ControlableValue) cmp).setValue(objValue);
	}

	private Object getControlValue(JComponent cmp, DictionaryNode nd) throws Exception
	{
		// Stays null for components that are not ControlableValue.
		Object objValue = null;
		
		if (cmp instanceof ControlableValue)
			objValue = ((ControlableValue) cmp).getValue();
		
		// A String result is trimmed when the definition has a Trim child; for example, "  abc "
		// becomes "abc". Non-String values are returned untouched.
		if (objValue != null && objValue instanceof String)
			if (nd.getChildIgnoreCase("Trim") != null)
				objValue = ((String) objValue).trim();

		return objValue;
	}

	// ############################################################################################################
	// ##
	// ## Custom Method Prototype Area
	// ##
	// ############################################################################################################

	public String getFieldString(String strName) throws Exception
	{
		// A null value becomes an empty string through StringUtil.nvl, but an unknown name still
		// throws from getFieldValue.
		return StringUtil.nvl(getFieldValue(strName), "");
	}

	public String getControlString(String strName) throws Exception
	{
		return StringUtil.nvl(getControlValue(strName), "");
	}

	public JComponent getField(String strName)
	{
		// Returns null for an unknown name instead of throwing.
		return (JComponent) mmapFieldList.get(strName);
	}

	public JComponent getControl(String strName)
	{
		return (JComponent) mmapControlList.get(strName);
	}

	public JComponent getLayout(String strName)
	{
		return (JComponent) mmapLayoutList.get(strName);
	}

	public int getFieldModelIndex(String strName)
	{
		// Parses ModelIndex directly rather than through FormAssistant. A missing definition gives
		// -1, and so does null or non-numeric text, because Integer.parseInt rejects both with
		// NumberFormatException.
		DictionaryNode nd = this.getFieldDefinition(strName);
		
		if (nd != null)
		{
			try
			{
				return Integer.parseInt(nd.getStringIgnoreCase("ModelIndex"));
			}
			catch (NumberFormatException ex)
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	// ############################################################################################################
	// ##
	// ## Get Dictionary Definition Method Prototype Area
	// ##
	// ############################################################################################################

	public DictionaryNode getFieldDefinition(String strName)
	{
		return (DictionaryNode) mmapFieldDefinition.get(strName);
	}

	public DictionaryNode getControlDefinition(String strName)
	{
		return (DictionaryNode) mmapControlDefinition.get(strName);
	}

	public DictionaryNode getLayoutDefinition(String strName)
	{
		return (DictionaryNode) mmapLayoutDefinition.get(strName);
	}

	// ############################################################################################################
	// ################################################### 
	// ## 
	// ## Backup Restore Method
	// ## 
	// #################################################### 
	// ############################################################################################################

	public void backup()
	{
		// Asks each TrackChangeListener component in mvtFieldList to take a backup, skipping
		// untracked components.
		Object cmp;

		for (int iIndex = 0; iIndex < mvtFieldList.size(); iIndex++)
		{
			cmp = mvtFieldList.elementAt(iIndex);
			if (cmp instanceof TrackChangeListener)
				((TrackChangeListener) cmp).backup();
		}
	}

	public void restore()
	{
		// Asks each TrackChangeListener component in mvtFieldList to restore its backup.
		Object cmp;

		for (int iIndex = 0; iIndex < mvtFieldList.size(); iIndex++)
		{
			cmp = mvtFieldList.elementAt(iIndex);
			if (cmp instanceof TrackChangeListener)
				((TrackChangeListener) cmp).restore();
		}
	}

	public void clearBackup()
	{
		Object cmp;

		// Asks each TrackChangeListener component in mvtFieldList to discard its backup.
		for (int iIndex = 0; iIndex < mvtFieldList.size(); iIndex++)
		{
			cmp = mvtFieldList.elementAt(iIndex);
			if (cmp instanceof TrackChangeListener)
				((TrackChangeListener) cmp).clearBackup();
		}
	}

	public boolean isChanged()
	{
		// Returns true at the first tracking field that reports a change, and false when none
		// does, including when no field tracks changes.
		Object cmp;

		for (int iIndex = 0; iIndex < mvtFieldList.size(); iIndex++)
		{
			cmp = mvtFieldList.elementAt(iIndex);
			if (cmp instanceof TrackChangeListener)
				if (((TrackChangeListener) cmp).isChanged())
					return true;
		}

		return false;
	}

	// ############################################################################################################
	// ##
	// ## Special Method Prototype Area
	// ##
	// ############################################################################################################

	public void setFieldEnabled(boolean bEnabled)
	{
		// Toggles every component in mvtFieldList, whether or not it has a definition.
		for (int iIndex = 0; iIndex < mvtFieldList.size(); iIndex++)
			((JComponent) mvtFieldList.elementAt(iIndex)).setEnabled(bEnabled);
	}

	public void setFieldEnabled(boolean bEnabled, String[] strFieldList)
	{
		// Walks the definitions and toggles the listed fields. getField returns null for a name
		// without a component, so each listed definition needs a registered component, or the call
		// fails with NullPointerException.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();

			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) < 0)
				continue;
			
			getField(ndDefinition.getValue()).setEnabled(bEnabled);
		}
	}

	public void setFieldEnabledExclude(boolean bEnabled, String[] strFieldList)
	{
		// Toggles every defined field except the listed ones, and needs a registered component for
		// each of them in the same way.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapFieldDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strFieldList, ndDefinition.getValue()) >= 0)
				continue;

			getField(ndDefinition.getValue()).setEnabled(bEnabled);
		}
	}

	public void setFieldEnabled(String strFieldName, boolean bEnabled)
	{
		// An unknown name makes getField return null, so this call fails with
		// NullPointerException.
		getField(strFieldName).setEnabled(bEnabled);
	}

	public void setControlEnabled(boolean bEnabled)
	{
		// Toggles every component in mvtControlList, whether or not it has a definition.
		for (int iIndex = 0; iIndex < mvtControlList.size(); iIndex++)
			((JComponent) mvtControlList.elementAt(iIndex)).setEnabled(bEnabled);
	}

	public void setControlEnabled(boolean bEnabled, String[] strControlList)
	{
		// Control counterpart of setFieldEnabled(boolean, String[]); each listed control
		// definition needs a component in mmapControlList.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapControlDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();

			if (CollectionUtil.indexOf(strControlList, ndDefinition.getValue()) < 0)
				continue;
			
			getControl(ndDefinition.getValue()).setEnabled(bEnabled);
		}
	}

	public void setControlEnabledExclude(boolean bEnabled, String[] strControlList)
	{
		// Toggles every defined control except the listed ones, and needs a registered component
		// for each of them.
		DictionaryNode ndDefinition;

		for (Iterator it = mmapControlDefinition.values().iterator(); it.hasNext();)
		{
			ndDefinition = (DictionaryNode) it.next();
			
			if (CollectionUtil.indexOf(strControlList, ndDefinition.getValue()) >= 0)
				continue;

			getControl(ndDefinition.getValue()).setEnabled(bEnabled);
		}
	}

	public void setControlEnabled(String strControlName, boolean bEnabled)
	{
		// An unknown name makes getControl return null, so this call fails with
		// NullPointerException.
		getControl(strControlName).setEnabled(bEnabled);
	}

}
