package com.mobile.bizo.common;

/**
 * Thrown when a resource, such as a bitmap stream, cannot be had.
 */
public class NotAvailableException extends RuntimeException {
}
