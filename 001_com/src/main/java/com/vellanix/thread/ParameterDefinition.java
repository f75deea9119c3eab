/*
 * Holds one parameter's definition: its name, default value, type, definition object, description
 * and index, each with a plain getter and setter. The shorter constructors pass empty strings for
 * the description and index they omit.
 */
package com.vellanix.thread;

/**
 * Serializable, but an instance serializes only when its defaultValue and definition objects are
 * serializable too.
 */
public class ParameterDefinition implements java.io.Serializable {

	private String name;
	private Object defaultValue;
	private String type;
	private Object definition;
	private String description;
	private String index;
	
	public ParameterDefinition(String name, Object defaultValue, String type, Object definition) {
		this(name, defaultValue, type, definition, "");
	}

	public ParameterDefinition(String name, Object defaultValue, String type, Object definition, String description) {
		this(name, defaultValue, type, definition, description, "");
	}

	public ParameterDefinition(String name, Object defaultValue, String type, Object definition, String description, String index) {
		this.setName(name);
		this.setDefaultValue(defaultValue);
		this.setType(type);
		this.setDefinition(definition);
		this.setDescription(description);
		this.setIndex(index);
	}
	
	
  //getter
	public String getName() {
		return name;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public String getType() {
		return type;
	}

	public Object getDefinition() {
		return definition;
	}

	public String getDescription() {
		return description;
	}

	public String getIndex() {
		return index;
	}

	//setter
	public void setName(String name) {
		this.name = name;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDefinition(Object definition) {
		this.definition = definition;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIndex(String index) {
		this.index = index;
	}
	
}
