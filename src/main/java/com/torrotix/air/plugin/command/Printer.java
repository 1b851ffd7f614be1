/*
 * Console formatting for generation: a banner before each property and the output text framed by
 * rule lines. It has only static methods, and the private constructor blocks instances.
 */
package com.torrotix.air.plugin.command;

public class Printer {

	private Printer() {
	}

	public static void printHeader(String propertyName) {

		// The blank lines before and after the banner keep each property's section apart in the
		// log.
		System.out.println();

		System.out.println(
			"************************************************************************************************");
		System.out.println("==> Generating version artifact information for property - " + propertyName);
		System.out.println(
			"************************************************************************************************");

		System.out.println();
	}

	public static void printGeneratedTextToConsole(String generatedText) {

		System.out.println();
		System.out.println("Output text:");
		System.out.println(
			"========================================================================================================================");
		// Printed as given; the caller has already removed one trailing line break, so the closing
		// rule follows directly.
		System.out.println(generatedText);
		System.out.println(
			"========================================================================================================================");
	}
}
