package ifs.fnd.sf;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndTranslatableText;
import ifs.fnd.base.FndTranslation;

public final class FndUserFeedback
{
    /**
     * Holds static helpers only; it is never instantiated.
     */
    private FndUserFeedback()
    {}

    /**
     * <p>
     * Add more information about an ongoing request to the current context.
     *
     * <p>
     * The message is translated before it is added.
     */
    public static void addUserInfo(String message)
    {
        // The text is translated when added, not when shown.
        FndContext.addUserInfo(FndTranslation.translate(message));
    }

    /**
     * <p>
     * Add more information about an ongoing request to the current context.
     *
     * <p>
     * Same as addUserInfo(String) except that a FndTranslatableText is accepted as argument.
     *
     * @see #addUserInfo(String)
     */
    public static void addUserInfo(FndTranslatableText text)
    {
        // Added as given; the caller's text decides how it is translated.
        FndContext.addUserInfo(text);
    }
}
