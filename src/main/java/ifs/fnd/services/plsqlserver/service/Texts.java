/*
 * Holds the service package's user-facing error texts, plus one confirmation prompt, as static
 * translatable-text constants. Each constant pairs a key, always identical to its field name, with
 * a default English text and this package's name. Placeholders &1 and &2 in the text are filled
 * from the arguments given where the text is used, as WebRequestBufferTypeMap does when it passes
 * the unknown type code to SystemException, so argument order must follow placeholder numbers.
 */
package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.FndTranslatableText;

final class Texts {
   
   /**
    * Computed once when the class loads, from the class's own package, so every constant shares
    * the same namespace; relocating the class changes that name for all of them.
    */
   private static final String PKG = Texts.class.getPackage().getName();

   /**
    * No instances are needed; callers reference the static fields directly.
    */
   private Texts() {}

   
   static final FndTranslatableText BADITEMSTATUS =
      new FndTranslatableText("BADITEMSTATUS",  "Invalid Item status '&1'", PKG);

   static final FndTranslatableText BADJDBCTYPE =
      new FndTranslatableText("BADJDBCTYPE",  "Cannot convert JDBC type &1 to PlsqlType", PKG);

   static final FndTranslatableText BADPLTYPE =
      new FndTranslatableText("BADPLTYPE",  "Not supported PlsqlType &1", PKG);

   /**
    * Two placeholders: &1 takes the rejected value and &2 the expected mask, so callers must pass
    * them in that order.
    */
   static final FndTranslatableText PARSEDATE =
      new FndTranslatableText("PARSEDATE",  "Invalid value for date '&1'. It should match the mask: '&2'", PKG);

   /**
    * Used by WebRequestBufferTypeMap.plsqlTypeToItemType with the PlsqlType's name as &1.
    */
   static final FndTranslatableText BADCONVERTPLTYPE =
      new FndTranslatableText("BADCONVERTPLTYPE",  "Cannot convert PlsqlType &1 to Item type", PKG);

   /**
    * Used by itemTypeToFndSqlType; BADITEMTYPE below covers the PlsqlType direction for the same
    * unknown code.
    */
   static final FndTranslatableText BADITEMTYPE2 =
      new FndTranslatableText("BADITEMTYPE2",  "Cannot convert Item type &1 to FndSqlType", PKG);

   static final FndTranslatableText MISSINGSESSIONID =
      new FndTranslatableText("MISSINGSESSIONID",  "Missing Dedicated-Session-Id in HTTP header", PKG);

   static final FndTranslatableText BADITEMTYPE =
      new FndTranslatableText("BADITEMTYPE",  "Cannot convert Item type &1 to PlsqlType", PKG);

   static final FndTranslatableText NOAPPUSER =
      new FndTranslatableText("NOAPPUSER",  "Could not get application user", PKG);

   static final FndTranslatableText INVOKECURSORONE =
      new FndTranslatableText("INVOKECURSORONE",  "PLSQL Gateway method invokeRefCursor() supports only one command per invocation", PKG);

   static final FndTranslatableText INVOKEQUERYONE =
      new FndTranslatableText("INVOKEQUERYONE",  "PLSQL Gateway method invokeQuery() supports only one command per invocation", PKG);

   static final FndTranslatableText INVOKESELECT =
      new FndTranslatableText("INVOKESELECT",  "PLSQL Gateway method invokeSelect() supports only SELECT statements", PKG);

   static final FndTranslatableText INVOKECURSORSTMT =
      new FndTranslatableText("INVOKECURSORSTMT",  "Invalid statement '&1' passed to PLSQL Gateway method invokeRefCursor()", PKG);

   static final FndTranslatableText BADAUTHTYPE =
      new FndTranslatableText("BADAUTHTYPE",  "Cannot convert TypeOfEnumeration.Enum '&1' to Item Type", PKG);

   static final FndTranslatableText METADATADELIM =
      new FndTranslatableText("METADATADELIM",  "Missing '&1' delimiter in meta-data for select columns: &2", PKG);

   static final FndTranslatableText BINDVARUNDEF =
      new FndTranslatableText("BINDVARUNDEF",  "Undefined bind variable '&1'", PKG);

   static final FndTranslatableText BINDBYNAME =
      new FndTranslatableText("BINDBYNAME",  "Bind by-name not supported for item type: &1", PKG);

   static final FndTranslatableText FNDSECQRYTRIM =
      new FndTranslatableText("FNDSECQRYTRIM",  "Invalid object name '&1' passed to security query", PKG);

   static final FndTranslatableText FNDUSRDBOBJ =
      new FndTranslatableText("FNDUSRDBOBJ",  "User '&1' is not allowed to access the database object '&2'", PKG);

   static final FndTranslatableText FNDPLSNODEFB =
      new FndTranslatableText("FNDPLSNODEFB",  "DEFINE buffer is missing in PerRow command", PKG);

   static final FndTranslatableText FNDPLSATTRS =
      new FndTranslatableText("FNDPLSATTRS",  "Bad attribute string &1", PKG);

   /**
    * Unlike the others this is a prompt to the user, not an error report, and it takes no
    * arguments.
    */
   static final FndTranslatableText PROCEEDQUERY =
      new FndTranslatableText("PROCEEDQUERY",  "Do you want to proceed?", PKG);
   
   static final FndTranslatableText IMPERSONATE_USER =
      new FndTranslatableText("IMPERSONATE_USER",  "Access denied due to system privilege configuration", PKG);
   
   static final FndTranslatableText RUN_AS_DEDICATED =
      new FndTranslatableText("RUN_AS_DEDICATED",  "Impersonate (RunAs) functionality is not supported for dedicated sessions", PKG);
   
   static final FndTranslatableText END_PLSQL_REQUEST =
      new FndTranslatableText("END_PLSQL_REQUEST",  "Could not close PLSQL request context: &1", PKG);
   
   /**
    * &1 is the client-side ID and &2 the server-side one; swapping them would mislabel the values
    * in the message.
    */
   static final FndTranslatableText TRANSACTION_ID_MISMATCH =
      new FndTranslatableText("TRANSACTION_ID_MISMATCH",  "Transaction ID mismatch. Client ID = [&1] Server ID = [&2]", PKG);
   
   static final FndTranslatableText BAD_POOL_CONFIG_PARAM =
      new FndTranslatableText("BAD_POOL_CONFIG_PARAM",  "Invalid pool configuration parameter name [&1]", PKG);
   
   /**
    * Takes the bad value as &1 and the parameter name as &2, so the value argument comes first.
    */
   static final FndTranslatableText BAD_POOL_CONFIG_VALUE =
      new FndTranslatableText("BAD_POOL_CONFIG_VALUE",  "Non-integer value [&1] for pool configuration parameter [&2]", PKG);
}
