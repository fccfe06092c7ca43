package de.daltalia.dw.jython;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * Runs the python scripts of the postprocessing nodes in-process with jython.
 */
public class JythonUtil
{
  private static PythonInterpreter interpreter = null;
  
  
  public static void initialize()
  {
    if (interpreter == null)
      interpreter = new PythonInterpreter();
  }
  
  
  /**
   * Runs the code as the body of a python function with the one parameter "value".
   * 
   * @param value The text of the value
   * @param code The body of the function
   * @return What the function returns as a string, or null for None
   */
  public static String execute(String value, String code)
  {
    StringBuilder function = new StringBuilder("def postprocess(value):\n");
    for (String line : code.split("\\r?\\n"))
      function.append("  ").append(line).append("\n");
    interpreter.exec(function.toString());
    
    PyObject result = interpreter.get("postprocess").__call__(Py.newUnicode(value));
    if (result == Py.None)
      return null;
    return result.toString();
  }
}
