/*
 * Defines the translatable message texts that the storage package raises, such as errors for
 * missing rows, failed fetches, bad filters, key mismatches and denied access. Each text is a
 * constant built once when the class loads. Each one pairs a key, a default English text and the
 * package name held in PKG. The default texts hold numbered markers such as &1 and &2 where each
 * message puts details like view names, attribute names or key values.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.FndTranslatableText;

/**
 * Final, with only a private constructor, so it is a holder of constants and is never instantiated
 * or subclassed. The class and its fields have no access modifier, so only code in this package
 * can reach them.
 */
final class Texts {
   
   /**
    * Static fields are initialized in the order they appear, so PKG must stay above every text. If
    * it were moved below them, each constructor call would receive null for the package. Its value
    * is the name of this class's own package, so every text carries the same package name.
    */
   private static final String PKG = Texts.class.getPackage().getName();
   
   /**
    * The private constructor stops any other class from creating an instance, because all members
    * are static.
    */
   private Texts() {
   }
   
   // ************************ Texts for FndRecord **************************
   
   static final FndTranslatableText FNDPOPULATENOTFOUND = 
         new FndTranslatableText("FNDPOPULATENOTFOUND","Instance of view &1 with primary key [&2] not found in database.",PKG);
   /**
    * In every entry the key string repeats the field name exactly. Keep that pattern when adding a
    * text, and because field names are unique within the class, keys stay unique too.
    */
   static final FndTranslatableText IMPORTNOTALLOWED = 
         new FndTranslatableText("IMPORTNOTALLOWED","Import of view &1 is not allowed.",PKG);
   static final FndTranslatableText PREPARENOTINST = 
         new FndTranslatableText("PREPARENOTINST","Module not installed, new objects of type &1 can't be created",PKG);
   static final FndTranslatableText SAVEREADONLY =
         new FndTranslatableText("SAVEREADONLY","Read-only view &1 cannot be saved in database",PKG);
   /**
    * The text refers to an attribute, given as &1, that has no value. This differs from
    * NOOBJVERSION further down, whose text names the ObjVersion attribute directly and takes no
    * marker.
    */
   static final FndTranslatableText NOOBJVERSIONREMOVE =
         new FndTranslatableText("NOOBJVERSIONREMOVE","Cannot remove entity because &1 has no value",PKG);
   static final FndTranslatableText INMGRNULL =
         new FndTranslatableText("INMGRNULL","Null stream returned from FndInputStreamManager for attribute &1",PKG);
   /**
    * UPDLOB has no marker and reports a missing row. UPDATELOB below takes one marker, &1, which
    * in its text carries the message of the underlying failure.
    */
   static final FndTranslatableText UPDLOB =
         new FndTranslatableText("UPDLOB","Could not get LOB locator (row is missing).",PKG);
   static final FndTranslatableText UPDATELOB =
         new FndTranslatableText("UPDATELOB","Unable to update BLOB/CLOB. Message is: &1",PKG);
   /**
    * OBJCHANGED and OBJREMOVE share the same shape, with &1 as the object named at the start of
    * the sentence. They differ only in whether the object was changed or removed.
    */
   static final FndTranslatableText OBJCHANGED = 
         new FndTranslatableText("OBJCHANGED","&1 has been changed by another user.",PKG);
   static final FndTranslatableText OBJREMOVE =
         new FndTranslatableText("OBJREMOVE","&1 has been removed by another user.",PKG);
   static final FndTranslatableText ROWCHNGFAIL = 
         new FndTranslatableText("ROWCHNGFAIL","Failed checking for changed object",PKG);
   /**
    * The default text spells "existance" this way. It is the shown default, so any change here
    * changes what users see.
    */
   static final FndTranslatableText EXISTNOTINST = 
         new FndTranslatableText("EXISTNOTINST","Module not installed, existance of an object of type &1 can't be checked",PKG);
   static final FndTranslatableText EXISTFAIL = 
         new FndTranslatableText("EXISTFAIL","Failed checking for existence of &1 instance. Error is: &2",PKG);
   static final FndTranslatableText GETOBJIDFAIL = 
         new FndTranslatableText("GETOBJIDFAIL","Failed getting OBJID for &1 instance. Error is: &2",PKG);
   static final FndTranslatableText GETOBJIDNOTFOUND = 
         new FndTranslatableText("GETOBJIDNOTFOUND","Instance of entity &1 with primary key [&2] not found in database.",PKG);
   /**
    * The text says "Component" where PREPARENOTINST and EXISTNOTINST say "Module", although all
    * three report something not installed.
    */
   static final FndTranslatableText GETNOTINST = 
         new FndTranslatableText("GETNOTINST","Component not installed, objects of type &1 can't be fetched",PKG);
   static final FndTranslatableText FETCHFAIL = 
         new FndTranslatableText("FETCHFAIL","Fetching data from database failed",PKG);
   /**
    * FETCHABORT has no markers and speaks of a user-requested abort. STMTABORTED further down
    * covers an abort or a timeout.
    */
   static final FndTranslatableText FETCHABORT =
         new FndTranslatableText("FETCHABORT", "User requested abort of the current operation", PKG);
   static final FndTranslatableText FETCHFAIL2 = 
         new FndTranslatableText("FETCHFAIL2","Unable to fetch result from database. Error is: &1",PKG);
   /**
    * The three literals are joined with + into one message. The trailing spaces on the first two
    * pieces keep words from running together. The text uses four markers, &1 through &4: the
    * record type, two attribute counts and the list of unexpected attributes.
    */
   static final FndTranslatableText FETCHATTRCOUNT =
         new FndTranslatableText("FETCHATTRCOUNT","Invalid (transformed?) record of type &1 passed to query or get. "
                                                    +"The number of attributes (&2) is greater than the number of attributes (&3) "
                                                    +"in a new record of that type. Unexpected attributes: &4",PKG);
   static final FndTranslatableText RESULTSETCLOSE = 
         new FndTranslatableText("RESULTSETCLOSE","Failed closing result set",PKG);
   static final FndTranslatableText RESULTCACHECLONE =
         new FndTranslatableText("RESULTCACHECLONE","Unable to clone record in cache.",PKG);
   /**
    * NOOBJID and NOOBJVERSION take no markers, because each text already names the attribute it
    * reports.
    */
   static final FndTranslatableText NOOBJID = 
         new FndTranslatableText("NOOBJID","ObjId attribute has no value",PKG);
   static final FndTranslatableText NOOBJVERSION =
         new FndTranslatableText("NOOBJVERSION","ObjVersion attribute has no value",PKG);
   /**
    * Both markers name the two ends of a master-detail connection, &1 first and &2 second, joined
    * by " - ".
    */
   static final FndTranslatableText NOPARENTKEYINPARENT =
         new FndTranslatableText("NOPARENTKEYINPARENT","Undefined parent-key in master-detail connection &1 - &2",PKG);
   static final FndTranslatableText COLEXCLUDED =
         new FndTranslatableText("COLEXCLUDED","Can not add column name for excluded attribute &1",PKG);
   static final FndTranslatableText APPENDSQLFUNC = 
         new FndTranslatableText("APPENDSQLFUNC","Could not append SQL function: &1",PKG);
   
   // *************** Texts for FndKeyQueryDef *******************
   
   static final FndTranslatableText APPENDSQLFUNCPAT = 
         new FndTranslatableText("APPENDSQLFUNCPAT","Invalid pattern for SQL function [&1]",PKG);
   
   /**
    * Three markers: &1 names the entity, and the bracketed &2 and &3 show the primary key and its
    * value, in that order.
    */
   static final FndTranslatableText DUPLICATEPK =
         new FndTranslatableText("DUPLICATEPK","An instance of &1 with primary key [&2] = [&3] already exists",PKG);
   /**
    * NOKEYMOD and NOSTATEMOD each take one marker, the attribute that may not be modified.
    */
   static final FndTranslatableText NOKEYMOD =
         new FndTranslatableText("NOKEYMOD","Key attribute &1 can not be modified.",PKG);
   static final FndTranslatableText NOSTATEMOD =
         new FndTranslatableText("NOSTATEMOD","Entity state attribute &1 may not be modified.",PKG);
   static final FndTranslatableText COPYPKFROMPARENT =
         new FndTranslatableText("COPYPKFROMPARENT", "Cannot copy parent key from parent to detail &1.", PKG);
   static final FndTranslatableText COPYPKTOPARENT =
         new FndTranslatableText("COPYPKTOPARENT", "Cannot copy parent key from detail &1 to parent.", PKG);
   
   /**
    * PROPAGATEREFCOUNT and PROPAGATEREFTYPE both take the same two markers, &1 and &2, as the two
    * references being compared. Only the reported mismatch differs, count or type.
    */
   static final FndTranslatableText PROPAGATEREFCOUNT =
         new FndTranslatableText("PROPAGATEREFCOUNT", "Attribute count mismatch in references &1 and &2.", PKG);
   static final FndTranslatableText PROPAGATEREFTYPE =
         new FndTranslatableText("PROPAGATEREFTYPE", "Attribute type mismatch in references &1 and &2.", PKG);
   
   // ************************** Texts for FndQueryDef ************************
   
   static final FndTranslatableText DOMAINOP =
         new FndTranslatableText("DOMAINOP","Domain operator not allowed.",PKG);
   /**
    * &1 fills the text "needs two arguments, not &1" with the number that was actually given.
    */
   static final FndTranslatableText APPBETWEENCOND =
         new FndTranslatableText("APPBETWEENCOND","Between condition needs two arguments, not &1",PKG);
   /**
    * This text follows the same pattern as APPBETWEENCOND, but for Like conditions on DATE or
    * NUMBER attributes.
    */
   static final FndTranslatableText DATNUMLIKECOND =
         new FndTranslatableText("DATNUMLIKECOND","Like condition on DATE/NUMBER attribute needs two arguments, not &1",PKG);
   static final FndTranslatableText QRYCONDATTRTYPE =
         new FndTranslatableText("QRYCONDATTRTYPE","Incompatible attribute types in query condition: &1, &2",PKG);
   /**
    * Two literals are joined with a space kept at the end of the first piece. &1 is labelled
    * master and &2 detail in the text.
    */
   static final FndTranslatableText DETAILCONDERR =
         new FndTranslatableText("DETAILCONDERR","A detail condition has been created between two records not having any relation. "
                                                   +"Records are &1 (master) and &2 (detail).",PKG);
   /**
    * This text has no markers and is a fixed message about LOB columns in GROUP BY.
    */
   static final FndTranslatableText LOBGRPBY = 
         new FndTranslatableText("LOBGRPBY","LOB columns can not be used in GROUP BY clause.",PKG);
   
   // ************************** Texts for FndDomainDef **************************
   
   static final FndTranslatableText PKEYNOTSET =
         new FndTranslatableText("PKEYNOTSET","Can not append primary key condition since key attribute "
                                                +"&1.&2 is not set.",PKG);
   
   // ********************** Texts for FndFilterBase **********************
   
   static final FndTranslatableText FNDFILTERINSERTEND1 = 
         new FndTranslatableText("FNDFILTERINSERTEND1","Missing end @-marker in stereotype filter definition insert value: &1",PKG);
   
   /**
    * FNDFILTERTABLE, FNDFILTERALIAS and FNDFILTERMANY each report a problem in the FROM part of a
    * filter. The first two take the filter as &1, and the third takes the unexpected token, shown
    * in quotes.
    */
   static final FndTranslatableText FNDFILTERTABLE = 
         new FndTranslatableText("FNDFILTERTABLE","Table name missing in FROM part of filter: &1",PKG);
   
   static final FndTranslatableText FNDFILTERALIAS = 
         new FndTranslatableText("FNDFILTERALIAS","Alias missing in FROM part of filter: &1",PKG);
   
   static final FndTranslatableText FNDFILTERMANY = 
         new FndTranslatableText("FNDFILTERMANY","Unexpected token '&1' in FROM part of a filter.",PKG);
   
   /**
    * FNDVALUEPARAMEND, FNDFILTERPARAMEND and FNDFILTERINSERTEND1 all report a missing end
    * @-marker. They differ in whether the text names a context parameter reference, a filter
    * definition or an insert value.
    */
   static final FndTranslatableText FNDVALUEPARAMEND =
         new FndTranslatableText("FNDVALUEPARAMEND","Missing end @-marker in reference to context parameter: [&1]",PKG);
   
   static final FndTranslatableText FNDVALUEPARAMBAD =
         new FndTranslatableText("FNDVALUEPARAMBAD","Invalid reference to context parameter: [&1]",PKG);
   
   /**
    * This text has no marker, unlike the neighbouring context-parameter texts, which show the
    * reference in brackets.
    */
   static final FndTranslatableText RESOLVECTXPARAM = 
         new FndTranslatableText("RESOLVECTXPARAM","Could not resolve reference to context parameter",PKG);
   
   static final FndTranslatableText RESOLVECTXPARAMCOMP =
         new FndTranslatableText("RESOLVECTXPARAMCOMP","Illegal reference to a compound context attribute from simple attribute value: [&1]",PKG);
   
   static final FndTranslatableText FNDFILTERPARAMEND =
         new FndTranslatableText("FNDFILTERPARAMEND","Missing end @-marker in filter definition: &1",PKG);
   
   // ************************ Texts for FndFilterHelper *********************
   
   static final FndTranslatableText FNDBADPARENTKEY =
         new FndTranslatableText("FNDBADPARENTKEY", "The value [&1] in key attribute &2 does not match the database value [&3]", PKG);
   /**
    * FNDBADPARENTKEY above takes three markers, with the given value and the database value in
    * brackets around the attribute. This text takes only the detail record.
    */
   static final FndTranslatableText FNDMISSINGPARENTKEY =
         new FndTranslatableText("FNDMISSINGPARENTKEY", "Missing parent-key connection to detail record &1.", PKG);
   /**
    * Four markers in pairs: &1 and &2 are the master name and value, and &3 and &4 are the detail
    * name and value.
    */
   static final FndTranslatableText FNDBADDETAILKEY =
         new FndTranslatableText("FNDBADDETAILKEY", "Mismatch in parent key. Master &1 = [&2]. Detail &3 = [&4].", PKG);
   
   // ************************ Texts for FndRecordStorage ********************
   
   static final FndTranslatableText PREPAREPK =
         new FndTranslatableText("PREPAREPK","Cannot access database record since primary key attribute &1 has no value",PKG);
   /**
    * This text parallels NOOBJVERSIONREMOVE, with &1 as the attribute lacking a value, here for
    * updating LOB columns.
    */
   static final FndTranslatableText NOVALUELOB =
         new FndTranslatableText("NOVALUELOB","Can not update LOB columns because &1 has no value",PKG);
   
   // ************************ Texts for FndUserFilterHandler ************************
   
   static final FndTranslatableText NOPKCONDITION =
         new FndTranslatableText("NOPKCONDITION","Cannot create query condition. Missing primary key for &1",PKG);
   
   // ************************ Texts for FndFilterManager *********************
   
   static final FndTranslatableText GETSTDFILTER =
         new FndTranslatableText("GETSTDFILTER", "Standard filter [&1] not found in workspace [&2]", PKG);
   /**
    * GETSTDFILTER and GETPERMSETFILTER both use &1 for the filter and &2 for the workspace, each
    * shown in brackets.
    */
   static final FndTranslatableText GETPERMSETFILTER =
         new FndTranslatableText("GETPERMSETFILTER", "Permission Set Filter [&1] not found in workspace [&2]", PKG);
   static final FndTranslatableText GETFILTERENTRY =
         new FndTranslatableText("GETFILTERENTRY", "Failed to get filter data from database: &1", PKG);
   
   // ************************ Texts for FndEntityHandler ***********************
   static final FndTranslatableText NOTNULLTARGETSTATE =
         new FndTranslatableText("NOTNULLTARGETSTATE", 
               "Not null target state passed to FndEntityHandler.&1(), which does not support changing of entity state.", PKG);
   
   // ************************ Texts for query/fetch/execute methods in FndRecordStorage **********************
   
   static final FndTranslatableText STMTABORTED =
         new FndTranslatableText("STMTABORTED", "Request has been aborted or timed out", PKG);
   
   // *********************** Text in FndActivityHandler ******************************
   
   static final FndTranslatableText NOACTIVITY =
         new FndTranslatableText("NOACTIVITY", "Operation &1.&2 is not granted to any user", PKG);
   /**
    * NOACTIVITY uses two markers joined by a dot, while this text uses &1 for the user and &2 for
    * the activity.
    */
   static final FndTranslatableText NOACTIVITYGRANT =
         new FndTranslatableText("NOACTIVITYGRANT", "User &1 has not been granted access to activity &2", PKG);
   /**
    * The markers &1.&2 follow the same dotted form as NOACTIVITY, and the text asks for the
    * Wrapper class to be regenerated.
    */
   static final FndTranslatableText NOACTIVITYNAME =
         new FndTranslatableText("NOACTIVITYNAME", "Activity name missing for &1.&2. Please regenerate the Wrapper class.", PKG);
   
   // ************************ Texts for FndUser ****************************
   
   static final FndTranslatableText GETDIRECTORYID =
         new FndTranslatableText("GETDIRECTORYID", "Failed to get directory ID from database: &1", PKG);
   /**
    * The identity is shown in brackets as &1. The default text reads "does not exists" as shown.
    */
   static final FndTranslatableText NOFNDUSERID =
         new FndTranslatableText("NOFNDUSERID", "FND user with identity [&1] does not exists", PKG);

   // ************************ Texts for FndUser os user check ****************************
   
   static final FndTranslatableText TOO_MANY_OS_USERS =
         new FndTranslatableText("TOO_MANY_OS_USERS", "Acme account is already logged in by &1. Contact your system administrator!.", PKG);

}
