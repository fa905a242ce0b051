/*
 * Declares a public class with no fields or methods, only the implicit no-argument constructor.
 */
package org.jdesktop.binding2.impl;

public class ResultSetDataProvider {
}
