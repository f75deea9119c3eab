/*
 * Loads the AnnotationExample class by name through the class loader, scans its public methods for
 * a MethodInfo annotation, prints every annotation on each match and adds a line for those whose
 * revision is 1. A separate instance method creates an object of a given class and walks its
 * declared fields, reading each field's type, name and annotations.
 */
package com.zenrador.test.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AnnotationParsing {
 
    public static void main(String[] args) {
        try {
            // getMethods returns public methods, inherited ones included, so annotated superclass
            // methods are scanned too; if the class can't be found the ClassNotFoundException is
            // caught below and nothing is printed.
            for (Method method : AnnotationParsing.class.getClassLoader().loadClass(("com.zenrador.test.annotation.AnnotationExample")).getMethods()) {
                // checks if MethodInfo annotation is present for the method
                if (method.isAnnotationPresent(MethodInfo.class)) {
                    try {
                        // iterates all the annotations available in the method
                        for (Annotation anno : method.getDeclaredAnnotations()) {
                            System.out.println("Annotation in Method '" + method + "' : " + anno);
                        }
                        MethodInfo methodAnno = method.getAnnotation(MethodInfo.class);
 
                        // Only a revision of exactly 1 gets this extra line; other annotated
                        // methods have already had all their annotations printed above.
                        if (methodAnno.revision() == 1) {
                            System.out.println("Method with revision no 1 = " + method);
                        }
 
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (SecurityException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * newInstance needs an accessible no-argument constructor, otherwise it throws the declared
     * InstantiationException or IllegalAccessException before any field is read.
     */
    public void getAnnotations(Class clazz) throws InstantiationException, IllegalAccessException {
    	// create an instance of the given class
    	Object t = clazz.newInstance();
	    	Field[] fields = clazz.getDeclaredFields();
	    	for (Field field : fields) {
	    		Class<?> fieldType = field.getType();
	    		String fieldName = field.getName();
	    		field.getDeclaredAnnotations();
	    		
	    	}
    }
}
