/*
 * Translatable message texts for this package. Each has a key, an English default and the package
 * name as its namespace, and &1, &2 and &3 mark the arguments filled in where the message is used.
 * The first group covers value checks, the second covers limits on updates, inserts and removal.
 */
package ifs.fnd.record;

import ifs.fnd.base.FndTranslatableText;

final class Texts
{
    /**
     * Read from the class itself, so the namespace follows the package name.
     */
    private static final String PKG = Texts.class.getPackage().getName();

    /**
     * Private constructor: only the static constants are meant for use.
     */
    private Texts(){}

    /**
     * Value checks: uppercase, mandatory, byte and character length, and no modification.
     */
    static final FndTranslatableText
    UPPERVALUE = new FndTranslatableText("UPPERVALUE", "The value '&1' of &2 must be in upper case", PKG),
            MUSTHAVEVALUE = new FndTranslatableText("MUSTHAVEVALUE", "&1 must have a value", PKG),
            LONGBVALUE     = new FndTranslatableText("LONGBVALUE", "The value of &1 may not be longer than &2 bytes (the current value is &3 bytes)", PKG),
            LONGCVALUE     = new FndTranslatableText("LONGCVALUE", "The value of &1 may not be longer than &2 characters (the current value is &3 characters)", PKG),
            NOMODIFY       = new FndTranslatableText("NOMODIFY", "&1 may not be modified", PKG);

    /**
     * Operation limits: updating an attribute, adding to arrays or aggregates, removal, and
     * entities in their final state.
     */
    static final FndTranslatableText
           VALIDATEATTRUPDATE         = new FndTranslatableText("VALIDATEATTRUPDATE", "Attribute &1 may not be updated", PKG),
           VALIDATEARRINSERT          = new FndTranslatableText("VALIDATEARRINSERT", "No records may be added to &1", PKG),
           VALIDATEAGGINSERT          = new FndTranslatableText("VALIDATEAGGINSERT", "New record can not be set on &1", PKG),
           VALIDATEREMOVE             = new FndTranslatableText("VALIDATEREMOVE", "&1 may not be removed", PKG),
           FINALSTATEMOD              = new FndTranslatableText("FINALSTATEMOD", "Entity &1 is in its final state and may not be modified", PKG);
}
