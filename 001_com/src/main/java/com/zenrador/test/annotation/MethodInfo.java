package com.zenrador.test.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Revision information of a method, kept at run time so AnnotationParsing can read it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodInfo
{
	/**
	 * Used when a MethodInfo annotation gives no revision.
	 */
	int revision() default 1;
}
