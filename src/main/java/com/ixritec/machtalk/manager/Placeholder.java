/*
 * Empty public class with no fields, methods or behavior.
 */
package com.ixritec.machtalk.manager;

public class Placeholder {
}
