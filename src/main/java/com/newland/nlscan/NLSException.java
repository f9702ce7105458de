/*
 * Checked exception that carries an optional message and adds no fields.
 */
package com.newland.nlscan;

public class NLSException extends Exception {

	public NLSException(){
		super();
	}
	public NLSException(String message) {
		super(message);
	}
}
