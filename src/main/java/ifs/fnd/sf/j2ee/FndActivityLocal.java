/*
 * Declares a local interface type with no methods.
 */
package ifs.fnd.sf.j2ee;

public interface FndActivityLocal {
  
}
