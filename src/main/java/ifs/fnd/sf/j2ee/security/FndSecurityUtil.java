/*
 * Static helpers for logging on to the application database: recognising built-in service
 * accounts, checking that a user may authenticate with database credentials, starting the
 * foundation session, and reading the current user's system privileges. The schema owner name
 * dbAppowner is inserted into each SQL text to qualify the packages and tables it calls.
 * initFndSession and getUserPrivileges run on a connection the caller opened and still owns, while
 * checkOracleUser borrows its own connection from the FNDBAS data source and closes it.
 */
package ifs.fnd.sf.j2ee.security;

import ifs.fnd.base.FndConstants;
import ifs.fnd.sf.j2ee.FndDataSource;

import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.security.auth.login.FailedLoginException;
import javax.sql.DataSource;

public final class FndSecurityUtil
{
    
    private static final String[] INTERNAL_USERS = { "IFSCONNECT",
        "IFSPLSQLAP",
        "IFSPRINT",
        "IFSMOBILITY",
        "IFSMONITORING",
        "IFSADMIN",
        "SALESANDMARKETING",
        "CBSSERVER",
        "DEMANDSERVER",
        "DOCVUETICKETUSER",
        "IFSUSER",
        "IFSSYNC",
        "BAESSERVER",
        "IFS_IOT_GATEWAY" };

    private FndSecurityUtil()
    {
        super();
    }
    
    public static boolean isInternalUser(String user)
    {
        // Null and empty input return false before the loop. Otherwise any case-insensitive match
        // returns true; for example, "ifsadmin" matches IFSADMIN.
        if (user == null || "".equals(user)) {
            return false;
        }
        for (String internalUser : INTERNAL_USERS) {
            if (user.equalsIgnoreCase(internalUser)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Initializes the FNDBAS session for the given directory user, passing the default language.
     * @param c
     * @param directoryId directory user id
     * @param dbAppowner
     * @throws SQLException 
     */
    public static void initFndSession(Connection c, String directoryId, String dbAppowner) throws SQLException
    {
        String sql = "{? = call "+dbAppowner+".Login_SYS.Init_Fnd_Session_(?,?)}";
        // Builds a language-country tag from the default locale: language en and country US give
        // "en-US", while a locale with no country yields "en-".
        String fndbasLanguage = FndConstants.defaultLocale.getLanguage() + "-" + FndConstants.defaultLocale.getCountry();
        try (CallableStatement cstmt = c.prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY))
        {
	        cstmt.registerOutParameter(1, Types.VARCHAR);
	        cstmt.setString(2, directoryId);
	        cstmt.setString(3, fndbasLanguage);
	        cstmt.execute();
        }
    }    
    
    /**
     * Checks if the given user is an active database user that is allowed to log on.
     */
    public static void checkOracleUser(String username, String dbAppowner) throws FailedLoginException
    {        
        // A row exists only for an active user whose upper-cased web user matches the parameter
        // and whose database user equals the web user. nvl turns a missing ALLOW_DB_AUTHENTICATION
        // property into YES, so only an explicit NO blocks the logon.
        final String sql = "select nvl(" + dbAppowner + ".Fnd_User_Property_API.Get_Value(identity, 'ALLOW_DB_AUTHENTICATION'), 'YES') from " + dbAppowner + ".fnd_user where active = 'TRUE' and upper(web_user) = ?" +
                           "and oracle_user = web_user";
                
        DataSource ds = FndDataSource.FNDBAS.getDataSource();
        
        try (Connection c = ds.getConnection();CallableStatement cstmt = c.prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) 
        {
        	// username must be non-null, because toUpperCase on null throws a NullPointerException
        	// that the SQLException handler does not catch. A single row is enough to decide.
        	cstmt.setString(1, username.toUpperCase());
        	cstmt.setMaxRows(1);
        	cstmt.setFetchSize(1);
	        ResultSet r = cstmt.executeQuery();
	        if (!r.next()) {
	            throw new FailedLoginException("Log on not allowed");
	        }
	        else if ("NO".equals(r.getString(1))) {
	            throw new FailedLoginException("Log on not allowed");
	        }
        }
        catch (SQLException e) {
            stderrln("Failed checking database user. Logon not allowed.: " + e.getMessage());
            throw new FailedLoginException("Failed checking database user");
        }
    }    
    
    /**
     * Fetches the user privileges
     * @param c
     * @param dbAppowner
     * @return user privileges
     * @throws SQLException 
     */
    public static String[] getUserPrivileges(Connection c, String dbAppowner) throws SQLException
    {
        String sql = "{? = call "+dbAppowner+".Current_Oracle_User_SYS.My_System_Privileges__}";
        try (CallableStatement cstmt = c.prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY))
        {
	        cstmt.registerOutParameter(1, Types.VARCHAR);
	        cstmt.execute();
	        String result = cstmt.getString(1);
	        // A null result becomes an empty array. Otherwise the value is split on
	        // FndConstants.FIELD_SEPARATOR, which String.split treats as a regular expression, and
	        // trailing empty fields are dropped.
	        return result == null ? new String[0] : result.split(FndConstants.FIELD_SEPARATOR);            
        }
    }
    
    private static void stderrln(String line)
    {
        PrintStream out = System.err;
        out.println(line);
    }

}
