/*
 * Gives the inherited ifs.fnd.util.Base64 behaviour under this package's name, adding nothing.
 */
package ifs.fnd.record.serialization;

public class Base64 extends ifs.fnd.util.Base64
{
}
