package ifs.fnd.sf;

import ifs.fnd.base.FndConstants;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.capability.CapabilitySet;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.entities.languagecode.LanguageCode;
import ifs.fnd.entities.languagecode.LanguageCodeArray;
import ifs.fnd.entities.languagecode.LanguageCodeHandler;
import ifs.fnd.entities.languagecode.LanguageCodeHandlerFactory;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.FndStreamManager;
import ifs.fnd.remote.FndRemoteContext;
import ifs.fnd.service.Util;
import ifs.fnd.services.plsqlserver.service.SecuritySupervisor;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndConnectionList;
import ifs.fnd.sf.storage.FndConnectionManager;
import ifs.fnd.sf.storage.FndFilterEnabledEntities;
import ifs.fnd.sf.storage.FndFilterMap;
import ifs.fnd.sf.storage.FndSqlStorage;
import ifs.fnd.sf.storage.FndStatement;
import ifs.fnd.sf.storage.FndStorage;
import ifs.fnd.sf.storage.FndTransaction;
import ifs.fnd.sf.storage.FndValidationMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 *       FndServerContext
 *
 * @see FndContext
 */
public abstract class FndServerContext extends FndRemoteContext
{
    /**
     * Connection, storage and cache state are transient; writeObject refuses to serialize while
     * connections are open.
     */
    private transient FndConnectionManager connectionMgr;
    private transient FndSqlStorage.Context storageContext;
    private transient FndFilterMap filterMap;
    private transient FndValidationMap validationMap;
    private transient List<FndStreamManager> streamManagerList;
    private transient FndConnectionList connectionList;
    /**
     * Static, so one mapping table is shared by every context and loaded once, on the first
     * validation that finds it null.
     */
    private static volatile String[][] languageTable;
    private transient Set<FndRecordMeta> notInstalledObjects;
    private transient boolean insideActivity;
    private transient boolean baseServerMethodSecurityEnabled = true;
    private transient Object licenseSnapshot;
    
    private final transient CapabilitySet<ApplicationCapability> supportedCapabilities =
        CapabilitySet.noneOf(ApplicationCapability.class);

    /**
     * Incremented by incInitFndSessionCount, and reset together with initFndSessionDbCount by
     * clearInitFndSessionCounters.
     */
    private transient int initFndSessionCount;               // no. of calls to InitFndSession
    private transient int initFndSessionDbCount;             // no. of calls to InitFndSession actually executed
                                                             // on the database during the context's lifetime

    private transient FndRecord plsqlErrorDetails;
    
    // Lazily created cache of filter-enabled entities
    private transient FndFilterEnabledEntities recordMetaOfEntityCache;
    
    private transient boolean validatingReauthenticationResponse;

    protected FndServerContext()
    {
        Logger log = getClassLogger();
        if( log.debug )
            log.debug("New FndServerContext created (&1)", hashCode());
    }

    protected void debugToRecord(FndRecord rec)
    {
        super.debugToRecord(rec);
        FndRecord ctx = new FndRecord("FND_SERVER_CONTEXT");
        addToDebugRecord(connectionMgr, "CONNECTION_MGR", ctx);
        addToDebugRecord(storageContext, "STORAGE_CONTEXT", ctx);
        addToDebugRecord(filterMap, "FILTER_MAP", ctx);
        addToDebugRecord(validationMap, "VALIDATION_MAP", ctx);
        addToDebugRecord(streamManagerList, "STREAM_MANAGER_LIST", ctx);
        addToDebugRecord(connectionList, "CONNECTION_LIST", ctx);
        addToDebugRecord(notInstalledObjects, "NOT_INSTALLED_OBJECTS", ctx);
        addToDebugRecord(insideActivity, "INSIDE_ACTIVITY", ctx);
        addToDebugRecord(baseServerMethodSecurityEnabled, "BASE_SERVER_METHOD_SECURITY_ENABLED", ctx);
        addToDebugRecord(supportedCapabilities, "SUPPORTED_CAPABILITIES", ctx);
        addToDebugRecord(initFndSessionCount, "INIT_FND_SESSION_COUNT", ctx);
        addToDebugRecord(initFndSessionDbCount, "INIT_FND_SESSION_DB_COUNT", ctx);
        addToDebugRecord(validatingReauthenticationResponse, "VALIDATING_REAUTHENTICATION_RESPONSE", ctx);
        addToDebugRecord(recordMetaOfEntityCache, "RECORD_META_OF_ENTITY_CACHE", ctx);
        addToDebugRecord(plsqlErrorDetails, ctx);
        addToDebugRecord(ctx, rec);
    }

    /**
     * Nothing is written here; the check only stops a context that has database state from leaving
     * the process.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        Logger log = LogMgr.getClassLogger(Serializable.class);
        // && binds tighter than ||, so serialization is refused if a storage context is set or the
        // connection list holds at least one connection.
        if( storageContext != null || connectionList != null && connectionList.size() > 0 )
            throw new IOException("Serialization of FndServerContext not allowed because of opened database connections");

        if( log.debug )
            log.debug("Server context serialized");
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        Logger log = LogMgr.getClassLogger(Serializable.class);
        if( log.debug )
            log.debug("Server context deserialized");
    }

    /**
     * Throws ClassCastException if the current context is not a server context.
     */
    public static FndServerContext getCurrentServerContext()
    {
        return (FndServerContext)FndContext.getCurrentContext();
    }

    public void setConnectionManager(FndConnectionManager mgr)
    {
        connectionMgr = mgr;
    }
    /**
     * Created on first use by the server framework, unless one was set explicitly.
     */
    public FndConnectionManager getConnectionManager()
    {
        if( connectionMgr == null )
            connectionMgr = FndServerFramework.getServerFramework().newConnectionManager();
        return connectionMgr;
    }

    public FndConnectionList getConnectionList()
    {
        if( connectionList == null )
            connectionList = new FndConnectionList();
        return connectionList;
    }

    public FndFilterEnabledEntities getFilterEnabledEntities()
    {
        if (recordMetaOfEntityCache == null)
        {
            recordMetaOfEntityCache = new FndFilterEnabledEntities();
        }
        return recordMetaOfEntityCache;
    }
    
    public FndFilterMap getFilterMap()
    {
        if( filterMap == null )
            filterMap = new FndFilterMap();
        return filterMap;
    }

    public FndValidationMap getValidationMap()
    {
        if( validationMap == null )
            validationMap = new FndValidationMap();
        return validationMap;
    }

    public FndStorage getStandardStorageWrapper()
        throws SystemException
    {
        // This base implementation has no standard storage wrapper.
        return null;
    }

    /**
     *       To be used with FndSqlStorage if implementation allows a Context parameter in the constructor.
     */
    public FndSqlStorage.Context getStorageContext()
    {
        return storageContext;
    }

    /**
     *       To be used with FndSqlStorage if implementation allows a Context parameter in the constructor.
     */
    public void setStorageContext(FndSqlStorage.Context context)
    {
        storageContext = context;
    }

    public FndUser getFndUserView()
        throws SystemException
    {
        // Uses the directoryId set by setApplicationUser or impersonateApplicationUser.
        return FndUserCache.getFndUser(directoryId);
    }

    public static FndUser getCurrentFndUserView()
        throws SystemException
    {
        FndServerContext ctx = (FndServerContext)FndContext.getCurrentContext();
        return ctx.getFndUserView();
    }

    public String getFndUserIdentity()
        throws SystemException
    {
        return FndUserCache.getFndUserIdentity(directoryId);
    }

    public static String getCurrentFndUserIdentity()
        throws SystemException
    {
        FndServerContext ctx = (FndServerContext)FndContext.getCurrentContext();
        return ctx.getFndUserIdentity();
    }

    public void setLanguageAndLocale(String language)
        throws ParseException
    {
        setIfsLanguage(language);
        // Clearing the locale makes validateLocaleAndLanguage derive the locale from the new
        // language.
        if (locale != null)
            locale.setNull();
        validateLocaleAndLanguage();
    }

    /**
     * A locale with a value wins: the language is derived from it. Only when the locale is empty
     * is the locale derived from the language.
     */
    protected void validateLocaleAndLanguage()
        throws ParseException
    {
        // Ensure parsing and super-class validation.
        super.validateLocaleAndLanguage();

        // Initialize and load the language and locale mapping table (we must ensure not to trigger validation when performing our
        // initializations. [Executes status need to be reset appropriately].
        if( languageTable == null )
        {
            // Loading the table changes the current language and locale, so both attributes are
            // cloned first and their values put back afterwards.
            try
            {
                // Backup locale and language values.
                FndAttribute currLanguage = null;
                FndAttribute currLocale = null;
                try
                {
                    if( language != null )
                        currLanguage = (FndAttribute)language.clone();
                    if( locale != null )
                        currLocale = (FndAttribute)locale.clone();
                }
                catch( CloneNotSupportedException e )
                {
                    // Attributes are expected to support cloning.
                    assert(false);
                }

                // Load language and locale code mappings as default user.
                setCurrentLanguage( FndConstants.defaultLanguage );
                setCurrentLocale( FndConstants.defaultLocale );
                loadLanguageCodeMappings();

                // Restore previous values of language and locale into the context record.
                FndAttributeInternals.internalSetValue(language, currLanguage == null ? null : FndAttributeInternals.internalGetValue(currLanguage));
                FndAttributeInternals.internalSetValue(locale, currLocale == null ? null : FndAttributeInternals.internalGetValue(currLocale));
            }
            catch( IfsException ex )
            {
                throw new ParseException(ex, "Error loading language code mappings: &1", ex.getMessage());
            }
        }

        // Validate that locale and language specify the values of the same ISO language standard.
        if( locale != null && locale.hasValue() )
        {
            // Set language code from locale value.
            String rfc3066String = FndAttributeInternals.internalGetValue(locale).toString();
            // An empty locale string leaves the language unchanged.
            if( rfc3066String.length() > 0 )
            {
                String newIfsLangCode = findIfsLangCode(rfc3066String);
                // No mapping for this locale, so the language comes from the default locale that
                // changeLocaleToDefault returns.
                if( newIfsLangCode == null )
                {
                    // No conversion possible, set locale to default for language used.
                    Locale newLocale = changeLocaleToDefault(rfc3066String);
                    newIfsLangCode = newLocale.getLanguage();
                }
                setIfsLanguage(newIfsLangCode);
            }
        }
        else if( language != null && language.hasValue() )
        {
            // Set locale code from language value.
            String ifsLangCode2 = FndAttributeInternals.internalGetValue(language).toString();
            if( ifsLangCode2.length() > 0 )
            {
                String newRfc3066String = findRfc3066Code(ifsLangCode2);
                if( newRfc3066String == null )
                {
                    // No conversion possible, set locale to default for language used.
                    Locale newLocale = changeLocaleToDefault(ifsLangCode2);
                    // For example, language "en" and country "US" give "en_US".
                    newRfc3066String = newLocale.getLanguage() + '_' + newLocale.getCountry();
                }
                try
                {
                    setLocale( parseRfc3066String(newRfc3066String) );
                }
                catch( ParseException ex )
                {
                    // An unparsable mapped string falls back to the default locale for that
                    // string.
                    setLocale( changeLocaleToDefault(newRfc3066String) );
                }
            }
        }
    }

    /**
     * Find RFC3066 locale string from IFS language code.
     */
    protected static String findRfc3066Code(String ifsLangCode)
    {
        if( languageTable == null )
            return null;

        // Linear, case-insensitive scan where the first match wins; a null column never matches.
        // Returns null while the table is not loaded.
        for( String[] entry : languageTable )
        {
            if( ifsLangCode.equalsIgnoreCase(entry[0]) )
                return entry[1];
        }
        return null;
    }

    /**
     * Find IFS language code from RFC3066 locale string.
     */
    protected static String findIfsLangCode(String rfc3066Code)
    {
        if( languageTable == null )
            return null;

        for( String[] entry : languageTable )
        {
            if( rfc3066Code.equalsIgnoreCase(entry[1]) )
                return entry[0];
        }
        return null;
    }

    private static void loadLanguageCodeMappings()
        throws IfsException
    {
        Logger log = LogMgr.getFrameworkLogger();
        if( log.debug )
            log.debug("Loading language code mappings");

        LanguageCode languageCode = new LanguageCode();
        languageCode.excludeQueryResults();
        languageCode.langCode.include();
        languageCode.langCodeRfc3066.include();
        LanguageCodeHandler handler = LanguageCodeHandlerFactory.getHandler();
        LanguageCodeArray result = handler.query(new FndQueryRecord(languageCode));
        // One row per query result, holding [IFS language code, RFC 3066 code].
        String[][] table = new String[result.size()][2];
        for( int i=0; i< result.size(); i++ )
        {
            languageCode = result.get(i);
            table[i][0] = languageCode.langCode.getValue();
            table[i][1] = languageCode.langCodeRfc3066.getValue();
        }
        languageTable = table;

        if( log.debug )
            log.debug("Found &1 language code mappings", Integer.toString(languageTable.length));
    }

    /**
     *  Called to get translated text to current session language.
     *  Function returns NULL if a translation is already in progress.
     */
    private ThreadLocal isCurrentlyTranslating;
    /**
     * While the ThreadLocal is set, further calls return null instead of translating. This stops a
     * lookup from recursing into another lookup.
     */
    protected String getTranslatedText(String path, String text)
    {
        String result = null;

        if( isCurrentlyTranslating == null )
        {
            Logger log = LogMgr.getFrameworkLogger();
            try
            {
                // Set flag for preventing recursion.
                isCurrentlyTranslating = new ThreadLocal()
                {
                    // Every thread sees TRUE, so isCurrentlyTranslating reports true on all
                    // threads while a lookup runs.
                    protected synchronized Object initialValue()
                    { return Boolean.TRUE; }
                };

                // Retrieve reference from language repository.
                FndConnection c = null;
                FndStatement stmt = null;
                try
                {
                    // The statement is closed before the connection, and the connection is closed
                    // even if closing the statement throws.
                    c = getConnectionManager().getPlsqlConnection();
                    stmt = c.createStatement();
                    stmt.setRecursive();
                    // The OUT parameter is defined first, so it binds to the first "?" and is read
                    // back by getString(1). The inputs follow in LOOKUP argument order.
                    stmt.defineOutParameter("F_RESULT", FndSqlType.TEXT);
                    stmt.defineParameter(new FndSqlValue("TYPE_", "Message"));
                    stmt.defineParameter(new FndSqlValue("PATH_", path));
                    stmt.defineParameter(new FndSqlValue("ATTRIBUTE_", "Text"));
                    stmt.defineParameter(new FndSqlValue("LANG_CODE_", getCurrentLanguage()));
                    stmt.defineParameter(new FndSqlValue("MAIN_TYPE_", "JAVA"));
                    stmt.prepareCall("BEGIN ? := LANGUAGE_SYS.LOOKUP (?, ?, ?, ?, ?); END;");
                    stmt.setSpoolPlsqlTrace(false);
                    stmt.execute();
                    result = stmt.getString(1);

                    if( log.debug )
                    {
                        log.debug("FndTranslatableText: getTranslatedText() Result:");
                        log.debug("  Path          : &1", path);
                        log.debug("  Message Text  : &1", text);
                        log.debug("  Result Text   : &1", (result != null ? result : "<null>"));
                    }

                    // Return translated text or original if no translation was performed.
                    if( result == null )
                        result = text;
                }
                finally
                {
                    try
                    {
                        if( stmt != null )
                            stmt.close();
                    }
                    finally
                    {
                        if( c != null )
                            c.close();
                    }
                }
            }
            catch( IfsException e )
            {
                log.error(e, "FndServerContext: Error while translating text");
                // A failed lookup never propagates; the untranslated text is returned.
                result = text;
            }
            catch( RuntimeException rte )
            {
                log.error(rte, "FndServerContext: Runtime exception while translating text");
                result = text;
            }
            finally
            {
                // The guard is always cleared, so a failed lookup does not block later
                // translations.
                isCurrentlyTranslating = null;
            }
        }

        return result;
    }

    public boolean isCurrentlyTranslating()
    {
        return isCurrentlyTranslating != null && isCurrentlyTranslating.get() == Boolean.TRUE;
    }

    /**
     * Created on first access, so contains() on a fresh context returns false without a null
     * check.
     */
    private void initNotInstalledObjects()
    {
        if( notInstalledObjects == null )
            notInstalledObjects = Util.newHashSet();
    }

    public void addNotInstalledObject(FndRecordMeta meta)
    {
        initNotInstalledObjects();
        notInstalledObjects.add(meta);
    }

    public boolean containsNotInstalledObject(FndRecordMeta meta)
    {
        initNotInstalledObjects();
        return notInstalledObjects.contains(meta);
    }

    public void addStreamManager(FndStreamManager mgr)
    {
        if( streamManagerList == null )
            streamManagerList = Util.newArrayList();

        streamManagerList.add(mgr);
    }

    /** Call done on all FndStreamManagers associated with this context
     *  @see FndStreamManager#done(boolean)
     */
    public void notifyStreamManagers(boolean success)
        throws SystemException
    {
        // No stream managers have been added to the context
        if( streamManagerList == null )
            return;

        SystemException error = null;
        // Every manager gets done() even if an earlier one throws. Only the last error is
        // rethrown.
        for (FndStreamManager mgr : streamManagerList)
        {
            try
            {
                mgr.done(success);
            }
            catch (SystemException any)
            {
                // Don't allow raising of an exception in any FndStreamManager to inhibit
                // other FndStreamManagers in the list from receiving the done() call
                error = any;
            }
        }

        // All FndStreamManagers have run, now drop the references
        streamManagerList = null;

        // One of the StreamManagers encountered an error, rethrow it now that all
        // other stream managers have finished
        if( error != null )
            throw error;
    }

    public void setInsideActivity(boolean flag)
    {
        insideActivity = flag;
    }

    public boolean isInsideActivity()
    {
        return insideActivity;
    }

    /** Turn on {@link #baseServerMethodSecurityEnabled}: {@link #isBaseServerMethodSecurityEnabled()}.
     */
    public void enableBaseServerMethodSecurity()
    {
        baseServerMethodSecurityEnabled = true;
    }

    /**
     * Set {@link #baseServerMethodSecurityEnabled} to flag.
     */
    protected void setBaseServerMethodSecurity(boolean flag)
    {
        baseServerMethodSecurityEnabled = flag;
    }

    /**
     * Security current state.
     */
    public final boolean isBaseServerMethodSecurityEnabled()
    {
        return baseServerMethodSecurityEnabled;
    }

    /** Clears the cache used by the SecuritySupervisor class
     *
     *  @see ifs.fnd.services.plsqlserver.service.SecuritySupervisor
     */
    public void clearPlsqlGatewaySecurityCache()
        throws IfsException
    {
        new SecuritySupervisor(null).clearCache();
    }

    /**
     *  Return activity operation string. I.e. ModuleName.MethodName
     *
     *  @see #setActivityOperation(String,String)
     */
    public String getActivityOperation()
    {
        // Returns null both when no operation attribute exists and when it is null.
        return operation == null || operation.isNull() ? null : (String)FndAttributeInternals.internalGetValue(operation);
    }

    /** Set activity operation
     */
    public void setActivityOperation(String activity, String method)
    {
        if( operation == null )
        {
            // Created once and attached to sysContext, so later calls only change its value.
            operation = FndAttributeInternals.newAttribute("OPERATION");
            FndRecordInternals.add(sysContext, operation);
        }

        // Only both arguments null clears the value; a single null is concatenated as text, for
        // example ("Mod", null) gives "Mod.null".
        if( activity == null && method == null )
            operation.setNull();
        else
            FndAttributeInternals.internalSetValue(operation, activity + '.' + method);
    }

    /** Check a RuntimeException for a escalated SystemException and throw it.
     *  <p>
     *  This function does nothing by default, but It is possible to override it if other software platforms
     *  needs to be implemented. Basically it will check a RuntimeException for SQLExceptions and convert it
     *  to SystemExceptions or other platform specific exception handling. Errors should be logged, if needed,
     *  and problems converted to FndUserExceptions and SystemExceptions.
     */
    public void checkRuntimeException(RuntimeException err, String failedActivity)
        throws SystemException
    {
    }

    /** Set applicationUser in context.
     */
    public void setApplicationUser(String directoryId)
    {
        // No privilege check here; impersonateApplicationUser checks the privilege before it calls
        // this.
        this.directoryId = directoryId;
    }

    /** Returns current server data context implementation
     */
    public abstract String getCurrentImplementation();

    /** Returns the full class name that this context is an implementation of.
     *  <p>
     *  This function is <b>not</b> the same as the class name. If an application or framework needs to
     *  separate between different context implementations for the same application function it should return
     *  the same class representation.
     *  @return Always return full name of the current class if nothing else is specified.
     */
    public String getContextClass()
    {
        return getClass().getName();
    }

    // SET LICENSE SNAPSHOT ///////////////////////////////////////////////////////////////////////

    /**
     * set license snapshot for the context
     * 
     * @param licenseSnaspot
     */
    public void setLicenseSnapshot(Object licenseSnaspot)
    {
        this.licenseSnapshot = licenseSnaspot;
    }

    // GET LICENSE SNAPSHOT ///////////////////////////////////////////////////////////////////////

    /**
     * Return license snapshot stored in FndServerContext.
     * 
     * @return licenseSnapshot
     */
    public Object getLicenseSnapshot()
    {
        return licenseSnapshot;
    }

    // CAPABILITIES ///////////////////////////////////////////////////////////////////////

    public Set<ApplicationCapability> getSupportedCapabilities()
    {
        // A read-only view of the live set, so later setSupportedCapabilities calls show through
        // it.
        return Collections.unmodifiableSet(supportedCapabilities);
    }

    public void setSupportedCapabilities(CapabilitySet<ApplicationCapability> capabilities)
    {
        // The set instance is kept and its contents replaced, so views handed out earlier stay
        // valid.
        this.supportedCapabilities.clear();
        this.supportedCapabilities.addAll(capabilities);
    }

    /** Reset InitFndSession counters (initFndSessionCount & initFndSessionDbCount) in context.
     */
    public void clearInitFndSessionCounters()
    {
        initFndSessionCount = 0;
        initFndSessionDbCount = 0;
    }

    /** Increase initFndSessionCount.
     */
    public void incInitFndSessionCount()
    {
        initFndSessionCount++;
    }

    /** Return current number of InitFndSession calls executed (actual nor cached value).
     */
    public int getInitFndSessionCount()
    {
        return initFndSessionCount;
    }

    /** Increase initFndSessionDbCount.
     */
    public void incInitFndSessionDbCount()
    {
        initFndSessionDbCount++;
    }

    /** Return current number of InitFndSession calls executed on database.
     */
    public int getInitFndSessionDbCount()
    {
        return initFndSessionDbCount;
    }

    public FndTransaction getCurrentTransaction()
    {
        return null;
    }

    /**
     * Return FndRecord with EXCEPTION details from PLSQL gateway call if present,
     * otherwise null.
     */
    public FndRecord getPlsqlErrorDetails()
    {
        return plsqlErrorDetails;
    }

    public void setPlsqlErrorDetails(FndRecord rec)
    {
        plsqlErrorDetails = rec;
    }

    /**
     * A null directoryId does nothing. Otherwise the current user must hold IMPERSONATE USER
     * before the context switches users.
     */
    public void impersonateApplicationUser(String directoryId)
        throws IfsException
    {
        if( directoryId != null )
        {
            boolean hasSystemPrivilegeGranted = FndUserCache.isSystemPrivilegeGranted("IMPERSONATE USER");
            if( !hasSystemPrivilegeGranted )
            {
                Logger secLog = LogMgr.getSecurityLogger();
                // Logged before throwing, while getApplicationUser still returns the original
                // user.
                if( secLog.warning )
                    secLog.warning("User '" + getApplicationUser() +
                                   "' lacks the necessary system privilege to run as user '" + directoryId + "'");
                throw new ifs.fnd.base.SecurityException(Texts.IMPERSONATEUSER);
            }

            setApplicationUser(directoryId);
        }
    }

    public void setRequestId()
    {
        // Does nothing if a request id already exists. Otherwise it attaches a random UUID as
        // REQUEST_ID to sysContext.
        if (FndContext.getRequestId() == null)
        {
            String id = UUID.randomUUID().toString();
            requestId = FndAttributeInternals.newAttribute("REQUEST_ID");
            FndRecordInternals.add(sysContext, requestId);
            FndAttributeInternals.internalSetValue(requestId, id);
        }
    }

    public String getAppContextParameter(String namespacePort)
    {
        // Null when there is no application context or no such parameter.
        return appContext == null ? null : (String)appContext.getAttributeValue(namespacePort);
    }

    public void setAppContextParameter(String namespacePort, String value)
    {
        // Setting null must not create an application context just to store nothing.
        if (value == null && appContext == null)
        {
            return;
        }

        FndRecord appCtx = getAppContext();
        FndAttribute attr = appCtx.getAttribute(namespacePort);
        // A missing parameter is added only for a non-null value; an existing one is overwritten,
        // including with null.
        if (attr == null && value != null)
        {
            appCtx.add(namespacePort, value);
        }
        else if (attr != null)
        {
            FndAttributeInternals.internalSetValue(attr, value);
        }
    }

    /**
     * Package-private, so only classes in ifs.fnd.sf can set or read this flag.
     */
    void setValidatingReauthenticationResponse(boolean flag)
    {
        this.validatingReauthenticationResponse = flag;
    }

    boolean isValidatingReauthenticationResponse()
    {
        return validatingReauthenticationResponse;
    }
}
