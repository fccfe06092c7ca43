package de.daltalia.dw.uima.types;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;

/**
 * The types are declared in TypeSystem.xml beside this class.
 */
public class Types
{
  public static Type getType(CAS cas, String name)
  {
    return cas.getTypeSystem().getType(name);
  }
}
