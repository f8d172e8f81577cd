/*
 * Loads term definitions from the application owner's tables into sets of terms built by the
 * caller, filling them in place. A caller fills a TermSet (term id plus optional usage id) or a
 * PathTermSet (context paths) and passes it to getTermDefinitions. The set goes, together with a
 * new instance, to the connection manager, and setSystemConnection then runs
 * getTermDefinitionsFromDatabase on the connection it receives. Queries run in batches bounded by
 * MAX_BIND_VARS, and each returned row fills the definition of the matching entry; entries with no
 * row keep a null definition.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.serialization.FndAutoString;
import ifs.fnd.service.Util;
import ifs.fnd.sf.FndServerContext;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

/**
 * Storage class for fetching term definitions. Uses the system connection.
 */
public final class FndTermDefinitionStorage
   implements FndSystemConnectionAccess
{
   /**
    * Number of rows fetched per round trip for each batch query.
    */
   private static final int FETCH_SIZE = 1000;

   // Maximum number of bind variables in one SQL statement.
   private static final int MAX_BIND_VARS = 1000;
   
   
   /**
    * Holds the entries for both kinds of set, keyed by identity and usage id, with a definition
    * that the database pass fills in later.
    */
   private static abstract class SuperTermSet
   {
      private static class Term
      {
         private String identity;
         private String usageId;
         private String definition;
      }

      /**
       * Keys come from createTermKey, so adding the same identity and usage id again replaces the
       * earlier entry and drops any definition it held.
       */
      private final Map<String,Term> map = Util.newHashMap(1024);

      private void addTerm( String identity, String usageId )
      {
         Term term = new Term();
         term.identity = identity;
         term.usageId = usageId;
         map.put( createTermKey(identity, usageId), term);
      }


      private String getTermDefinition( String identity, String usageId )
      {
         Term term = getTerm( identity, usageId );
         // Returns null both for entries never added and for entries the query found no row for.
         return (term == null) ? null : term.definition;
      }

      private Term getTerm( String identity, String usageId )
      {
         return map.get(createTermKey(identity, usageId));
      }

      
      private void setTermDefinition( String identity, String usageId, String definition )
      {
         Term term = getTerm( identity, usageId );
         // Rows whose key is not in the map are ignored without error.
         if (term != null)
            term.definition = definition;
      }
      

      private String createTermKey( String identity, String usageId )
      {
         // A null usage id becomes the text null, so path "a.b" gives "a.b^null"; lookups with a
         // null usage id build the same key, which is how paths and default-usage terms match.
         return identity + '^' + usageId;
      }

      private Iterator<Term> iterator()
      {
         return map.values().iterator();
      }
   }

   public static final class TermSet
      extends SuperTermSet
   {
      public void addTerm( String termId, String usageId ) {super.addTerm(termId, usageId);}
      public String getTermDefinition( String termId, String usageId ) {return super.getTermDefinition(termId, usageId);}
   }


   public static final class PathTermSet
      extends SuperTermSet
   {
      /**
       * Paths are stored with a null usage id, so only the second, single-value IN-list query
       * picks them up.
       */
      public void addTerm( String path ) {super.addTerm( path, null );}
      public String getTermDefinition( String path ) {return super.getTermDefinition( path, null );}
   }


   private FndTermDefinitionStorage()
   {
   }


   public static void getTermDefinitions( TermSet terms )
      throws IfsException
   {
      getTermDefinitionsImpl( terms );
   }


   public static void getTermDefinitions( PathTermSet terms )
      throws IfsException
   {
      getTermDefinitionsImpl( terms );
   }


   private static void getTermDefinitionsImpl( SuperTermSet terms )
      throws IfsException
   {
      // The new instance serves only as the callback object; the term set travels as the param
      // that setSystemConnection casts back.
      FndSystemConnectionAccess dbAccess = new FndTermDefinitionStorage();
      FndConnectionManager mgr = FndServerContext.getCurrentServerContext().getConnectionManager();
      mgr.getSystemConnection( dbAccess, terms );
   }
   
   
   private void getTermDefinitionsFromDatabase( FndConnection c, SuperTermSet terms )
      throws IfsException
   {
      Logger log = LogMgr.getDatabaseLogger();
      FndStatement stmt = null;
      try {
         String appOwner = FndPlsqlConfig.getApplicationOwner();
         FndAutoString sql    = new FndAutoString(1024);

         // Only TermSet entries can carry usage ids, so the pair query runs for that kind alone.
         if (terms instanceof TermSet)
         {
            Iterator<SuperTermSet.Term> iter = terms.iterator();
            // Fetch terms that already have a usage_id.
            while (iter.hasNext())
            {
               // Each outer pass builds one batch. The inner loop can stop early at the bind
               // limit, and the next pass resumes from the same iterator position.
               stmt = c.createStatement();
               
               sql.clear();
               sql.append( "select term_id, usage_id, basic_text from " );
               sql.append( appOwner );
               sql.append( ".term_usage_definition_tab where (term_id, usage_id) in (" );
               boolean first = true;
               int bindVars = 0;               
               while (iter.hasNext())
               {
                  SuperTermSet.Term term = iter.next();
                  if (term.usageId == null)
                     continue;
                  if (first)
                     first = false;
                  else
                     sql.append( ", ");
                  sql.append( "(?,?)" );
                  stmt.defineParameter( new FndSqlValue("TERM_ID", term.identity, true, false) );
                  stmt.defineParameter( new FndSqlValue("USAGE_ID", term.usageId, true, false) );
                  // With a limit of 1000, the test bindVars >= 999 trips after the 500th pair
                  // (1000 binds), so a pair batch never exceeds 1000 binds.
                  if ((bindVars += 2) >= MAX_BIND_VARS-1)
                     break;
               }
               sql.append( ")" );
               
               // If no entry with a usage id remained in this pass, nothing is executed and the
               // statement is just closed.
               if (!first)
               {
                  long t0 = System.currentTimeMillis();
                  stmt.prepare( sql.toString() );
                  stmt.setFetchSize( FETCH_SIZE );
                  stmt.executeQuery();
      
                  int rows = 0;
                  FndResultSet rs = stmt.getFndResult();
                  while (rs.next())
                  {
                     rows++;
                     String termId = stmt.getText( 1 );
                     String usageId = stmt.getText( 2 );
                     String basicText = stmt.getLongText( 3 );
                     // Each row writes its definition back into the set under its term and usage
                     // id pair.
                     terms.setTermDefinition( termId, usageId, basicText );
                  }
                  long t1 = System.currentTimeMillis();
                  // Elapsed milliseconds divided by 1000.0 give seconds, so 1250 ms is logged as
                  // 1.25.
                  if (log.debug) log.debug("FndTermDefinitionStorage: &1 rows fetched in &2 seconds.", new Object[] {String.valueOf(rows),String.valueOf((t1-t0)/1000.0)});
               }

               stmt.close();
            }
         }

         // Fetch definitions for terms without a usage_id.
         Iterator<SuperTermSet.Term> iter = terms.iterator();
         // A fresh iterator walks the whole set again, this time taking only entries whose usage
         // id is null.
         while (iter.hasNext())
         {
            stmt = c.createStatement();

            sql.clear();
            if (terms instanceof TermSet) {
               sql.append( "select term_id, basic_text from " );
               sql.append( appOwner );
               // For a bare term id, the row flagged as the default usage supplies the definition.
               sql.append( ".term_usage_definition_tab where default_usage = 1 and (term_id) in (" );
            }
            else if (terms instanceof PathTermSet) {
               // For paths, the identity is matched against the language context name, and the
               // long program text is returned.
               sql.append( "select lc.name, long_prog_text from " );
               sql.append( appOwner ).append(".LANGUAGE_ATTRIBUTE la JOIN ").append(appOwner).append(".LANGUAGE_CONTEXT lc " );
               sql.append( "ON la.context_id = lc.context_id " );
               sql.append( "where lc.name IN (" );
            }
            else {
               throw new SystemException( "Unsupported TermSet class '&1'", terms.getClass().getName());
            }
               
            boolean first = true;
            int bindVars = 0;               
            while (iter.hasNext())
            {
               SuperTermSet.Term term = iter.next();
               
               if (term.usageId != null)
                  continue;
               if (first)
                  first = false;
               else
                  sql.append( ", ");
               sql.append( "?" );
               if (terms instanceof TermSet)
                  stmt.defineParameter( new FndSqlValue("TERM_ID", term.identity, true, false) );
               else if (terms instanceof PathTermSet)
                  stmt.defineParameter( new FndSqlValue("CONTEXT_NAME", term.identity, true, false) );
               // Each entry uses one bind here, so a batch holds at most 1000 entries.
               if (++bindVars >= MAX_BIND_VARS)
                  break;
            }
            sql.append( ")" );

            if (!first)
            {
               long t0 = System.currentTimeMillis();
               stmt.prepare( sql.toString() );
               stmt.setFetchSize( FETCH_SIZE );
               stmt.executeQuery();

               int rows = 0;
               FndResultSet rs = stmt.getFndResult();
               while (rs.next())
               {
                  rows++;
                  String identity = stmt.getText( 1 );
                  String basicText = stmt.getText( 2 );
                  // Stored under a null usage id, which matches the key these entries were added
                  // with.
                  terms.setTermDefinition( identity, null, basicText );
               }
               long t1 = System.currentTimeMillis();
               if (log.debug) log.debug("FndTermDefinitionStorage: &1 rows fetched in &2 seconds.", new Object[] {String.valueOf(rows),String.valueOf((t1-t0)/1000.0)});
            }

            stmt.close();
         }
      }
      catch (SQLException e) {
         // SQL failures are rethrown as SystemException, with the driver message as its parameter.
         throw new SystemException( e, "GETTERMDEF:Failed to get term definitions: &1", e.getMessage());
      }
      finally {
         if (stmt != null)
            stmt.close();
         // The connection handed in is closed here whether the fetch succeeds or fails.
         c.close();
      }
   }


   // tag: FndSystemConnectionAccess
   @Override
   public void setSystemConnection( FndConnection connection, Object param )
      throws IfsException
   {
      // The param is the set that getTermDefinitionsImpl passed to getSystemConnection.
      getTermDefinitionsFromDatabase( connection, (SuperTermSet)param );
   }
}
