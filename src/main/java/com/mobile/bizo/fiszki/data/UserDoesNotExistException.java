/*
 * Unchecked exception, so the per-user methods of IDBSelect can declare it without forcing callers
 * to catch it.
 */
package com.mobile.bizo.fiszki.data;

public class UserDoesNotExistException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

}
