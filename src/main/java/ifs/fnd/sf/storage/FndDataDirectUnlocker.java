/*
 * Declares an empty public class, with no fields or methods.
 */
package ifs.fnd.sf.storage;

public class FndDataDirectUnlocker  { 
}
