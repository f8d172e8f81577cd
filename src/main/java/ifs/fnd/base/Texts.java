/*
 * Holds this package's translatable message texts, each built from a key, an English default and
 * the package name. The &1, &2 and &3 markers are filled from the parameters passed with the text,
 * for example to an exception constructor.
 */
package ifs.fnd.base;

final class Texts {
    /**
     * Taken from the class itself, so every text here is tagged with the name of the package Texts
     * belongs to.
     */
    private static final String PKG = Texts.class.getPackage().getName();

    private Texts() {}

    static final FndTranslatableText BADSERIALMODE = new FndTranslatableText(
          "BADSERIALMODE",
          "Invalid value [&1] for serialization mode",
          PKG);

    static final FndTranslatableText INVALIDRFC3066 = new FndTranslatableText(
          "INVALIDRFC3066",
          "'&1' is not a valid 2-letter RFC 3066 language/country code",
          PKG);

    static final FndTranslatableText INVALIDISO639 = new FndTranslatableText(
          "INVALIDISO639",
          "'&1' is not a valid 2-letter ISO 639 language code",
          PKG);

    static final FndTranslatableText INVALIDISO3166 = new FndTranslatableText(
          "INVALIDISO3166",
          "'&1' is not a valid 2-letter ISO 3166 country code",
          PKG);

    /**
     * With the parameter "xx", the first sentence reads "Client has requested to run in invalid
     * locale 'xx'." and is followed by the fallback notice.
     */
    static final FndTranslatableText DSCHANGED2DEF = new FndTranslatableText(
          "DSCHANGED2DEF",
          "Client has requested to run in invalid locale '&1'.\n English, 'en-US' will be used instead. \n Correct your Locale Setting.",
          PKG);

    static final FndTranslatableText ENCRYPTERROR = new FndTranslatableText(
          "ENCRYPTERROR",
          "Error when encrypting attribute (&1) in record (&2): &3",
          PKG);

    static final FndTranslatableText SIMPLEARRAYCONVERSION = new FndTranslatableText(
          "SIMPLEARRAYCONVERSION",
          "Error during conversion of SimpleArray: &1",
          PKG);
}
