package com.zenrador.test.annotation;

/**
 * Methods marked with MethodInfo, read by AnnotationParsing.
 */
public class AnnotationExample
{
	/**
	 * Takes the default revision 1.
	 */
	@MethodInfo
	public String toString()
	{
		return "AnnotationExample";
	}

	/**
	 * Overrides the default with revision 2.
	 */
	@Deprecated
	@MethodInfo(revision = 2)
	public static void oldMethod()
	{
		System.out.println("old method");
	}
}
