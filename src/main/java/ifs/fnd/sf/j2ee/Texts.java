/*
 * Holds this package's translatable message texts as constants. Each is built from a key, a
 * default English text with &1-style placeholders, and the package name as its scope. Callers pass
 * a constant to an exception together with the placeholder values, as FndJ2eeConnectionManager
 * does with GETDBCONN and the SQLException message.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndTranslatableText;

/**
   Message texts for the implementation.
*/
final class Texts
{
   /**
    * PKG must stay above the constants that use it, because static fields initialize in textual
    * order and moving it below would pass null.
    */
   private static final String PKG = Texts.class.getPackage().getName();


   /**
    * The private constructor prevents instances, since the class only holds constants.
    */
   private Texts()
   {
   }


   //
   // Common messages
   //

   static final FndTranslatableText CREMESS = new FndTranslatableText(
      "CREMESS",
      "Could not create message: '&1'",
      PKG );

   static final FndTranslatableText SENDMESS = new FndTranslatableText(
      "SENDMESS",
      "Could not send message: '&1'",
      PKG );

   static final FndTranslatableText SETMESSVAL = new FndTranslatableText(
      "SETMESSVAL",
      "Could not set message value: '&1'",
      PKG );

   static final FndTranslatableText SETSTRINGPROP = new FndTranslatableText(
      "SETSTRINGPROP",
      "Could not set string property: '&1'",
      PKG );

   static final FndTranslatableText JMSCLOSE = new FndTranslatableText(
      "JMSCLOSE",
      "Failed closing JMS connection/session: '&1'",
      PKG );


   //
   // Session bean messages
   //

   static final FndTranslatableText JMSACCESS = new FndTranslatableText(
      "JMSACCESS",
      "Cannot access FndAdminTopic and FndTopicFactory in context of current bean [&1]. Only StandardEntityHandlerBean has access to these JMS resources.",
      PKG );

   /**
    * This text and FNDACTIVITYBEANABORT have no placeholder, so callers pass no argument values;
    * every other text here takes one.
    */
   static final FndTranslatableText FNDSESSIONBEANSEC = new FndTranslatableText(
      "FNDSESSIONBEANSEC",
      "No security context set. Check that security has been configured for the application.",
      PKG );

   static final FndTranslatableText FNDACTIVITYBEANABORT = new FndTranslatableText(
      "FNDACTIVITYBEANABORT",
      "Request has been aborted",
      PKG );

   //
   // Connection manager
   //

   static final FndTranslatableText GETDBCONN = new FndTranslatableText(
      "GETDBCONN",
      "Unable to get database connection. (&1)",
      PKG );

   //
   // Plsql Gateway Pool
   //

   static final FndTranslatableText PLGATEWAYPOOLINIT = new FndTranslatableText(
      "PLGATEWAYPOOLINIT",
      "Failed to initialize Plsql Gateway connection pool: &1",
      PKG );

   static final FndTranslatableText SENDMESSTOAQ = new FndTranslatableText(
      "SENDMESSTOAQ",
      "Could not send message to AQ JMS: '&1'",
      PKG );
}
