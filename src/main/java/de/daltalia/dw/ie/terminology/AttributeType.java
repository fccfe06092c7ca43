package de.daltalia.dw.ie.terminology;

/**
 * The type of an attribute node, and of the result of a postprocessing node.
 */
public enum AttributeType
{
  VARIABLE, DATE, NUMBER, CHOICE, BOOLEAN, COUNTER
}
