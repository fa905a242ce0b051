/*
 * Declares a class with no fields or methods of its own.
 */
package org.jdesktop.binding2.impl;

public class MapListDataProvider {
}
