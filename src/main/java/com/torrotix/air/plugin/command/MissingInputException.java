/*
 * Unchecked exception for absent required input; callers print only its message.
 */
package com.torrotix.air.plugin.command;

class MissingInputException extends RuntimeException {

	public MissingInputException(String s) {
		super(s);
	}
}
