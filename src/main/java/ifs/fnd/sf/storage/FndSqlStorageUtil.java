/*
 * Builds pieces of SQL and PL/SQL text for the storage layer, and moves values between records and
 * their database forms. Most methods append to a caller-supplied FndAutoString and, as they write
 * each "?" placeholder, define the matching in-parameter on an FndStatement, so the order of
 * append calls fixes the order of bound parameters. Table aliases come from a map kept in the
 * storage context, so the same object gets the same alias each time it is looked up. Query
 * conditions are built recursively from simple, detail and compound conditions, and filters add
 * extra FROM tables and WHERE text whose parameters come from the server context or from the
 * filter itself. Other methods copy parent keys between master and detail records, read PL/SQL
 * attribute strings back into records, and write LOB columns either through one UPDATE or through
 * one package call per LOB.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.DatabaseException;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.base.ValidationException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractDate;
import ifs.fnd.record.FndAbstractNumber;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAbstractString;
import ifs.fnd.record.FndAdvancedQueryView;
import ifs.fnd.record.FndAggregate;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.FndBaseEntityView;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndBooleanString;
import ifs.fnd.record.FndCompoundAttribute;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndCondition;
import ifs.fnd.record.FndDetailCondition;
import ifs.fnd.record.FndEntityState;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndFilter;
import ifs.fnd.record.FndGenericAggregate;
import ifs.fnd.record.FndGenericReference;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndPersistentView;
import ifs.fnd.record.FndQueryOperator;
import ifs.fnd.record.FndQueryResultCategory;
import ifs.fnd.record.FndQueryStorage;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndRecordState;
import ifs.fnd.record.FndSimpleCondition;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.FndStereotypeFilter;
import ifs.fnd.record.FndText;
import ifs.fnd.record.serialization.FndAutoString;
import ifs.fnd.service.SQLRecognizer;
import ifs.fnd.service.Util;
import ifs.fnd.services.plsqlserver.AttributeString;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.util.Str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 *  This class contains utility functions for FndSqlStorage. 
 */

class FndSqlStorageUtil {
    
    /**
     * Oracle format models for date, time and timestamp values; the timestamp model is the date
     * model and the time model joined by a hyphen.
     */
    static final String     ORACLE_DATE_FORMAT = "yyyy-mm-dd";
    static final String     ORACLE_TIME_FORMAT = "hh24.mi.ss";
    static final String     ORACLE_TIMESTAMP_FORMAT = "yyyy-mm-dd-hh24.mi.ss";
    
    /**
     * Result codes returned by copyParentKeyFromParent, copyParentKeyToParent and
     * propagateReference: at least one non-null value was copied, every copied value was null, or
     * nothing changed.
     */
    static final int        DEST_MODIFIED         = 1;
    static final int        DEST_MODIFIED_TO_NULL = 2;
    static final int        DEST_UNMODIFIED       = 3;
    
    /**
     * Largest number of values written into one IN list; appendSimpleCondition splits longer lists
     * into several IN lists joined by OR.
     */
    private static final int  MAX_PARAM_SIZE = 1000;
    
    private final FndSqlStorage storage;
    /**
     * Each of those methods clears the buffer before use, so its content only lasts for a single
     * call.
     */
    private final FndAutoString tmpBuf = new FndAutoString();	// used by appendAttributeWithOperator, appendAttribute and appendBindVariable
    private final Logger log;
    
    /**
     * Keeps the storage, whose context supplies the owner, table aliases, filter map and server
     * context, and the logger used for debug and info output.
     */
    FndSqlStorageUtil( FndSqlStorage storage, Logger log )
    {
        this.storage = storage;
        this.log = log;
    }
    
    /**
     * A view with no container counts as independent; otherwise it is independent only when its
     * container does not hold dependent details.
     */
    boolean isIndependentEntity( FndBaseEntityView view )
    {
    	FndCompoundAttribute container = view.getContainer();
        return (container == null) ? true : !container.containsDependentDetails();
    }
    
    /**
     * A LOB must be written when it is a persistent, non-compound long attribute that is dirty, or
     * any such attribute when the record is being created, and it holds a value.
     */
    boolean isDirtyLob( FndAttribute attr, boolean create )
    {
        FndAttributeMeta meta = attr.getMeta();
        boolean isNull = attr.isNull();
        // A null binary that has an input stream manager is treated as non-null, since its content
        // is supplied through that stream.
        if (isNull && attr instanceof FndBinary && ((FndBinary)attr).getInputStreamManager() != null)
        {
            isNull = false;
        }
        return !attr.isCompound() && meta.isPersistent() && attr.isLong() && (attr.isDirty() || create) && !isNull;
    }
    
    /**
     * Matches a persistent long attribute that has been set to null and is dirty; updateLuLobs
     * writes NULL for these instead of transferring content.
     */
    private boolean isNullDirtyLob( FndAttribute attr )
    {
        FndAttributeMeta meta = attr.getMeta();
        return !attr.isCompound() && meta.isPersistent() && attr.isLong() && attr.isDirty() && attr.isNull();
    }
    
    /**
     * Every bind placeholder is written through this method, and each call must be matched by
     * exactly one in-parameter definition in the same order.
     */
    void appendPlaceHolder( FndAutoString sql )
    {
        sql.append( "?" );
    }
    
    /**
     * Aliases are "a" plus one more than the map size, so the first new object gets "a1" and the
     * third new one "a3". An object already in the map keeps its alias, which lets later calls for
     * the same record reuse it.
     */
    String getTableAlias( Object obj )
    {
        Map<Object,String> map = storage.context.tableAliases();
        String alias = map.get( obj );
        if (alias == null)
        {
            map.put( obj, alias = "a" + (map.size()+1) );
        }
        return alias;
    }
    
    /**
     * Writes the LOB table name, with the application owner and a dot in front when an owner is
     * set.
     */
    void appendLobTableName( FndLUEntityView rec, FndAutoString sql )
    {
        String appOwner = storage.context.appOwner();
        if (appOwner != null)
        {
            sql.append( appOwner );
            sql.append( '.' );
        }
        sql.append( rec.getLobTable() );
    }
    
    /**
     * Advanced query views carry "&AO" in their table text for the owner. For other views the
     * owner prefix is written when an owner is set.
     */
    void appendTableName( FndPersistentView rec, FndAutoString sql )
    {
        // Advanced query views take their table text as written, with only the owner placeholder
        // replaced and no dot prefix added by this method.
        String appOwner = storage.context.appOwner();
        if (rec instanceof FndAdvancedQueryView)
        {
            sql.append( Str.replace( rec.getTable(), "&AO", appOwner ));
        }
        else
        {
            if (appOwner != null)
            {
                sql.append( appOwner );
                sql.append( '.' );
            }
            sql.append( rec.getTable() );
        }
    }
    
    /**
     * With alias true the result has the form "OWNER.TABLE a1", using the alias that getTableAlias
     * assigns to this record.
     */
    void appendTableName( FndPersistentView inRecord, FndAutoString sql, boolean alias )
    {
        appendTableName( inRecord, sql );
        if (alias)
        {
            sql.append(' ');
            sql.append(getTableAlias(inRecord));
        }
    }
    
    void appendPlsqlPackageName( FndLUEntityView rec, FndAutoString sql )
    {
        appendPlsqlPackageName( rec.getMeta().getPlsqlPackage(), sql );
    }
    
    /**
     * Qualifies the package name with the application owner when one is set, as the table name
     * methods do.
     */
    void appendPlsqlPackageName( String packageName, FndAutoString sql )
    {
        String appOwner = storage.context.appOwner();
        if (appOwner != null)
        {
            sql.append( appOwner );
            sql.append( '.' );
        }
        sql.append( packageName );
    }
    
    /**
     * Writes one select-list entry with a leading comma unless it is the first. INCLUDE writes the
     * column or derived expression, EXCLUDE throws, and any other non-null category writes its
     * text followed by the column in parentheses. A null category writes only the separator.
     */
    void appendSelectColumn( FndAttribute attr, FndAutoString sql, boolean first, boolean alias, FndConnection c )
    	throws SystemException
    {
        FndQueryResultCategory category = attr.getResultCategory();
        
        if (!first) sql.append(", ");
        if (category == FndQueryResultCategory.INCLUDE)
        {
            appendColumnNameOrPlsqlFunction( attr, sql, alias );
        }
        else
        if (category == FndQueryResultCategory.EXCLUDE)
        {
            throw new SystemException(Texts.COLEXCLUDED,attr.getName());
        }
        else
        if (category != null)
        {
            // set function applied to the column
            sql.append( category.toString() );
            sql.append( "(" );
            appendColumnNameOrPlsqlFunction( attr, sql, alias );
            sql.append( ")" );
        }
        // Derived attributes are given their attribute name as column alias, so the expression can
        // be read back under that name.
        if (attr.getMeta().isDerived())
        {
           sql.append(" ");
           sql.append(attr.getName());
        }
    }

    /**
     * For derived attributes the meta column holds an SQL expression rather than a column name, so
     * it is expanded by appendPlsqlFunction.
     */
    void appendColumnNameOrPlsqlFunction( FndAttribute attr, FndAutoString sql, boolean alias )
        throws SystemException
    {
        if (attr.getMeta().isDerived())
        {
            appendPlsqlFunction(attr,sql);
        }
        else
        {
            appendColumnName(attr,sql,alias);
        }
    }
    
    /**
     * With alias true the column is qualified with the alias of the attribute's parent record, for
     * example "a1.COL".
     */
    void appendColumnName( FndAttribute attr, FndAutoString sql, boolean alias )
    {
        if (alias)
        {
            sql.append( getTableAlias(attr.getParentRecord()) + "." );
        }
        appendColumnName( attr, sql );
    }
    
    /**
     * Builds the left side of a condition in tmpBuf: the column, optionally wrapped in a "__"
     * function pattern, then handed to FndQueryOperator together with the operator. isNull selects
     * the operator's null form, which callers use when the compared value is null.
     */
    private void appendAttributeWithOperator( FndAttribute attr, boolean isNull,
    		FndAlpha op, String sqlFunction,
    		FndAutoString sql, boolean alias, FndStatement stmt )
        throws SystemException
    {
        tmpBuf.clear();
        appendColumnNameOrPlsqlFunction( attr, tmpBuf, alias );
        // Only state strings that start with "__" are treated as function patterns; anything else
        // leaves the column unchanged.
        if (sqlFunction != null && sqlFunction.startsWith("__"))
        {
        	// The column is copied to a String before tmpBuf is cleared, because tmpBuf then
        	// receives the wrapped expression.
        	String column = tmpBuf.toString();
        	tmpBuf.clear();
        	appendSqlFunction(tmpBuf,stmt,column,attr,sqlFunction);
        }              
        String column = tmpBuf.toString(); 
        if (isNull)
            sql.append( FndQueryOperator.toNullSqlString(op, column) );
        else
            sql.append( FndQueryOperator.toSqlString(op, column) );
    }
    
    /**
     * Writes another attribute's column as the right-hand operand of an attribute-to-attribute
     * condition. With ignoreCase the operand is wrapped in the JDBC escape {fn lcase(...)}.
     */
    private void appendAttribute( FndAttribute attr, boolean ignoreCase, String sqlFunction,
    		FndAutoString sql, boolean alias, FndStatement stmt )
        throws SystemException
    {
        tmpBuf.clear();
        appendColumnNameOrPlsqlFunction( attr, tmpBuf, alias );
        if (ignoreCase) sql.append( "{fn lcase(" );
        if (sqlFunction != null && sqlFunction.startsWith("__"))
        {
        	appendSqlFunction(sql,stmt,tmpBuf.toString(),attr,sqlFunction);
        }
        else
        {
        	sql.append( tmpBuf );
        }
        if (ignoreCase) sql.append( ")}" );
    }

    /**
     * Writes a bind placeholder for a compared value. The value is first replaced by any context
     * parameter it names and defined on the statement before an optional "__NVL=" default is
     * defined, which matches the order of the two placeholders in NVL(?, ?).
     */
    private void appendBindVariable( FndAttribute value, boolean ignoreCase, String sqlFunction,
    		FndAutoString sql, FndStatement stmt )
        throws SystemException
    {
        // The placeholder is built in tmpBuf so that appendSqlFunction can wrap it like a column.
        tmpBuf.clear();
        appendPlaceHolder( tmpBuf );
        
        value = resolveBindParameter( value ); 
        stmt.defineInParameter( value );
        if (ignoreCase) sql.append( "{fn lcase(" );   
        if (sqlFunction != null && sqlFunction.startsWith("__"))
        {
        	appendSqlFunction(sql,stmt,tmpBuf.toString(),value,sqlFunction);
        }
        else
        {
        	sql.append( tmpBuf );
        }
        if (ignoreCase) sql.append( ")}" );    	
    }

    /**
     * Two patterns are understood: "__NVL=<default>" writes NVL(column, ?) and binds the default,
     * while "__SOUNDEX" writes SOUNDEX(column); any other pattern throws. For example, "__NVL=0"
     * on number column COL gives "NVL(COL, ?)" with 0 bound.
     */
    private void appendSqlFunction(FndAutoString sql, FndStatement stmt, 
    		String column, FndAttribute base, String functionPattern ) 
    	throws SystemException
    {
    	if (functionPattern.startsWith("__NVL="))
    	{
    		FndAttribute arg;
			try {
				// Cloning keeps the base attribute's type, so the default text is parsed and bound
				// with the same type as the value it replaces.
				arg = (FndAttribute)base.clone();
			} catch (CloneNotSupportedException e) {
				throw new SystemException(e,Texts.APPENDSQLFUNC,e.getMessage());
			}
    		// Skips the six characters of "__NVL=" to get the default value text.
    		String argValue = functionPattern.substring(6);
    		try {
				arg.parseString(argValue);
			} catch (ParseException e) {
				throw new SystemException(e,Texts.APPENDSQLFUNC,e.getMessage());
			}
			// Parameters of the wrapped column or placeholder were defined by the caller before
			// this point, so defining the default here keeps the parameter order equal to the
			// placeholder order.
			stmt.defineInParameter(arg);
			sql.append("NVL(");
			sql.append(column);
			sql.append(", ");
			appendPlaceHolder(sql);
			sql.append(")");				
    	}
    	else 
    	if (functionPattern.startsWith("__SOUNDEX"))
    	{
    		sql.append("SOUNDEX(");
			sql.append(column);
			sql.append(")");    		
    	}
    	else
    	{
    		throw new SystemException(Texts.APPENDSQLFUNCPAT,functionPattern);    		
    	}
    }
    
    /**
     * The derived attribute's meta column holds the expression. A null or empty expression becomes
     * the literal NULL; otherwise it is owner-prefixed by prepareSqlText and "&0" is replaced by
     * the parent record's alias, so the expression refers to the main table.
     */
    private void appendPlsqlFunction( FndAttribute attr, FndAutoString sql )
        throws SystemException
    {
    	String plsql = attr.getMeta().getColumn();
    	if (plsql == null || plsql.length() == 0)
    	{
    		plsql = "NULL";
    	}
    	else
    	{	
        	plsql = prepareSqlText(plsql, storage.context.appOwner());
    		String mainAlias = getTableAlias(attr.getParentRecord());
    		plsql = Str.replace(plsql, "&0", mainAlias );
    	}
    	sql.append(plsql);
    }     
    
    /**
     * Writes the bare column name with no alias or owner.
     */
    void appendColumnName( FndAttribute attr, FndAutoString sql )
    {
        sql.append( attr.getMeta().getColumn() );
    }
    
    /**
     * Sets a new random UUID string directly as the attribute value, through
     * FndAttributeInternals.
     */
    void generateSystemKey( FndAttribute attr )
    {
        FndAttributeInternals.internalSetValue( attr, UUID.randomUUID().toString() );
    }
    
    /**
     * Adds an existing, persistent, non-compound attribute to the attribute string as a column
     * name and database string pair. Derived persistent attributes are made non-existent and left
     * out, and all other attributes are skipped.
     */
    void appendToAttributeString( AttributeString attrString, FndAttribute attr )
    {
        if (attr.exist() && !attr.isCompound() && attr.getMeta().isPersistent())
        {
        	if (attr.getMeta().isDerived())
        	{
        		// set derived persistent items to non-existing
	            attr.setNonExistent();
	            return;
        	}

            String name = attr.getName();
            if ("OBJ_ID".equals(name) || "OBJ_VERSION".equals(name))
            {
                // Automatically inserted as part of objid/objversion.
                // May be marked as existing by exist(FndText) though.
            }
            else
            {
                String column = attr.getMeta().getColumn();
                String value = FndAttributeInternals.toDatabaseString( attr );
                attrString.add( column, value );
            }
        }
    }
    
    /**
     * Reads a PL/SQL attribute string back into the view. Enumerations with a column, other than
     * entity states, are collected first as IIDs; they are skipped in the main pass and set
     * afterwards from their database value. __OBJSTATE fills both OBJSTATE and ENTITYSTATE,
     * __OBJEVENTS fills OBJEVENTS, and other names are matched to attributes by column name.
     */
    void convertAttributeStringToRecord(FndPersistentView view, String text, FndConnection c)
    throws IfsException
    {
    	Set<FndAttribute> iids = new HashSet<FndAttribute>();
    	int attrCount = view.getAttributeCount();
    	for (int i=0;i<attrCount;i++)
    	{
    		FndAttribute attr = view.getAttribute(i);
    		if (attr instanceof FndEnumeration &&
    			!(attr instanceof FndEntityState) &&    // Don't do IID translation of STATE attributes
    			attr.getMeta().getColumn() != null) iids.add(attr);
    	}
    	
    	// Items are read in order until getNextItem returns null.
    	AttributeString attrStr = new AttributeString(text);
    	while (true)
    	{
    		FndText item = attrStr.getNextItem();
    		if (item == null) break;
    		
    		String name = item.getName();
    		String val = item.getValue();
    		switch (name)
    		{
    		case "__OBJSTATE":
    		{
    			FndAttribute attr = view.getAttribute("OBJSTATE");
    			if (attr != null) parseDatabaseString(attr,val);
    			attr = view.getAttribute("ENTITYSTATE");
    			if (attr != null) parseDatabaseString(attr,val);
    			break;
    		}
    		case "__OBJEVENTS":
    		{
    			FndAttribute attr = view.getAttribute("OBJEVENTS");
    			if (attr != null) parseDatabaseString(attr,val);
    			break;
    		}
    		default:
    		{
    			FndAttribute attr = getAttributeForColumn(view,name);
    			if (attr != null)
    			{
    				if (!iids.contains(attr))
    				{
    					// Skip this attribute if it's translated below as an IID. 
    					parseDatabaseString(attr,val);
    				}
    			}
    			else
    			{			
    				// Names with no matching persistent attribute are ignored and only logged at
    				// debug level.
    				if (log.debug) log.debug( "*** PLSQL attribute &1 not found in destination record &2"
    						, new Object[] { item.getName(), view.getName() } );
    			}
    			break;
    		}
    		}
    	}
    	
    	// Translate IID values
    	Iterator iter = iids.iterator();
    	// Each IID column COL is looked up first as COL_DB. When that item is absent, the client
    	// value under COL is translated through FndIidCache with the IID's package. An empty
    	// string at either step sets the attribute to null. If neither item is present the
    	// attribute keeps its current value.
    	while (iter.hasNext())
    	{
    		FndEnumeration iid = (FndEnumeration)iter.next();
    		String col = iid.getMeta().getColumn().toUpperCase();
    		String column;
    		String columnDb;
    		// A column that already ends in "_DB" is split the other way: for "STATUS_DB" the
    		// client item is "STATUS" and the database item is "STATUS_DB"; for "STATUS" the
    		// database item is "STATUS_DB".
    		if (col.endsWith("_DB"))
    		{
    			// For IIDs with PLSQL_LU specified (overriding default mapping between both view and base table and base table and MTD package)
    			// translation to IID db value from string value of non-db IID is necessary here.
    			column = col.substring(0,col.length()-3);
    			columnDb = col;
    		}
    		else
    		{
    			column = col;
    			columnDb = col+"_DB";
    		}
    			
    		String valueDb = attrStr.getItemValue(columnDb);
        	if (valueDb == null)
        	{
        		String value = attrStr.getItemValue(column);
	        	if (value != null)
	        	{
	        		if ("".equals(value))
	        		{
	        			valueDb = "";
	        		}
	        		else
	        		{
	        			if (log.debug) log.debug( "*** IID attribute &1 found in attribute string. Retrieving corresponding &2 value from IID cache."
	        									, new Object[] { column, columnDb } );
	        			String iidPlsqlPackage = iid.getMeta().getIidPlsqlPackage(); 
	        			// Without an IID package there is nothing to translate with, so valueDb
	        			// stays null and the attribute is left unchanged.
	        			if (iidPlsqlPackage != null)
	        			{
	        				valueDb = FndIidCache.translateIidValue(iidPlsqlPackage,value,c);
	        			}
	        		}
	        	}
        	}
        	
    		if (valueDb != null)
    		{
    			if ("".equals(valueDb))
        		{
        			iid.setNull();
        		}
    			else
    			{
    				FndAttributeInternals.parseDatabaseString(iid,valueDb);
    			} 			
    		}
    	}
    }
    
    /**
     * Null or empty text makes the attribute null. In both cases the attribute is marked existent,
     * so it counts as returned from the database.
     */
    private static void parseDatabaseString( FndAttribute attr, String val )
    	throws ParseException
    {
    	if (val == null || val.length() == 0)
    	{
    		attr.setNull();
    	}
    	else
    	{
    		FndAttributeInternals.parseDatabaseString( attr, val );
    	}
    	attr.setExistent();
    }
    
    /**
     * Linear scan that returns the first persistent attribute whose column equals the given name
     * exactly, case included; non-persistent attributes are never matched, and null is returned
     * when nothing matches.
     */
    FndAttribute getAttributeForColumn( FndPersistentView view, String column )
    {
    	int count = view.getAttributeCount();
    	for (int i=0;i<count;i++)
    	{
    		FndAttribute attr = view.getAttribute(i);
    		FndAttributeMeta meta = attr.getMeta();
    		if (meta.isPersistent() && column.equals(meta.getColumn())) return attr;
    	}
    	return null;
    }
    
    /**
     * Takes the text between the first '[' and the first ']' of the message as a column name. If
     * an attribute maps to it, the message is attached to that attribute and the view becomes the
     * exception's extra info. The exception is rethrown in every case. For example, "... [NAME]
     * ..." gives column NAME.
     */
    void addInfo( ValidationException e, FndPersistentView view )
        throws ValidationException
    {
        // PORT PROBLEM: Handling of unspecified primary key conflicts at Oracle level.
        // ORA-00001: Unique constraint constraint-name violated
        String message = e.getMessage();
        // indexOf returns -1 when there is no bracket, so start becomes 0 and the start > 0 check
        // leaves the message untouched.
        int start = message.indexOf('[')+1;
        int stop = message.indexOf(']');
        if (start > 0 && stop > start) {
            String columnName = message.substring( start, stop );
            FndAttribute attr = getAttributeForColumn( view, columnName );
            if (attr != null) {
                attr.addInvalidValueInfo( message );
                e.setExtraInfo( view );
            }
        }
        throw e;
    }
    
    /**
     * Stores the record name on the exception. For a unique-constraint error whose message
     * contains the table name, without a trailing "_TAB", followed by "_PK)", a
     * ValidationException listing the key names and values is thrown instead. For table
     * "ORDER_TAB" the searched text is "ORDER_PK)". Other errors are rethrown unchanged.
     */
    void addInfo( DatabaseException e, FndPersistentView view )
        throws IfsException
    {
        e.setRecordName( view.getName() );
        // PORT PROBLEM: Handling of unspecified primary key conflicts at Oracle level.
        if (e.getErrorType() == DatabaseException.UNIQUE_CONSTRAINT)
        {
        	String table = view.getMeta().getTable().toUpperCase(); 
        	if (table != null && table.endsWith("_TAB"))
        	{
        		table = table.substring(0,table.length()-4); 
        	}
            if (e.getMessage().indexOf(table+"_PK)") > 0)
            {
                throw new ValidationException( view, Texts.DUPLICATEPK, view.getName(), getPrimaryKeyNameImage(view), getPrimaryKeyImage(view) );
            }
        }
       	throw e;
    }
    
    /**
     * Calls invalidate on the attribute when it is one of its parent record's primary key
     * attributes, compared with equals, and again when it is an entity state. Both checks always
     * run.
     */
    void checkUpdateAllowed( FndAttribute attr )
    {
    	FndAttribute.Iterator pk = attr.getParentRecord().getPrimaryKey().iterator();
        while (pk.hasNext())
        {
            FndAttribute keyattr = pk.next();
            if (attr.equals(keyattr))
            {
            	// don't allow modification of key attributes
                attr.invalidate( Texts.NOKEYMOD, attr.getMeta().getFullName() );
            }
        }

        if (attr instanceof FndEntityState)
        {
        	// don't allow modification of STATE internal attribute
            attr.invalidate( Texts.NOSTATEMOD, attr.getMeta().getFullName() );
        }
    }
    
    /**
     * For a view inside a container whose parent record is persistent, copies the parent's key
     * values into the view's parent key, clearing dirty flags on the changed attributes. A missing
     * key definition on either side throws. Views without a container, or whose parent is absent
     * or not persistent, return DEST_UNMODIFIED.
     */
    int copyParentKeyFromParent( FndPersistentView view )
        throws IfsException
    {
        FndCompoundAttribute attr = view.getContainer();
        if (attr != null)
        {
            FndAbstractRecord parent = attr.getParentRecord();
            if (parent != null && parent.isPersistent() )
            {
                FndCompoundReference parentKeyInParent = attr.getParentKeyInParent();
                FndCompoundReference parentKeyInElement = view.getParentKey();
                if (parentKeyInParent != null && parentKeyInElement != null)
                {
                    return propagateReference( parentKeyInParent, parentKeyInElement, true );
                }
                else
                {
                    throw new SystemException(Texts.COPYPKFROMPARENT,view.getName());
                }
            }
        }
        return DEST_UNMODIFIED;
    }
    
    /**
     * Reverse of copyParentKeyFromParent: copies the detail's parent key values into the parent's
     * key attributes and leaves their dirty flags set.
     */
    int copyParentKeyToParent( FndPersistentView view )
        throws IfsException
    {
        FndCompoundAttribute attr = view.getContainer();
        if (attr != null)
        {
            FndAbstractRecord parent = attr.getParentRecord();
            if (parent != null && parent.isPersistent())
            {
                FndCompoundReference parentKeyInParent = attr.getParentKeyInParent();
                FndCompoundReference parentKeyInElement = view.getParentKey();
                if (parentKeyInParent != null && parentKeyInElement != null)
                {
                    return propagateReference( parentKeyInElement, parentKeyInParent, false );
                }
                else
                {
                    throw new SystemException(Texts.COPYPKTOPARENT,view.getName());
                }
            }
        }
        return DEST_UNMODIFIED;
    }
    
    /**
     * Pairs source and destination attributes by position. Counts and attribute types must match,
     * or SystemException is thrown. The result is DEST_MODIFIED if any non-null value was written,
     * DEST_MODIFIED_TO_NULL if every written value was null, and DEST_UNMODIFIED if nothing was
     * written.
     */
    private int propagateReference(FndCompoundReference source, FndCompoundReference dest, boolean fromParent)
        throws IfsException
    {
        boolean destModified = false;
        boolean destNull = true;
        
        int count = source.getAttributeCount();
        if (count != dest.getAttributeCount())
            throw new SystemException(Texts.PROPAGATEREFCOUNT,source.getFullName(), dest.getFullName());
        
        FndAttribute.Iterator sourceIterator = source.iterator();
        FndAttribute.Iterator destIterator   =   dest.iterator();
        
        while (sourceIterator.hasNext())
        {
            FndAttribute sourceAttr = sourceIterator.next();
            FndAttribute destAttr   =  destIterator.next();
            
            if (sourceAttr.getMeta().getType() != destAttr.getMeta().getType())
                throw new SystemException(Texts.PROPAGATEREFTYPE,source.getFullName(),dest.getFullName());
            
            Object sourceValue;
            // Generic references are copied as their string form whether or not they exist.
            if ( sourceAttr instanceof FndGenericReference )
                sourceValue = sourceAttr.toString();
            else
            {
                // When copying from the parent, source attributes that do not exist are skipped.
                // In the other direction a non-existent source counts as null.
                if ( fromParent && !sourceAttr.exist() )
                    continue;
                sourceValue = sourceAttr.exist() ? FndAttributeInternals.internalGetValue(sourceAttr) : null;
            }
            
            Object destValue = FndAttributeInternals.internalGetValue( destAttr );
            // An existing destination is kept when both values are null or both are equal. Null
            // over non-null, or a different value, is written, and a non-existent destination is
            // always written. For example, source (10, null) onto existing (null, null) writes
            // only the first value and returns DEST_MODIFIED.
            if (    destAttr.exist()
                    && ( (destValue != null) || (sourceValue == null) )
                    && ( (destValue == null) || (destValue.equals(sourceValue)) ) )
            {
            	// Unmodified.
            	continue;
            }
            
            FndAttributeInternals.internalSetValue( destAttr, sourceValue);
            if (fromParent)
            {
                // Set destination non-dirty. Otherwise changes made on
                // detail, but where parent ref copy is performed, might not
                // be stored on detail.
                // If copying from detail to parent, we cannot do this since
                // other changes on parent might exist.
                destAttr.setDirty( false );
            }
            
            destModified = true;
            
            // destNull stays true only if every value written was null.
            if (sourceValue != null) destNull = false;
        }
        
        if (destModified)
        {
            return destNull ? DEST_MODIFIED_TO_NULL : DEST_MODIFIED;
        }
        else
        {
            return DEST_UNMODIFIED;
        }
    }
    
    /**
     * The optional parent key copy runs first, so key attributes inherited from the parent are
     * filled before each primary key attribute is checked for a value.
     */
    void preparePrimaryKey( FndPersistentView view, boolean copyParentKey )
        throws IfsException
    {
        if (copyParentKey) copyParentKeyFromParent(view);
        
        FndAttribute.Iterator pk = view.getPrimaryKey().iterator();
        while (pk.hasNext())
        {
            FndAttribute attr = pk.next();
            attr.checkValuePresent( Texts.PREPAREPK );
        }
    }
    
    /**
     * Returns false for a null container or one whose meta is not compound meta.
     */
    boolean isReferenceToReferenceRelationship( FndCompoundAttribute container )
    {
        if (container == null) return false;
        FndAttributeMeta meta = container.getMeta();
        if (!(meta instanceof FndCompoundAttributeMeta))
            return false;
        return ((FndCompoundAttributeMeta)meta).isReferenceToReferenceRelationship();
    }
    
    String getTextOutParameter( FndStatement stmt, int pos )
        throws IfsException
    {
        // Reads the text out-parameter at pos and logs it at debug level before returning it.
        String value = stmt.getText( pos );
        if (log.debug) log.debug( "   &1: &2", new Object[] {String.valueOf(pos),value} );
        return value;
    }
    
    /**
     * Writes "COL = ?" for each reference column, joined by AND and opened by WHERE or AND
     * depending on first. Key values are bound in the key's iteration order, which must match the
     * reference's column order and count.
     */
    void appendParentKeyCondition(FndPersistentView inRecord,
    		FndCompoundReferenceMeta ref, FndCompoundReference key, FndAutoString sql,
            FndStatement stmt, boolean alias, boolean first)
        throws SystemException
    {
        if (first)
            sql.append("\n WHERE ");
        else
            sql.append("\n AND ");
        int numRefs = ref.getAttributeCount();
        FndAttribute.Iterator keyIterator = key.iterator();
        for (int i=0; i<numRefs; i++)
        {
            FndAttributeMeta meta = ref.getAttribute(i);
            if (i > 0) sql.append("\n AND ");
            if (alias) sql.append( getTableAlias(inRecord) + "." );
            sql.append( meta.getColumn() );
            sql.append( " = " );
            appendPlaceHolder(sql);
            stmt.defineInParameter(keyIterator.next());
        }
    }
    
    /**
     * Joins the key's string values with a character of code zero as separator, one value per
     * reference column, giving a single string that identifies the parent key. The key must have
     * at least as many attributes as the reference.
     */
    String serializeParentKeyCondition(FndPersistentView inRecord,
                                       FndCompoundReferenceMeta ref, FndCompoundReference key)
        throws SystemException
    {
        FndAutoString buf = new FndAutoString();
        int numRefs = ref.getAttributeCount();
        FndAttribute.Iterator keyIterator = key.iterator();
        for (int i=0; i<numRefs; i++)
        {
            ref.getAttribute(i);
            if (i > 0) buf.append( (char)(0) );
            FndAttribute attr = keyIterator.next();
            buf.append( attr.toString() );
        }
        return buf.toString();
    }
    
    /**
     * Builds a WHERE clause from the parent key attributes that hold values; null attributes are
     * left out of the condition and bind nothing.
     */
    void appendNotNullParentKeyCondition(FndPersistentView view, FndAutoString sql, FndStatement stmt)
        throws SystemException
    {
        boolean first = true;
        
        FndAttribute.Iterator keyIterator = view.getParentKey().iterator();
        
        sql.append("\n WHERE ");
        while (keyIterator.hasNext())
        {
            FndAttribute attr = keyIterator.next();
            if (!attr.isNull())
            {
                if (first)
                    first = false;
                else
                    sql.append("\n AND ");
                
                sql.append(attr.getMeta().getColumn());
                sql.append(" = ");
                appendPlaceHolder(sql);
                stmt.defineInParameter(attr);
            }
        }
    }
    
    /**
     * For each existing, non-compound, queryable attribute, writes an equality or IS NULL
     * condition through appendAttrCondition; null LOBs are skipped. Returns true if any condition
     * was written.
     */
    boolean appendSimpleConditions(FndPersistentView inRecord, FndAutoString sql, FndStatement stmt,
                                   boolean first, boolean alias)
    	throws SystemException
    {
    	boolean conditionAdded = false;
    	
        int numAttrs = inRecord.getAttributeCount();
        for (int i=0; i<numAttrs; i++)
        {
            FndAttribute attr = inRecord.getAttribute(i);
            
            // Exclude LOB columns, NULL-ed or NULL in db
            if ( attr.isLong() && attr.isNull() )
                continue;
            
            if (!attr.isCompound() && attr.exist() && isQueryableColumn(attr.getMeta()))
            {
                // Once a condition has been written, later ones are joined with AND instead of
                // opening a WHERE.
                conditionAdded = appendAttrCondition(attr, stmt, sql, first, alias, false) || conditionAdded;
                if (conditionAdded) first = false;
            }
        }
    	return conditionAdded;
    }
    
    /**
     * Writes the record's advanced condition tree behind WHERE or AND, dispatching on the
     * condition type. Returns true whenever the record has a condition.
     */
    boolean appendAdvancedConditions(FndPersistentView inRecord, FndAutoString sql, FndStatement stmt,
                                     boolean first, boolean alias, FndConnection c)
        throws SystemException
    {
    	boolean conditionAdded = false;
    	
        FndCondition cond = inRecord.getCondition();
        if (cond != null)
        {
        	if (first)
    			sql.append("\n WHERE ");
            else
            	sql.append("\n AND ");
        	if (cond instanceof FndSimpleCondition)
        	{
        		appendSimpleCondition( (FndSimpleCondition)cond, inRecord, stmt, sql, alias );
        	}
        	else
        	if (cond instanceof FndDetailCondition)
        	{
        		appendDetailCondition( (FndDetailCondition)cond, inRecord, stmt, sql, alias, c );
        	}
        	else
        	{
                appendCompoundCondition( cond, inRecord, stmt, sql, alias, c );
        	}
        	conditionAdded = true;
        }
        return conditionAdded;
    }
    
    /**
     * Writes "(left CATEGORY right)" with the category value between the two sides and recurses
     * into either side, so nested compound conditions become nested parentheses that mirror the
     * tree.
     */
    private void appendCompoundCondition(FndCondition cond,
                                         FndPersistentView inRecord, FndStatement stmt, FndAutoString sql, boolean alias, FndConnection c)
        throws SystemException
    {
    	// note the casts below that dereferences the realized value of any reference attributes.
        FndCondition left = (FndCondition)cond.left.getValue();
        FndCondition right = (FndCondition)cond.right.getValue();
        
        sql.append("(");
        if (left instanceof FndSimpleCondition)
        {
        	appendSimpleCondition( (FndSimpleCondition)left, inRecord, stmt, sql, alias );
        }
        else
        	if (left instanceof FndDetailCondition)
        	{
        		appendDetailCondition( (FndDetailCondition)left, inRecord, stmt, sql, alias, c );
        	}
        	else
        	{
        		appendCompoundCondition( left, inRecord, stmt, sql, alias, c );
        	}
        sql.append("\n " + cond.category.getValue() + " ");
        if (right instanceof FndSimpleCondition)
        {
        	appendSimpleCondition( (FndSimpleCondition)right, inRecord, stmt, sql, alias );
        }
        else
        	if (right instanceof FndDetailCondition)
        	{
        		appendDetailCondition( (FndDetailCondition)right, inRecord, stmt, sql, alias, c );
        	}
        	else
        	{
        		appendCompoundCondition( right, inRecord, stmt, sql, alias, c );
        	}
        sql.append(")");
    }

    /**
     * Writes one simple condition. Attribute 0 holds the attribute name and attribute 1 the
     * operator; the rest depends on the operator. IN puts a count at 2 and values from 3. BETWEEN
     * puts a count of 2 then the bounds at 3 and 4, or attribute names at 2 and 3. LIKE on dates
     * and numbers puts a count of 2, the pattern at 3 and a format mask at 4. Other operators put
     * a value or attribute name at 2.
     */
    private void appendSimpleCondition(FndSimpleCondition cond,
    		FndPersistentView inRecord, FndStatement stmt, FndAutoString sql, boolean alias)
    	throws SystemException
    {
    	boolean isAttrAttrCondition = cond.isAttributeAttributeCondition();
    	
    	// note the casts below that dereferences the realized value of any reference attributes.
    	FndText nameAttr = (FndText)cond.getAttribute(0);
    	String name = nameAttr.getValue();
    	FndAttribute attr = inRecord.getAttribute(name);
    	FndAlpha op = (FndAlpha)cond.getAttribute(1);

    	// Domain operators cannot be written by this method and are rejected.
    	if (FndQueryOperator.isDomainOperator(op))
    	{
    		throw new SystemException(Texts.DOMAINOP);
    	}
    	else    		
    	if (FndQueryOperator.isInOperator(op))
    	{		
    		// NOTE! Always uses [AggAttr1] IN [AttrList]
    		int count = ((FndInteger)cond.getAttribute(2)).getValue().intValue();
    		
    		// Short lists become one IN list. Null values are written as literal NULL and bind
    		// nothing, so values 'A', null, 'B' give "COL IN (?, NULL, ?)" with two parameters. An
    		// empty list gives "COL IN (NULL)".
    		if (count < MAX_PARAM_SIZE)
    		{
    			appendAttributeWithOperator(attr,false,op,nameAttr.getState(),sql,alias,stmt);

    			sql.append("(");
    			for (int i = 3; i < count+3; i++)
    			{        			
    				if (i > 3) sql.append(", ");
    				
	    			FndAttribute value = cond.getAttribute(i);
	    			if (value.isNull())
	    			{
	    				sql.append("NULL");	    				
	    			}
	    			else
	    			{	    				
	    				appendBindVariable(value,false,value.getState(),sql,stmt);
	    			}
    			}
    			/*
    			 * When the query is an IN condition with a variable where the number of values is zero, then set sql = sql + "NULL"
    			 * So the generated sql in that case is of the form "field IN (NULL)"
    			 */
    			if (count == 0) sql.append("NULL");
    			sql.append(")");
    		}
    		else
    		{
    			// Lists of MAX_PARAM_SIZE values or more become "(COL IN (...) OR COL IN (...)
    			// ...)". For a count of 2500 there are two full chunks, covering values at indexes
    			// 3..1002 and 1003..2002, and the remaining 500 values at 2003..2502 form a third
    			// list. A count of exactly 1000 gives one chunk and no remainder.
    			sql.append("(");
    			// Number of full chunks, for example 2 for a count of 2500.
    			int noOfInClauses = (int) Math.floor(count / MAX_PARAM_SIZE);
    			for (int n=1; n<=noOfInClauses; n++)
    			{   
    				// Each new chunk first closes the previous chunk's parentheses before the OR.
    				if ( n > 1 ) sql.append(") OR ");
    				
    				appendAttributeWithOperator(attr,false,op,nameAttr.getState(),sql,alias,stmt);
    				
    				sql.append("(");    				
    				// Offset 3 skips the name, operator and count attributes; chunk n starts at
    				// value index MAX_PARAM_SIZE*(n-1), at attribute index MAX_PARAM_SIZE*(n-1)+3.
    				int i = n == 1 ? 3 : (MAX_PARAM_SIZE * (n - 1 ) + 3);
    				for (int j=i; j < MAX_PARAM_SIZE * n + 3; j++)
    				{
    					if (j > i) sql.append(", ");
    					FndAttribute value = cond.getAttribute(j);
    					if (value.isNull())
    					{
    						sql.append("NULL");
    					}
    					else
    					{
    						appendBindVariable(value,false,value.getState(),sql,stmt);
    					}
    				}
    			}
    			// i is the number of values already written; anything left over goes into a final
    			// IN list.
    			int i = noOfInClauses * MAX_PARAM_SIZE;
    			if (i < count)
    			{
    				sql.append(") OR ");
    				appendAttributeWithOperator(attr,false,op,nameAttr.getState(),sql,alias,stmt);
    				sql.append("(");
    				for (int m = i + 3; m < count+3; m++)
    				{
    					if (m > i + 3)
    					{
    						sql.append(", ");
    					}
    					FndAttribute value = cond.getAttribute(m);
    					if (value.isNull())
    					{
    						sql.append("NULL");
    					}
    					else
    					{
    						appendBindVariable(value,false,value.getState(),sql,stmt);
    					}
    				}
    			}        			
    			// Closes the last IN list and the outer parentheses that hold all the OR branches
    			// together.
    			sql.append("))");
    		}
    	}
    	else
    	if (FndQueryOperator.isBetweenOperator(op))
    	{
    		// In the attribute-to-attribute form both bounds name other attributes of the record,
    		// whose types are checked against the compared attribute and written as columns.
    		// Otherwise the low and high values are bound.
    		appendAttributeWithOperator(attr,false,op,nameAttr.getState(),sql,alias,stmt);
    		if (isAttrAttrCondition)
    		{
    			FndAttribute name1 = cond.getAttribute(2);
    			FndAttribute name2 = cond.getAttribute(3);
    			FndAttribute operand1 = inRecord.getAttribute(name1.toString());
    			FndAttribute operand2 = inRecord.getAttribute(name2.toString());
    			validateAttributeAttributeCondition(attr,operand1);
    			validateAttributeAttributeCondition(attr,operand2);
    			appendAttribute(operand1,false,name1.getState(),sql,alias,stmt);
    			sql.append(" AND ");
    			appendAttribute(operand2,false,name2.getState(),sql,alias,stmt);        			
    		}
    		else 
    		{
	    		int count = ((FndInteger)cond.getAttribute(2)).getValue().intValue();
	    		if (count != 2)
	    		{
	    			throw new SystemException( Texts.APPBETWEENCOND, String.valueOf(count) );
	    		}

	    		// high and low operand
	    		FndAttribute value = cond.getAttribute(3);
	    		appendBindVariable(value,false,value.getState(),sql,stmt);
	    		sql.append(" AND ");      		
	    		value = cond.getAttribute(4);
	    		appendBindVariable(value,false,value.getState(),sql,stmt);
    		}
    	}
    	else
    		if (isAttrAttrCondition && attr instanceof FndBoolean)
    		{
    			// Boolean attribute pairs are expanded into explicit true and false combinations,
    			// because each side may be stored as a string or as a number.
    			FndAttribute operandName = cond.getAttribute(2);
    			FndAttribute operand = inRecord.getAttribute(operandName.toString());
    			validateAttributeAttributeCondition(attr,operand);
    			appendBooleanAttributeAttributeCondition((FndBoolean)attr, nameAttr.getState(), op, (FndBoolean)operand, operandName.getState(), sql,alias,stmt);    			
    		}
    		else
    			if (!isAttrAttrCondition && FndQueryOperator.isLikeOperator(op) && 
    				(attr instanceof FndAbstractDate || attr instanceof FndAbstractNumber))
    			{
    				// Dates and numbers are compared as text: TO_CHAR(COL), or TO_CHAR(COL, ?)
    				// when a format mask is given, followed by the operator text produced for an
    				// empty column name and a bound LIKE pattern.
    				int count = ((FndInteger)cond.getAttribute(2)).getValue().intValue();
    				if (count != 2)
    				{
    					throw new SystemException( Texts.DATNUMLIKECOND, String.valueOf(count) );
    				}
    				
    				// like pattern and optional format mask
    				FndAttribute likePattern = cond.getAttribute(3);
    				FndAttribute formatMask = cond.getAttribute(4);
    				
    				sql.append(" TO_CHAR(");
    				appendColumnNameOrPlsqlFunction(attr,sql,alias);
    				if (!formatMask.isNull())
    				{
        				sql.append(", ");
    					appendBindVariable(formatMask,false,formatMask.getState(),sql,stmt);
    				}
    				sql.append(")");
    				sql.append(FndQueryOperator.toSqlString(op, ""));
    				appendBindVariable(likePattern,false,likePattern.getState(),sql,stmt);    
    			}            
    			else
    			{        			
    				// ((name) = / <> / < / > / <= / >= / LIKE / NOT LIKE / LIKE ALL / NOT LIKE ALL / LIKE ANY / NOT LIKE ANY) (operand)
    				FndAttribute value = cond.getAttribute(2);
    				// A null value uses the operator's null form and writes no right operand. In
    				// the attribute-to-attribute form the value holds the other attribute's name.
    				// The right operand is wrapped in lcase when the operator ignores case.
    				boolean valueIsNull = value.isNull();
    				boolean ignoreCase = FndQueryOperator.isIgnoreCaseOperator(op);
    				
    				appendAttributeWithOperator(attr,valueIsNull,op,nameAttr.getState(),sql,alias,stmt);
    				
    				if (!valueIsNull)
    				{
    					if (isAttrAttrCondition)
    					{
    						FndAttribute operand = inRecord.getAttribute(value.toString());
    		    			validateAttributeAttributeCondition(attr,operand);
    						appendAttribute(operand,ignoreCase,value.getState(),sql,alias,stmt);
    					}
    					else
    					{
    						appendBindVariable(value,ignoreCase,value.getState(),sql,stmt);
    				
    					}
    				}
    			}
    }

    /**
     * Writes ((A = true AND B = X) OR (A = false AND B = not X)), where X is true only for the
     * equality operator, so any other operator means the two values differ. With numeric booleans
     * and "=", this gives ((A = 1 AND B = 1) OR (A = 0 AND B = 0)).
     */
    private void appendBooleanAttributeAttributeCondition( FndBoolean attr1, String function1, 
    		FndAlpha oper, FndBoolean attr2, String function2, FndAutoString sql,boolean alias, FndStatement stmt)
	throws SystemException 
	{
		boolean equal = FndQueryOperator.isEqualOperator(oper);
		
		sql.append("((");
		appendAttribute(attr1,false,function1,sql,alias,stmt);
		sql.append(" = ");
		appendSqlImageOfBooleanValue(attr1,sql,true);
		sql.append(" AND ");
		appendAttribute(attr2,false,function2,sql,alias,stmt);
		sql.append(" = ");
		appendSqlImageOfBooleanValue(attr2,sql,equal);
		sql.append(") OR (");
		appendAttribute(attr1,false,function1,sql,alias,stmt);
		sql.append(" = ");
		appendSqlImageOfBooleanValue(attr1,sql,false);
		sql.append(" AND ");
		appendAttribute(attr2,false,function2,sql,alias,stmt);
		sql.append(" = ");
		appendSqlImageOfBooleanValue(attr2,sql,!equal);
		sql.append("))");
	}

	/**
	 * String-backed booleans are written as the quoted database string for the value; all other
	 * booleans as 1 or 0.
	 */
	private void appendSqlImageOfBooleanValue( FndBoolean attr, FndAutoString sql, boolean value )
	{
		if (attr instanceof FndBooleanString)
		{
			sql.append("'");
			sql.append(((FndBooleanString)attr).toDatabaseString(value));
			sql.append("'");
		}
		else
		{
			sql.append(value ? "1" : "0");
		}
	}

	/**
	 * Attributes may be compared when they have the same class, or are both numbers, both strings
	 * or both booleans; any other pair throws with both class names.
	 */
	private void validateAttributeAttributeCondition( FndAttribute attr1, FndAttribute attr2 )
        throws SystemException
    {
    	if (attr1.getClass() == attr2.getClass())
    		return;
    	
    	if ((attr1 instanceof FndAbstractNumber) && (attr2 instanceof FndAbstractNumber))
    		return;

    	if ((attr1 instanceof FndAbstractString) && (attr2 instanceof FndAbstractString))
    		return;

    	if ((attr1 instanceof FndBoolean) && (attr2 instanceof FndBoolean))
    		return;

    	throw new SystemException(Texts.QRYCONDATTRTYPE, attr1.getClass().getName(), attr2.getClass().getName());
    }
    
    /**
     * Writes the category's SQL text and a correlated "(SELECT 1 FROM detail ...)" subquery.
     * Filter WHERE text comes first in parentheses, then the master key columns equal to the
     * detail reference columns, then the detail's own advanced and simple conditions. The subquery
     * is only allowed when both references are primary keys or share a root meta; otherwise it
     * throws.
     */
    private void appendDetailCondition(FndDetailCondition cond,
            FndPersistentView master, FndStatement stmt, FndAutoString sql, boolean alias, FndConnection c)
        throws SystemException
    {
        String masterAlias   = null;
        String detailAlias     = null;
        
        FndPersistentView detail = cond.getDetail();
        if (alias)
        {
        	masterAlias = getTableAlias(master);
        	detailAlias = getTableAlias(detail);
        }        
        
        // [category] (SELECT 1 FROM [detail table] WHERE ([referenceInDetail] = [referenceInMaster]) [AND detail conditions])
        sql.append(cond.getCategory().toSqlString());
        sql.append(" (SELECT 1 FROM ");
        appendTableName( detail, sql, alias );
        FndAutoString where = new FndAutoString();
        // Filter tables are appended straight after the detail table, and filter parameters are
        // defined now. Since the filter text is written before the key join and the detail
        // conditions, parameter order still matches the text.
        resolveFilters( detail, cond.getMetaContainer(), sql, where, c, stmt );
        sql.append("\n WHERE ");
        
        if (where.length() > 0)
        {
            sql.append("(");
            sql.append(where);
            sql.append(")\n AND ");
        }
        FndCompoundReferenceMeta ref = cond.getParentKeyInElement();
        FndCompoundReferenceMeta key = cond.getParentKeyInParent();
        if ((ref.isPrimaryKey() && key.isPrimaryKey()) || ( ref.getReferent().getRootMeta() == key.getReferent().getRootMeta() ))
        {
        	// par = det
        	int count = key.getAttributeCount();
        	for (int i=0; i<count; i++)
        	{
        		FndAttributeMeta keyMeta = key.getAttribute(i);
        		FndAttributeMeta refMeta = ref.getAttribute(i);
        		if (i > 0) sql.append("\n AND ");    		
        		if (alias)
        		{
        			sql.append(masterAlias + ".");
        		}	    
        		sql.append(keyMeta.getColumn());
        		sql.append(" = ");
        		if (alias)
        		{
        			sql.append(detailAlias + ".");
        		}
        		sql.append(refMeta.getColumn());
        	}        		
        	// first is false because the subquery's WHERE has already been written.
        	appendAdvancedConditions(detail, sql, stmt, false, alias, c);
        	appendSimpleConditions(detail, sql, stmt, false, alias);
        	sql.append(")");
        }
        else
        	throw new SystemException(Texts.DETAILCONDERR,master.getName(),detail.getName());
    }    

    /**
     * GROUP BY is only written when some selected attribute uses a set function. Every INCLUDE
     * attribute, including those in joined records, is then listed in select order, and LOB
     * attributes are rejected.
     */
    void appendGroupBy( FndSqlStorage.SelectStatementContext stmtCtx, FndPersistentView inRecord, FndAutoString sql, boolean alias, FndConnection c )
    	throws SystemException
    {
    	if (!isSetFunctionUsed(stmtCtx.attrPos.iterator(),inRecord)) return;

    	List<FndAttribute> grpByAttrs = new ArrayList<FndAttribute>(); 
    	createGroupByAttributeList(stmtCtx.attrPos.iterator(),inRecord,grpByAttrs);  	    	
    	
    	int size = grpByAttrs.size();
    	if (size > 0)
    	{
    		sql.append("\n GROUP BY ");
    		for (int i=0; i < size; i++)
    		{
    			FndAttribute attr = grpByAttrs.get(i);
    			
    			if (attr.isLong())
    				throw new SystemException(Texts.LOBGRPBY);
    			
    			if (i > 0) sql.append(", ");
    			appendColumnNameOrPlsqlFunction(attr,sql,alias);    			  			
    		}
    	}
    }    
    
    /**
     * Walks a position list in which each integer is an attribute position, and the position of a
     * compound attribute is followed by a nested List for the joined record. Returns true at the
     * first simple attribute whose category is anything other than INCLUDE, null included.
     */
    private boolean isSetFunctionUsed( Iterator attrPosList, FndAbstractRecord inRecord )
    {
    	while (attrPosList.hasNext())
    	{
            int attrPos = (Integer)attrPosList.next();
            FndAttribute attr = inRecord.getAttribute(attrPos);
            if (attr.isCompound())
            {
            	FndAbstractRecord joinedRec = FndAttributeInternals.internalGetRecord((FndAbstractAggregate)attr);
            	List list = (List)attrPosList.next();
            	if (isSetFunctionUsed(list.iterator(),joinedRec))
            		return true;
            }
            else
            {
            	if (attr.getResultCategory() != FndQueryResultCategory.INCLUDE)
            		return true;
            }
    	}
    	return false;
    }
    
    /**
     * Same walk as isSetFunctionUsed, collecting the INCLUDE attributes of the record and its
     * joined records in order.
     */
    private void createGroupByAttributeList( Iterator attrPosList, FndAbstractRecord inRecord, List<FndAttribute> dest )
    {
		boolean grouping = false;
		while (attrPosList.hasNext())
		{
            int attrPos = (Integer)attrPosList.next();
            FndAttribute attr = inRecord.getAttribute(attrPos);
            if (attr.isCompound())
            {
            	FndAbstractRecord joinedRec = FndAttributeInternals.internalGetRecord((FndAbstractAggregate)attr);
            	List list = (List)attrPosList.next();
            	createGroupByAttributeList(list.iterator(),joinedRec,dest);
            }
            else 
    		if (attr.getResultCategory() == FndQueryResultCategory.INCLUDE)
    		{
    			dest.add(attr);
    		}
		}    			    	
    }

    /**
     * Uses every primary key attribute, including parent key attributes, and adds the stereotype
     * key condition.
     */
    void appendPrimaryKeyCondition( FndPersistentView inRecord, FndStatement stmt, FndAutoString sql, boolean first, boolean alias )
    	throws SystemException
    {
    	appendPrimaryKeyCondition(inRecord, stmt, sql, first, alias, false);
    }
    
    /**
     * Passes the parent key choice through; stereotype key columns are kept and "_DB" suffixes are
     * not removed.
     */
    void appendPrimaryKeyCondition( FndPersistentView inRecord, FndStatement stmt, FndAutoString sql, boolean first, boolean alias, boolean skipParentKeyAttributes )
		throws SystemException
    {
    	appendPrimaryKeyCondition(inRecord, stmt, sql, first, alias, skipParentKeyAttributes, false, false);
    }
    
	/**
	 * Writes an equality or IS NULL condition for every primary key attribute, each of which must
	 * exist and be set. Parent key attributes can be skipped, "_DB" can be stripped from
	 * enumeration columns, and the stereotype key condition is added unless skipped. A record with
	 * no primary key throws.
	 */
	void appendPrimaryKeyCondition( FndPersistentView inRecord, FndStatement stmt, FndAutoString sql, boolean first, boolean alias, 
	boolean skipParentKeyAttributes, boolean skipStereotypeKeyAttributes, boolean removeDbSuffixForEnums )
	throws SystemException
	{
        FndCompoundReference parentKeyInDetail = inRecord.getParentKey();
        FndCompoundReference key = inRecord.getPrimaryKey();
		
        if (key == null)
        {
            throw new SystemException(Texts.NOPKCONDITION, inRecord.getName());
        }
        
		FndAttribute.Iterator keyIterator = key.iterator();
		while (keyIterator.hasNext())
		{
            FndAttribute attr = keyIterator.next();
            
            if (!attr.exist() || !attr.isSet())
                throw new SystemException(Texts.PKEYNOTSET,inRecord.getName(),attr.getName());
            
            // skip key attributes referencing parent in case of parent/detail relation
            if (skipParentKeyAttributes && parentKeyInDetail.contains(attr)) continue;
            
            // first only changes when a condition was actually written, so the next condition
            // opens WHERE or continues with AND correctly.
            if (appendAttrCondition(attr, stmt, sql, first, alias, removeDbSuffixForEnums && attr instanceof FndEnumeration))
                first = false;
		}
		
		if (!skipStereotypeKeyAttributes )
		{
			appendStereotypeKeyCondition(inRecord, stmt, sql, first);
		}
	}
	
	void appendStereotypeKeyCondition( FndPersistentView view, FndStatement stmt, FndAutoString sql, boolean first )
	throws SystemException
	{
		FndStereotypeFilter stereotypeFilter = view.getMeta().getStereotypeFilter();
		FndServerContext ctx = storage.context.getFndServerContext();
		
		if (stereotypeFilter != null)
		{
			String[][] insertColumns = stereotypeFilter.getInsertColumns();
			if (insertColumns != null)
			{
				for (int i=0;i<insertColumns.length;i++)
				{
					String name = insertColumns[i][0];
					String value = insertColumns[i][1];
					
					if (first)
					{
						sql.append("\n WHERE ");
						first = false;
					}
					else
					{
						sql.append("\n AND ");
					}
					
					sql.append(name);
					
					if (value.startsWith("@"))
					{
						// A value that starts with '@' must also end with '@'.
						if (!value.endsWith("@"))
							throw new SystemException(Texts.FNDFILTERINSERTEND1,value);
						String paramName = value.substring(1,value.length()-1);
						FndAttribute attr = getContextParameterAttribute(paramName,ctx);
						if (attr == null)
						{
							sql.append(" IS NULL");
						}
						else
						{
							sql.append(" = ");
							appendPlaceHolder(sql);
							stmt.defineInParameter(attr);
						}
					}
					else
					{
						sql.append(" = ");
						replaceBindParameters(value,sql,stmt,null,null);
					}
				}
			}
		}		
	}
      
    /**
     * Only queryable attributes that are set produce a condition; the return value reports whether
     * text was written. A null value gives IS NULL with no parameter, and any other value gives "=
     * ?" bound to the attribute.
     */
    private boolean appendAttrCondition(FndAttribute attr, FndStatement stmt,
                                        FndAutoString sql, boolean first, boolean alias, boolean removeDbSuffix)
        throws SystemException
    {
		if (isQueryableColumn(attr.getMeta()) && attr.isSet()) 
		{
            if (first)
                sql.append("\n WHERE ");
            else
                sql.append("\n AND ");
			
			appendColumnNameOrPlsqlFunction(attr,sql,alias);
			// The column has just been appended, so checking the end of the buffer checks the
			// column; "STATE_DB" becomes "STATE".
			if (removeDbSuffix && sql.endsWith("_DB"))
			{
				sql.setLength(sql.length()-3);
			}
			if (attr.isNull())
			{
				sql.append(" IS NULL");
			}
			else
			{
				sql.append(" = ");
				appendPlaceHolder(sql);
				stmt.defineInParameter(attr);
			}
			return true;
		}
		return false;
    }

    /**
     * Collects filters in a fixed order: those the filter map holds for the root view meta, the
     * view meta's own filters, then, when a compound meta is given, its mapped and own filters.
     * The linked set drops duplicates and keeps the first-seen order.
     */
    private Iterator getFilters( FndRecordMeta metaView, FndCompoundAttributeMeta metaAttr )
    {
        metaView = metaView.getRootMeta();
        Set<FndFilter> set = new LinkedHashSet<FndFilter>();
        FndFilterMap map = storage.context.getFilterMap();
        Iterator<FndFilter> filters = map.getFilters(metaView);
        while (filters.hasNext())
        {
            set.add( filters.next() );
        }
        filters = metaView.getFilters();
        while (filters.hasNext())
        {
            set.add( filters.next() );
        }
        if (metaAttr != null)
        {
            filters = map.getFilters(metaAttr);
            while (filters.hasNext())
            {
                set.add( filters.next() );
            }
            filters = metaAttr.getFilters();
            while (filters.hasNext())
            {
                set.add( filters.next() );
            }
        }
        return set.iterator();
    }

    void resolveFilters( FndPersistentView mainRecord,
                         FndCompoundAttributeMeta metaContainer, 
    					 FndAutoString from, FndAutoString where, FndConnection c, FndStatement stmt )
	throws SystemException
    {
    	// Resolves every filter, not only stereotype filters.
    	resolveFilters(mainRecord,metaContainer,from,where,false,c,stmt);
    }
    
    /**
     * When no container meta is passed, the record's own container meta is used if it is compound
     * meta. With onlyStereotypeFilters, other filters are skipped.
     */
    void resolveFilters( FndPersistentView mainRecord, FndCompoundAttributeMeta metaContainer, 
			 			 FndAutoString from, FndAutoString where, boolean onlyStereotypeFilters, FndConnection connection, FndStatement stmt )
	throws SystemException
	{
    	if (log.debug) log.debug( "FndSqlStorageUtil.resolveFilters(&1)"
    					, new Object[]{ mainRecord.getMeta().getType() } );
    	
    	FndRecordMeta metaView = mainRecord.getMeta();
        FndCompoundAttributeMeta metaAttr = metaContainer; 
        if (metaAttr == null)
        {
        	FndCompoundAttribute container = mainRecord.getContainer();
        	if (container != null)
        	{
        		FndAttributeMeta containerMeta = mainRecord.getContainer().getMeta();
        		if (containerMeta instanceof FndCompoundAttributeMeta)
        		{
        			metaAttr = (FndCompoundAttributeMeta)containerMeta;
        		}
        	}
        }        	

        String mainAlias = getTableAlias( mainRecord );
        Iterator filters = getFilters( metaView, metaAttr );
        while (filters.hasNext())
        {
            FndFilter filter = (FndFilter)filters.next();
            if (onlyStereotypeFilters && !(filter instanceof FndStereotypeFilter)) continue;
        	resolveFilter(filter,mainAlias,from,where,stmt);
        }
    }

	/**
	 * Resolves one filter. "@" parameters in the WHERE text are collected into bindVars rather
	 * than defined at once, "&0" becomes the main alias, and each FROM entry "table alias" gets a
	 * fresh alias. The entry is appended to from with an owner prefix when the table is not
	 * already qualified. The WHERE text is then owner-prefixed and appended in parentheses.
	 */
	private void resolveFilter( FndFilter filter, String mainAlias, FndAutoString from, FndAutoString where, FndStatement stmt )
		throws SystemException
	{
		if (log.debug) log.debug( "FndSqlStorageUtil.resolveFilter(&1.&2)"
				, new Object[] { filter.getPackage(), filter.getName() } );

		Map<String,String> map = new HashMap<String,String>();
		String appOwner = storage.context.appOwner();
		String tmpWhere = filter.getWhere();
		ArrayList<BindVariable> bindVars = null;
		if (tmpWhere.indexOf('@') >= 0)
		{
			FndAutoString tmp = new FndAutoString();
			bindVars = new ArrayList<BindVariable>();
			replaceBindParameters(tmpWhere,tmp,null,bindVars,filter.getParameters());
			tmpWhere = tmp.toString();
		}
    	tmpWhere = Str.replace(tmpWhere, "&0", mainAlias );
		StringTokenizer st = new StringTokenizer( filter.getFrom(), "," );
		while (st.hasMoreTokens())
		{
			String table = st.nextToken();
			StringTokenizer st2 = new StringTokenizer( table, " \n\r\t" );
			if (!st2.hasMoreTokens())
				throw new SystemException(Texts.FNDFILTERTABLE,filter.getFrom());
			table = st2.nextToken();
			if (!st2.hasMoreTokens())
				throw new SystemException(Texts.FNDFILTERALIAS,filter.getFrom());
			String alias = st2.nextToken();
			if (st2.hasMoreTokens())
				throw new SystemException(Texts.FNDFILTERMANY,st2.nextToken());
				
			String globalAlias = map.get( alias );
			if (globalAlias == null)
			{
				// A new Object is a key nobody else holds, so each filter table gets an alias that
				// no other record or filter shares. The local map makes a repeated local alias
				// within one filter reuse the same global alias.
				map.put( alias, globalAlias = getTableAlias( new Object() ) );
			}
			from.append(", ");
			if (appOwner != null && table.indexOf('.') < 0)
			{
				from.append(appOwner);
				from.append(".");				
			}
			from.append(table);
			from.append(" ");
			from.append(globalAlias);
			// The filter's local alias is replaced by the global alias in the WHERE text. For
			// "SOME_TAB s" and "s.COL = &0.COL", with main alias a1 and new alias a4, the result
			// is "a4.COL = a1.COL".
			tmpWhere = Str.replace(tmpWhere, alias, globalAlias );
		}
		
		if (tmpWhere.length() > 0)
		{
			if (where.length() > 0)
			{
				where.append("\n AND (");
			}
			else
			{
				where.append("(");
			}
			where.append(prepareSqlText(tmpWhere,appOwner));
			// The collected values are defined only while the WHERE text is appended, so their
			// order matches the placeholders in the statement text.
			int size = bindVars == null ? 0 : bindVars.size();
			for (int i=0;i<size;i++)
			{
				stmt.defineInParameter(bindVars.get(i).variable);
			}
			where.append(")");
		}			
    }

    /**
     * Only string attributes whose value starts with a context parameter are replaced. The value
     * must be "@...@" with exactly two '@'. The context attribute is returned; when the context
     * has none, a null copy of the attribute is returned, or a null FndText when its type is
     * unknown. Compound context values are rejected, and everything else is returned unchanged.
     */
    private FndAttribute resolveBindParameter(FndAttribute attr )
    	throws SystemException
    {
    	if (!(attr instanceof FndAbstractString)) return attr;
    	
    	String value = attr.toString();
    	if (value != null && value.startsWith("@"))
    	{
    		if (!isContextParameterAt(value,0))
    			return attr;
    		
    		if (!value.endsWith("@"))
    			throw new SystemException(Texts.FNDVALUEPARAMEND,value);
    		if (countChar(value,'@')!=2)
    			throw new SystemException(Texts.FNDVALUEPARAMBAD,value);

    		String paramName = value.substring(1,value.length()-1);
    		FndAttribute refAttr = getContextParameterAttribute(paramName, this.storage.context.getFndServerContext());
            if (refAttr == null)
            {
            	try 
            	{
        			refAttr = attr.getType() == FndAttributeType.UNKNOWN ? new FndText(attr.getName(),null) : (FndAttribute)attr.clone();
            	}
            	catch (CloneNotSupportedException e )
            	{
            		throw new SystemException(e,Texts.RESOLVECTXPARAM);
            	}
        		refAttr.setNull();
            }
            else
        	if (refAttr.isCompound())
            {
            	throw new SystemException(Texts.RESOLVECTXPARAMCOMP,value);
            }
    		return refAttr;
    	}
    	
    	return attr;
    }

    private void replaceBindParameters( String sqlText, FndAutoString sql, FndStatement stmt, 
    		                            List<BindVariable> bindVariables, FndRecord bindParameters )
    	throws SystemException
    {
    	FndServerContext ctx = storage.context.getFndServerContext();
    	int i = 0;
    	while (true)
    	{
    		int j = sqlText.indexOf('@',i);
    		if (j < 0)
    		{
    			sql.append(sqlText.substring(i));
    			return;
    		}
    		if (isContextParameterAt(sqlText,j))
    		{
        		sql.append(sqlText.substring(i,j));
        		// i now points at the closing '@'; i++ below resumes scanning after it.
        		i = sqlText.indexOf('@',j+1);
        		if (i < 0)
        			throw new SystemException(Texts.FNDFILTERPARAMEND,sqlText);
        		String paramName = sqlText.substring(j+1,i);
        		appendContextParameter(paramName,sql,stmt,bindVariables,ctx);
    			i++;    			
    		}
    		else
    		{
        		sql.append(sqlText.substring(i,j));
        		i = sqlText.indexOf('@',j+1);
        		if (i < 0)
        			throw new SystemException(Texts.FNDFILTERPARAMEND,sqlText);
        		String paramName = sqlText.substring(j+1,i);
        		if (isFilterParameterIn(paramName,bindParameters))
        		{
            		appendFilterParameter(paramName,sql,stmt,bindVariables,bindParameters);
            		i++;
        		}
        		else
        		{
        			// The unknown token is copied including both '@', and scanning resumes after
        			// its closing '@', so that character is never taken as the start of another
        			// token.
        			sql.append(sqlText.substring(j,i+1));
            		i++;
        		}        		
    		}
    	}    	
    }

    /**
     * When the context has no such parameter, the literal NULL is written and nothing is bound.
     */
    private void appendContextParameter( String paramName, FndAutoString sql, FndStatement stmt, List<BindVariable> bindVariables, FndServerContext ctx )
    	throws SystemException
    {
		FndAttribute attrCtx = getContextParameterAttribute(paramName,ctx);
		if (attrCtx != null)
		{
			appendParameterAttribute(attrCtx,sql,stmt,bindVariables);
		}
		else
		{
			sql.append("NULL");
		}
    }

    /**
     * A parameter the filter record lacks becomes the literal NULL.
     */
    private void appendFilterParameter( String paramName, FndAutoString sql, FndStatement stmt, List<BindVariable> bindVariables, FndRecord bindParameters )
		throws SystemException
	{
		FndAttribute attr = bindParameters.getAttribute(paramName);
		if (attr != null)
		{
			appendParameterAttribute(attr,sql,stmt,bindVariables);
		}
		else
		{
			sql.append("NULL");
		}
	}
    
    /**
     * An aggregate becomes "(?, ?, ...)" over its record's attributes, and an array becomes one
     * such group per element separated by commas, so a two-element array of two-attribute records
     * gives "(?, ?), (?, ?)". Unknown types are bound as text, and everything else as one
     * placeholder.
     */
    private void appendParameterAttribute( FndAttribute attr, FndAutoString sql, FndStatement stmt, List<BindVariable> bindVariables )
		throws SystemException 
	{
    	FndAttributeType type = attr.getType();
		if (type == FndAttributeType.AGGREGATE)
			appendParameterAggregate((FndAggregate)attr,sql,stmt,bindVariables);
		else
		if (type == FndAttributeType.ARRAY)
			appendParameterArray((FndArray)attr,sql,stmt,bindVariables);
		else
		{
			if (type == FndAttributeType.UNKNOWN)
			{
				attr = new FndText(attr.getName(),attr.toString());				
			}
			appendSimpleParameterAttribute(attr,sql,stmt,bindVariables);
		}
	}
    
    private void appendParameterRecord( FndAbstractRecord rec, FndAutoString sql, FndStatement stmt, List<BindVariable> bindVariables )
    	throws SystemException 
    {
    	sql.append("(");
		int count = rec.getAttributeCount();
		for (int i=0;i<count;i++)
		{
			if (i > 0) sql.append(", ");
			appendParameterAttribute(rec.getAttribute(i),sql,stmt,bindVariables); 
		}
		sql.append(")");    	
    }
    
    /**
     * With a statement the attribute is defined on it directly. Otherwise it is wrapped as an
     * IN-direction FndSqlValue, falling back to its text when it has no SQL value, and collected.
     * The placeholder is written in both cases.
     */
    private void appendSimpleParameterAttribute( FndAttribute attr, FndAutoString sql, FndStatement stmt, List<BindVariable> bindVariables )
		throws SystemException
	{
		if (stmt != null)
			stmt.defineInParameter(attr);
		else
		{
			BindVariable bindVariable = new BindVariable();
			bindVariable.variable = FndAttributeInternals.toFndSqlValue(attr);
			if (bindVariable.variable == null)
			{
				bindVariable.variable = new FndSqlValue(attr.getName(),attr.toString(),false,false);
			}
			bindVariable.variable.setDirection(FndSqlValue.DIRECTION_IN);
			bindVariables.add(bindVariable);
		}
    	appendPlaceHolder(sql);		
	}
    
    private void appendParameterAggregate( FndAggregate agg, FndAutoString sql, FndStatement stmt, List<BindVariable> bindVariables )
		throws SystemException
	{
		appendParameterRecord(agg.getRecord(),sql,stmt,bindVariables); 
	}	
    
    private void appendParameterArray( FndArray arr, FndAutoString sql, FndStatement stmt, List<BindVariable> bindVariables )
		throws SystemException
	{
		for (int i=0;i<arr.size();i++)
		{
			if (i > 0) sql.append(", ");
			appendParameterRecord(arr.get(i),sql,stmt,bindVariables); 
		}
	}

    private static boolean isContextParameterAt( String text, int pos )
    {
    	return (startsWithIgnoreCase(text,pos,"@CONTEXT/USER")) ||
               (startsWithIgnoreCase(text,pos,"@CONTEXT/LANGUAGE")) ||
               (startsWithIgnoreCase(text,pos,"@CONTEXT/APP/"));    	
    }

    private boolean isFilterParameterIn( String bindText, FndRecord bindParameters )
    {
		if ((bindParameters != null) && (bindParameters.getAttribute(bindText) != null))
			return true;

    	return false;
    }
    
	/**
	 * The name is upper-cased. CONTEXT/USER gives the user identity as text, CONTEXT/LANGUAGE the
	 * language, and CONTEXT/APP/X attribute X of the application context record with the
	 * 12-character prefix removed, which may be null. Any other name gives null.
	 */
	private FndAttribute getContextParameterAttribute( String name, FndServerContext ctx )
		throws SystemException
	{
		name = name.toUpperCase();
		
    	if ("CONTEXT/USER".equals(name))
    	{
			return new FndText("USER",ctx.getFndUserIdentity());
    	}
    	else
    	if ("CONTEXT/LANGUAGE".equals(name))
    	{
			return new FndText("LANGUAGE",ctx.getLanguage());
    	}
    	else
    	if (name.startsWith("CONTEXT/APP/"))
    	{
    		name = name.substring(12);
    		FndRecord app = ctx.getAppContext();
    		return app.getAttribute(name);
    	}
    	else
    		return null;
	}	
    
    /**
     * Appends an outer join between the container's parent key columns, qualified with the parent
     * record's alias, and the view's parent key columns marked with Oracle's "(+)", so parent rows
     * without details are kept. It is joined with AND when where already has text, and gives a
     * form such as "(a1.ORDER_NO = a2.ORDER_NO(+))".
     */
    void appendJoinCondition( FndAbstractAggregate container, FndPersistentView view, FndAutoString where, FndStatement stmt )
    	throws SystemException
    {
    	if (where.length() == 0)
    	{
	    	where.append("(");
    	}
    	else
    	{
    		where.append("\n AND (");
    	}    	
    	
    	FndAttribute.Iterator parentKeys = container.getParentKeyInParent().iterator();
    	FndAttribute.Iterator childKeys = view.getParentKey().iterator();
    	
    	FndStereotypeFilter stereotypeFilter = view.getMeta().getStereotypeFilter();

    	boolean first = true;
    	String tableAlias = getTableAlias(view);
    	while (parentKeys.hasNext())
    	{
    		if (!first) where.append(" AND ");
    		FndAttribute parentAttr = parentKeys.next();
    		FndAttribute childAttr = childKeys.next();
			appendColumnNameOrPlsqlFunction(parentAttr,where,true);
    		where.append(" = ");
    		where.append(tableAlias);
    		where.append(".");
    		appendColumnName(childAttr,where,false);
			where.append("(+)");	
			first = false;
    	}
    	if (stereotypeFilter != null)
    	{
    		String stereotypeWhere = stereotypeFilter.getJoinWhere();
    		if (stereotypeWhere != null)
    		{
    	    	if (!first) where.append(" AND ");
    	    	
    			// The stereotype join text refers to the detail table as "&0", and any context
    			// parameters in it are bound on stmt.
    			stereotypeWhere = Str.replace(stereotypeWhere, "&0", tableAlias );
    			replaceBindParameters(stereotypeWhere,where,stmt,null,null);
    		}		
    	}
    	
        where.append(")");
    }

	/**
	 * Collects the aggregates reachable from the view through non-excluded aggregate details that
	 * can be joined into one query. The walk starts with a null aggregate, so the view itself is
	 * not added.
	 */
	Set findJoinableAggregates( FndPersistentView view, FndConnection c )
    	throws SystemException
    {
    	Set<FndAbstractAggregate> set = new HashSet<FndAbstractAggregate>();
    	findJoinableAggregates( null, view, 0, set, c, new HashSet<FndCompoundAttributeMeta>() );

    	if (log.debug)
    	{
    		log.debug( "FndSqlStorageUtil.findJoinableAggregates(&1):", new Object[]{ view.getName() } );
    		Iterator i = set.iterator();
    		while (i.hasNext())
    		{
    			FndAbstractAggregate a = (FndAbstractAggregate)i.next();
    			log.debug( "   &1.&2", new Object[]{ a.getParentRecord().getName(), a.getName() } );
    		}
    	}

		return set;
    }

    /**
     * Adds the aggregate reached so far, then tries each non-excluded aggregate detail of its
     * record.
     */
    private void findJoinableAggregates( FndAbstractAggregate aggr, FndPersistentView view, int lobCount,
    		 Set<FndAbstractAggregate> set, FndConnection c, Set<FndCompoundAttributeMeta> recursionCheck )
    	throws SystemException
    {
        if (aggr != null) set.add( aggr );

        FndAttribute.Iterator details = view.details();
        while (details.hasNext())
        {
            FndAttribute attr = details.next();
            if (attr instanceof FndAbstractAggregate)
            {
            	if (!attr.isExcluded())
            	{
	            	findJoinableAggregates( (FndAbstractAggregate)attr, lobCount, set, c, recursionCheck );
            	}
            }
        }
    }
    
    /**
     * Stops at custom-query storage aggregates, generic aggregates, records that are absent or not
     * persistent, tables that are not installed, compound metas already visited, and
     * dependent-detail aggregates that have filters. Otherwise it recurses into the aggregate's
     * record. The visited set is keyed on compound meta, which stops cycles through recursive
     * structures.
     */
    private void findJoinableAggregates( FndAbstractAggregate aggr, 
    									 int lobCount, Set<FndAbstractAggregate> set, FndConnection c, Set<FndCompoundAttributeMeta> recursionCheck )
    	throws SystemException
    {
        if ((aggr.customQuery()) && (aggr instanceof FndQueryStorage))
            return;
        
        if (aggr instanceof FndGenericAggregate)
            return;
        
        FndAbstractRecord rec = FndAttributeInternals.internalGetRecord(aggr);
        if (rec == null || !rec.isPersistent())
            return;
        	
    	if (!FndStorageInstallationCache.isTableInstalled( (FndPersistentView)rec, c))
    	{
    		if (log.debug) log.debug( "   Skipping join with not-installed table &1", new Object[]{ rec.getMeta().getTable() } );
    		return;
       	}
    	
        FndRecordMeta metaView = rec.getMeta();
        FndCompoundAttributeMeta metaAttr = aggr.getCompoundMeta();
        
    	if (recursionCheck.contains(metaAttr)) return;    			
    	recursionCheck.add(metaAttr);
    			
    	if (aggr.containsDependentDetails())
        {
        	Iterator filters = getFilters( metaView, metaAttr );
        	if (filters.hasNext())
        	{
            	return;
        	}
        }
        findJoinableAggregates( aggr, (FndPersistentView)rec, lobCount, set, c, recursionCheck );           
    }
    
    /**
     * Includes the primary key and, for each existing, set, non-dirty detail, the parent-side key
     * it links through, so these values are part of the query.
     */
    void includeParentKeys(FndPersistentView view)
        throws IfsException
    {
        if (log.debug) log.debug( "FndSqlStorageUtil.includeParentKeys(&1):", new Object[]{ view.getName() } );

        view.getPrimaryKey().include();

        FndAttribute.Iterator details = view.details();
        while (details.hasNext())
        {
        	FndCompoundAttribute attr = (FndCompoundAttribute)details.next();
            if (attr.exist() && attr.isSet())
            {
                FndCompoundReference ref = attr.getParentKeyInParent();
                if (ref != null && !attr.isDirty()) ref.include();
            }
        }
    }
    
    /**
     * For the same details that includeParentKeys covers, compares the non-null parent key values
     * held in memory with the values read into result; any difference throws. Null values in
     * memory are not checked.
     */
    void checkParentKeys(FndPersistentView condition, FndPersistentView result)
        throws IfsException
    {
        if (log.debug) log.debug( "FndSqlStorageUtil.checkParentKeys(&1):", new Object[]{ condition.getName() } );

        FndAttribute.Iterator details = condition.details();
        while (details.hasNext())
        {
            FndCompoundAttribute attr = (FndCompoundAttribute)details.next();
            if (attr.exist() && attr.isSet())
            {
                FndCompoundReference ref = attr.getParentKeyInParent();
                if (ref != null && !attr.isDirty())
                {
                    FndCompoundReference dbRef = result.findCompoundReference( ref.getMeta() );
                    FndAttribute.Iterator mem = ref.iterator();
                    FndAttribute.Iterator db  = dbRef.iterator();
                    while (mem.hasNext())
                    {
                        FndAttribute memAttr = mem.next();
                        FndAttribute dbAttr = db.next();
                        if ( memAttr.isNull() )
                            continue;
                        if ( memAttr.compareTo(dbAttr) != 0 )
                            throw new SystemException( Texts.FNDBADPARENTKEY, memAttr.toString(), memAttr.getMeta().getFullName(), dbAttr.toString() );
                    }
                }
            }
        }
        if (log.debug) log.debug( "FndSqlStorageUtil.checkParentKeys(&1): OK", new Object[]{ condition.getName() } );
    }
    
    /**
     * When the parent is persistent, each non-null parent key value must equal the detail's value
     * in the same position. A mismatch, or a missing key definition on either side, throws.
     */
    void checkParentKeyInDetail( FndCompoundAttribute container, FndPersistentView view )
        throws SystemException
    {
        if (log.debug) log.debug( "FndSqlStorageUtil.checkParentKeyInDetail(&1):", new Object[]{ view.getName() } );

        FndAbstractRecord parent = container.getParentRecord();
        if (parent != null && parent.isPersistent())
        {
            FndCompoundReference parentKeyInParent = container.getParentKeyInParent();
            FndCompoundReference parentKeyInElement = view.getParentKey();
            if (parentKeyInParent != null && parentKeyInElement != null)
            {
                FndAttribute.Iterator parentKeys = parentKeyInParent.iterator();
                FndAttribute.Iterator childKeys = parentKeyInElement.iterator();
                while (parentKeys.hasNext())
                {
                    FndAttribute parentAttr = parentKeys.next();
                    FndAttribute childAttr = childKeys.next();
                    if (parentAttr.isNull()) continue;
                    if (parentAttr.compareTo(childAttr) != 0) throw new SystemException(Texts.FNDBADDETAILKEY, parentAttr.getMeta().getFullName(), parentAttr.toString(), childAttr.getMeta().getFullName(), childAttr.toString());
                }
            }
            else
                throw new SystemException(Texts.FNDMISSINGPARENTKEY, view.getName());
        }
        if (log.debug) log.debug( "FndSqlStorageUtil.checkParentKeyInDetail(&1): OK", new Object[]{ view.getName() } );
    }
    
    /**
     * Comma-separated key values, such as "10, A", used in the duplicate key message.
     */
    String getPrimaryKeyImage( FndPersistentView view )
    {
    	FndAutoString key = new FndAutoString();
    	FndAttribute.Iterator iter = view.getPrimaryKey().iterator();
    	while (iter.hasNext())
    	{
    		FndAttribute attr = iter.next();
    		if (key.length() > 0) key.append(", ");
    		key.append(attr.toString());
    	}
    	return key.toString();
    }
    
    /**
     * Comma-separated key attribute names, such as "ORDER_NO, LINE_NO", matching the order of
     * getPrimaryKeyImage.
     */
    String getPrimaryKeyNameImage( FndPersistentView view )
    {
    	FndAutoString key = new FndAutoString();
    	FndAttribute.Iterator iter = view.getPrimaryKey().iterator();
    	while (iter.hasNext())
    	{
    		FndAttribute attr = iter.next();
    		if (key.length() > 0) key.append(", ");
    		key.append(attr.getName());
    	}
    	return key.toString();    	
    }
    
    /**
     * Appends stereotype insert column names to colSql and their values to valSql, with comma
     * separators driven by first. Values go through replaceBindParameters, so context parameters
     * become placeholders defined on stmt.
     */
    void appendStereotypeInsertColumns( FndAutoString colSql, FndAutoString valSql, FndPersistentView view, FndStatement stmt, boolean first )
        throws IfsException
    {
		FndStereotypeFilter stereotypeFilter = view.getMeta().getStereotypeFilter();
		if (stereotypeFilter != null)
		{
			String[][] insertColumns = stereotypeFilter.getInsertColumns();
			if (insertColumns != null)
			{
				for (int i=0;i<insertColumns.length;i++)
				{
					String name = insertColumns[i][0];
					String value = insertColumns[i][1];
					
					if (!first)
					{
						colSql.append(", ");
						valSql.append(", ");
					}
					else
					{
						first = false;
					}
					
					colSql.append(name);
					replaceBindParameters(value,valSql,stmt,null,null);
				}
			}
		}		    	
    }
    
    void markNotInstalledCompoundAttribute( FndCompoundAttribute attr, FndPersistentView element, String operation ) 
	{
    	// Uses the view's meta to mark the compound attribute as not installed.
    	markNotInstalledCompoundAttribute(attr,element.getMeta(),operation);
	}
    
    /**
     * Marks the attribute not installed and not updatable. The info message is logged only the
     * first time the server context sees this element, and the context then records it; the debug
     * warning is logged on every call.
     */
    void markNotInstalledCompoundAttribute( FndCompoundAttribute attr, FndRecordMeta element, String operation )
	{
		FndAttributeInternals.setNotInstalled( attr );
		attr.setUpdateAllowed(false);
        String table = element.getTable().toUpperCase();
    	FndServerContext fndctx = storage.context.getFndServerContext();
        if ( !fndctx.containsNotInstalledObject( element ) )
    	{
    		if (log.info) log.info( "Table for view &1 is not installed. Call to &2() ignored.", new Object[]{ element.getViewClassName(), operation } );
        	fndctx.addNotInstalledObject( element );
        }
        if (log.debug) log.debug( "   WARNING! Table &1 is not installed. Call to &2() ignored.", new Object[]{ table, operation } );
    }
    
    /**
     * Prefixes db objects in the plsql or sql text with the application owner.
     * Returns a new string containing the prepared text.
     */
    private String prepareSqlText(String sqltext, String appOwner)
        throws SystemException
    {
        // With no owner the prefix is empty, so database objects in the text are left unqualified.
        // Any failure in SQLRecognizer is wrapped in a SystemException.
        String dbPrefix = (appOwner == null) ? "" : appOwner + ".";
        SQLRecognizer r = null;
        try 
        {
            r = new SQLRecognizer(sqltext,dbPrefix);            
        } 
        catch (Exception e) 
        {
            throw new SystemException(e,e.toString());
        }   
        sqltext = r.getSQLText();  
        return sqltext;
    }
    
    /**
     * Holds one collected value when parameters are gathered without a statement.
     */
    private static class BindVariable
    {
    	FndSqlValue variable;
    }
    
    private static boolean startsWithIgnoreCase( String text, int start, String prefix )
    {
        if (text == null || prefix == null) return false;
    	int textLen = text.length();
    	int prefixLen = prefix.length();
    	if (textLen - start < prefixLen) return false;
    	for (int i=0;i<prefixLen;i++)
    	{
    		if (Character.toLowerCase(text.charAt(start+i)) != 
    			Character.toLowerCase(prefix.charAt(i)))
    		{
    			return false;
    		}
    	}
    	return true;    	
    }

    /**
     * Counts occurrences of ch; resolveBindParameter requires exactly two '@'.
     */
    private static int countChar( String text, char ch )
    {
    	int count = 0;
    	int len = text.length();
    	for (int i=0;i<len;i++)
    	{
    		if (text.charAt(i) == ch)
    		{
    			count++;
    		}
    	}
    	return count;
    }

    /**
     * Writes the view's changed LOBs. It collects dirty non-null LOBs, or all non-null LOBs for a
     * new record, plus dirty nulled LOBs for an existing record, and returns early when there are
     * none. After checking the key and object version, it either calls the package once per LOB or
     * runs one UPDATE that sets nulled LOBs to NULL and the rest to locators. Remaining content is
     * then transferred by storage.updateLobs.
     */
    void updateLuLobs( FndConnection c, FndLUEntityView view ) throws IfsException 
    {
        boolean create = view.getState() == FndRecordState.NEW_RECORD;
        
        ArrayList<FndAttribute> lobAttrs = null;
        Set<FndAttribute> nullLobAttrs = null;
        
        int count = view.getAttributeCount();
        for (int i = 0; i < count; i++)
        {
            FndAttribute attr = view.getAttribute(i);

            boolean isDirtyLob = isDirtyLob( attr, create );
            if (!isDirtyLob && !create && isNullDirtyLob( attr ))
            {
                // If not creating, and attribute is null lob and is dirty (i.e. has been nulled) it must be updated to null.
                if (nullLobAttrs == null)
                {
                    nullLobAttrs = Util.newHashSet();
                }
                nullLobAttrs.add( attr );
                isDirtyLob = true;
            }

            if (isDirtyLob)
        	{
        		if (lobAttrs == null)
        		{
                    lobAttrs = Util.newArrayList(1);
        		}
                lobAttrs.add( attr );
        	}
        }
        
        if (lobAttrs == null) 
        {
            return;
        }
        
        FndStatement stmt = null;
        FndAutoString sql = new FndAutoString(256);
        try 
        {
            // false: parent keys are not copied here, only checked for values.
            preparePrimaryKey(view, false);
            view.objVersion.checkValuePresent( Texts.NOVALUELOB );
            stmt = storage.createStatement(c, view);
            
            //check if the lu is projection based (x_svc)
            boolean projection = useProjectionStorage(view);
            
            if (projection)
            {
                updateProjectionLobs(c, view, lobAttrs);
                return;
            }
            
            sql.append( "UPDATE " );
            appendLobTableName(view, sql);
            sql.append( " SET " );
            appendUpdateLobColumns( sql, lobAttrs, nullLobAttrs, stmt ); // may also initialize a few locators.                        
            // Opens with WHERE, uses no alias, keeps parent and stereotype key columns, and strips
            // "_DB" from enumeration key columns.
            appendPrimaryKeyCondition(view, stmt, sql, true, false, false, false, true);
            
            stmt.prepare(sql);
            int rowProcessed = stmt.executeUpdate();
            stmt.close();
            
            // No row updated means the row did not match the key, which is reported through
            // storage.reportChangedRow.
            if (rowProcessed == 0) 
            {
                storage.reportChangedRow(view,c);
            }
            
            if (nullLobAttrs != null)
            {
                // Nulled LOBs were fully handled by the UPDATE; when no other LOBs remain there is
                // no content left to transfer.
                lobAttrs.removeAll( nullLobAttrs );
                if (lobAttrs.isEmpty()) return;
            }
            
            storage.updateLobs( view, c, create );

        } 
        catch (ValidationException e) 
        {
            // Both addInfo methods rethrow, possibly as a more specific ValidationException.
            addInfo(e, view);
        } 
        catch (DatabaseException e) 
        {
        	addInfo(e, view);
        }
        finally
        {
            // Closes the statement on early returns and when an exception leaves it open.
            if (stmt != null) stmt.close();
        }
    }
    
    boolean useProjectionStorage( FndLUEntityView view )
    {
        // True when the record's PL/SQL package name ends in "_SVC".
        return (view.getMeta().getPlsqlPackage()).endsWith("_SVC");
    }
    
    String viewTypeProjectionParameter( FndLUEntityView view )
    {
        // Lower-cased view type followed by "## => ''", giving for type ORDER the argument
        // "order## => ''".
        return view.getMeta().getType().toLowerCase() + "## => ''";
    }
    
    /**
     * Calls CRUD_Upload once per LOB with OBJID in, OBJVERSION in/out and the LOB bound to the
     * named argument "<name>####". Binary attributes are bound as bytes and all others as text.
     * After each call the object version is read back from parameter 2, so the next call passes
     * the new version.
     */
    private void updateProjectionLobs( FndConnection c, FndLUEntityView view, ArrayList<FndAttribute> lobAttrs ) 
                                       throws IfsException
    {
        for (FndAttribute attr : lobAttrs)
        {
            try (FndStatement stmt = c.createStatement())
            {
                FndAutoString sql = new FndAutoString(256);
                sql.append( "{ call " );
                appendPlsqlPackageName(view, sql);      
                String lobParamName = attr.getName() + "####";
                sql.append(".CRUD_Upload(?,?," + lobParamName.toLowerCase() + " => ?," + viewTypeProjectionParameter(view) + ") }");

                stmt.defineInParameter(new FndSqlValue("OBJID", view.objId.getValue(), false, false));
                stmt.defineInOutParameter(new FndSqlValue("OBJVERSION", view.objVersion.getValue(), false, false));
                
                if (attr instanceof FndBinary)
                {
                    stmt.defineInParameter(new FndSqlValue(lobParamName, ((FndBinary)attr).getValue()));
                }
                else
                {
                    stmt.defineInParameter(new FndSqlValue(lobParamName, ((FndText)attr).getValue(), true, true));
                }
                stmt.prepareCall( sql.toString() );
                stmt.execute();
                view.objVersion.setValue(getTextOutParameter(stmt, 2));
            }
        }
    }

    /**
     * Writes "COL = NULL" for nulled LOBs and, for the rest, whatever the statement's locator
     * initialization appends. Each LOB first goes through checkUpdateAllowed, and all entries are
     * separated by commas.
     */
    private void appendUpdateLobColumns( FndAutoString sql, List<FndAttribute> lobAttrs, Set<FndAttribute> nullLobAttrs, FndStatement stmt )
        throws IfsException
    {
        int count = lobAttrs.size();
        for (int i = 0; i < count; i++)
        {
            FndAttribute attr = lobAttrs.get(i);

            checkUpdateAllowed( attr );
            
            if (i > 0) sql.append(", ");
            appendColumnName( attr, sql );
            sql.append( " = " );
            if (nullLobAttrs != null && nullLobAttrs.contains( attr ))
            {
                sql.append( "NULL" );
            }
            else
            {
                stmt.initializeLocator( attr, sql );
            }
        }
    }
    
    /**
     * Persistent attributes are queryable, and so are derived attributes that have an expression
     * to select.
     */
    boolean isQueryableColumn( FndAttributeMeta meta )
    {
    	return meta.isPersistent() ||
    		   (meta.isDerived() && meta.getColumn() != null);
    }
    
}
