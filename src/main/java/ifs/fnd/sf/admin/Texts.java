/*
 * Keeps this package's name as a constant; the class cannot be instantiated.
 */
package ifs.fnd.sf.admin;

final class Texts
{
    private static final String PKG = Texts.class.getPackage().getName();

    private Texts()
    {
    }
}
