/*
 * Node kinds read from the nodeType annotation; ATTRIBUTE is the only one.
 */
package de.daltalia.dw.ie.terminology;

public enum NodeType
{
  ATTRIBUTE
}
