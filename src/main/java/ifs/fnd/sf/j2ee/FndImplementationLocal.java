package ifs.fnd.sf.j2ee;

/**
 * Common superinterface for ImplementationLocal interfaces.
 */
public interface FndImplementationLocal
{
}
