/*
 * Records and removes rows for HTTP client sessions through PL/SQL calls, keyed by a SHA-256 based
 * hash of the servlet session ID and by the name of this server node. register reads the
 * principal, session and client headers from a request, skips some internal users and client
 * programs, and inserts a row in its own committed transaction. unregister removes one session by
 * the same hash, and unregisterAll removes every row for this node. Both removals run as the
 * application owner and only log failures, while register rethrows only license violations from
 * its caught errors.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.LicenseViolationException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.service.Util;
import ifs.fnd.services.plsqlserver.AttributeString;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.j2ee.FndJ2eeFramework;
import ifs.fnd.sf.j2ee.security.FndSecurityUtil;
import ifs.fnd.util.Str;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a static class that registers and unregisters HTTP client logons
 * in the database.
 */
public final class FndClientLogon {
    
    /**
     * Computed once at class load, so every register and unregisterAll call in this JVM writes and
     * later matches rows with the same node name.
     */
    private static final String NODE_NAME = getNodeName();
    
    private static String getNodeName() {
	// Prefers the system property; when it is unset, falls back to the local host name, and to the
	// literal "unknown" if that cannot be resolved.
	String node = System.getProperty("weblogic.Name");
	if(node == null) {
	    try {
		node = InetAddress.getLocalHost().getHostName();
	    } catch (UnknownHostException e) {
		node = "unknown";
	    }
	}
	return node;
    }
    /**
     * The replace yields "BEGIN Fnd_Client_Logon_API.New__(?,?,?,?,?); END;", with no schema
     * prefix; its five placeholders match the five parameters register defines.
     */
    private static final String REGISTER_NEW =
        "BEGIN &INSTR; END;".replace("&INSTR;", "Fnd_Client_Logon_API.New__(?,?,?,?,?);");
    
    /**
     * Registers the client logon in the database.
     * Takes the directory ID, the HTTP session ID and the client headers
     * (OS user, machine, program and user agent) from the specified HTTP servlet request.
     */
    public static void register(final HttpServletRequest request) throws IfsException {        
        final Logger log = LogMgr.getDatabaseLogger();
        // A null session or principal is carried through as null; getSessionHash maps null to
        // null, so either one being null leads to the warning branch below.
        final String sessionHash = getSessionHash(request.getSession() == null ? null : request.getSession().getId());
        final String principal = request.getUserPrincipal() == null ? null : request.getUserPrincipal().getName();
        // Header values are URL-decoded as UTF-8, so "a%20b" becomes "a b"; a missing header stays
        // null.
        final String osUser = unescapeHttpParameter(request.getHeader("Os-User"));
        final String program = unescapeHttpParameter(request.getHeader("Program"));
        
        // Without both a hash and a principal nothing is written to the database and no exception
        // is raised.
        if (sessionHash == null || principal == null) {
            if (log.info) {
                log.warning("WARNING! Cannot register client logon because of undefined HTTP Session and/or User Principal. Session ID: [&1] Principal: [&2] Os User: [&3]"
                            , sessionHash, principal, osUser);
            }
        }
        else {
            // The stored DIRECTORY_ID is upper-cased, e.g. "user1" becomes "USER1", while the
            // application user set below keeps the principal's original case.
            final String directoryId = principal.toUpperCase();
            boolean skipRegistration = false;
            // Three checks, tried in order, can mark the logon as skipped: an internal user, a
            // client program from a fixed list compared without case, or a program name starting
            // with a fixed prefix; a null program matches none of them.
            if (FndSecurityUtil.isInternalUser(directoryId)) {
                skipRegistration = true;
            }
            else if ("IfsCloudUplinkServer.exe".equalsIgnoreCase(program) || "IFSCloudUplinkService.exe".equalsIgnoreCase(program) || "w3wp.exe".equalsIgnoreCase(program) || "ReportingServicesService.exe".equalsIgnoreCase(program)) {
                skipRegistration = true;
            }
            else if (program != null && program.startsWith("IFS Java Access Provider")) {
                skipRegistration = true;
            }
            
            
            // Written before the skip decision is acted on, so this line also appears for skipped
            // logons.
            if (log.info) {
                log.info("Registering client logon. HTTP session ID: [&1] Principal: [&2] Os User: [&3]"
                         , sessionHash, principal, osUser);
            }
            
            // Skipped logons return before any connection is taken or the application user is
            // changed.
            if (skipRegistration) {
                if (log.info) {
                    log.info("Skipped registration of client logon for IFS internal user");
                }
                
                return;
            }
            
            FndServerContext ctx = FndServerContext.getCurrentServerContext();
            // The application user is set to the principal before the connection is requested from
            // the current server context.
            ctx.setApplicationUser(principal);
            
            // try-with-resources closes the connection after whichever of commit or rollback ran.
            try (FndConnection c = ctx.getConnectionManager().getPlsqlConnection()) {
                try {
                    // Open transient transaction for updating client logon
                    c.getConnection().setAutoCommit(false);
                    try (FndStatement stmt = c.createStatement()) {
                        // Collects the values passed as the ATTR string: node name, session hash,
                        // upper-cased directory ID, decoded client headers, the user agent as
                        // sent, and the current time formatted by the context's timestamp format.
                        AttributeString attr = new AttributeString();
                        attr.add("NODE", NODE_NAME);
                        attr.add("SESSION_ID", sessionHash);
                        attr.add("DIRECTORY_ID", directoryId);
                        attr.add("OS_USER", osUser);        
                        attr.add("MACHINE", unescapeHttpParameter(request.getHeader("Machine")));
                        attr.add("PROGRAM", unescapeHttpParameter(request.getHeader("Program")));
                        attr.add("USER_AGENT", request.getHeader("User-Agent"));
                        attr.add("SESSION_CREATED", FndContext.getCurrentTimestampFormat().format(new Date()));         
                        
                        // Three outputs, the in-out attribute string and the action "DO" make up
                        // the five arguments of New__.
                        stmt.defineOutParameter("INFO", FndSqlType.STRING);
                        stmt.defineOutParameter("OBJID", FndSqlType.STRING);
                        stmt.defineOutParameter("OBJVERSION", FndSqlType.STRING);
                        stmt.defineInOutParameter(new FndSqlValue("ATTR", attr.toString()));
                        stmt.defineInParameter(new FndSqlValue("ACTION", "DO"));
                        stmt.prepareCall(REGISTER_NEW);
                        
                        stmt.execute();
                        if (log.info) {
                            stmt.getString(1);
                            stmt.getString(2);
                            stmt.getString(3);
                            stmt.getString(4);
                        }
                    }
                    c.getConnection().commit(); // For transient transaction only !!
                }
                catch (IfsException | SQLException e) {
                    log.error(e, "Error during registration of client logon: &1"
                              , e.getMessage());
                    try {
                        c.getConnection().rollback();
                    } catch (SQLException x) {
                        if (log.warning) {
                            log.warning("Could not rollback client registration: &1"
                                        , x.getMessage());
                        }
                    }
                    // Of the caught failures, only a license violation is rethrown, and only after
                    // the rollback attempt.
                    if (e instanceof LicenseViolationException) {
                        throw (LicenseViolationException)e;
                    }
                }                
            }
        }        
    }
    
    /**
     * Removes the client logon from database.
     */
    public static void unregister(final String sessionId) {
        // Hashes the raw session ID exactly as register does, so the same ID yields the SESSION_ID
        // value stored at registration.
        final String sessionHash = getSessionHash(sessionId);
        final Logger log = LogMgr.getDatabaseLogger();
        if (log.info) {
            log.info("Un-registering client session [&1]",sessionHash);
        }
        final String fndbas = FndPlsqlConfig.getApplicationOwner() ;
        // replace applies to the literal before concatenation, and the token takes its ';' along, so
        // the replacement ends in one, giving "BEGIN <owner>.Fnd_Client_Logon_API.Remove_Session(?);
        // COMMIT; END;". The commit is inside the block.
        final String plsql = "BEGIN " + fndbas + ".&INSTR; COMMIT; END;"
                                 .replace("&INSTR;", "Fnd_Client_Logon_API.Remove_Session(?);");
        
        FndServerContext ctx = FndServerContext.getCurrentServerContext();        
        try {
            // Runs as the application owner directory ID rather than the session's user; the
            // connection is requested after this change.
            ctx.setApplicationUser(FndJ2eeFramework.getAppOwnerDirectoryId());
            try (FndConnection c = ctx.getConnectionManager().getPlsqlConnection() ;
                 FndStatement stmt = c.createStatement() ) {
                stmt.defineInParameter(new FndSqlValue("SESSION_ID", sessionHash));
                stmt.prepareCall(plsql);
                stmt.execute();
            }
        } catch (IfsException e) {
            // Failures are only logged as warnings; no checked exception leaves this method.
            if (log.warning) {
                log.warning("Could not unregister client session [&1]: &2"
                            , sessionHash, e.getMessage());
            }
        }
    }
    
    /**
     * Removes every logon row whose NODE equals this JVM's node name, running as the application
     * owner; failures are logged as warnings only.
     */
    public static void unregisterAll() {
        final Logger log = LogMgr.getDatabaseLogger();
        if (log.info) {
            log.info("Removing all client sessions for node [&1]",NODE_NAME);
        }
        
        final String fndbas = FndPlsqlConfig.getApplicationOwner() ;
        // Removes every logon row registered with NODE set to NODE_NAME, then commits.
        String plsql = "BEGIN FOR session_ IN (SELECT session_id FROM &AO.fnd_client_logon WHERE node = ?) "
                       + "LOOP &AO.&INSTR; END LOOP; COMMIT; END;"; 
              
        // &AO appears twice in the template, as schema prefix of both the table and the API call,
        // while &INSTR; supplies the per-row removal call.
        plsql = Str.replace(plsql, "&AO", fndbas);                                
        plsql = Str.replace(plsql, "&INSTR;", "Fnd_Client_Logon_API.Remove_Session(session_.session_id);"); 
        
        FndServerContext ctx = FndServerContext.getCurrentServerContext();   
        try {
            ctx.setApplicationUser(FndJ2eeFramework.getAppOwnerDirectoryId());
            try (FndConnection c = ctx.getConnectionManager().getPlsqlConnection();
                 FndStatement stmt = c.createStatement()) {
                stmt.defineInParameter(new FndSqlValue("NODE", NODE_NAME));
                stmt.prepareCall(plsql);
                stmt.execute();
            }
        } catch (IfsException e) {
            if (log.warning) {
                log.warning("Could not unregister old client sessions for node [&1]: &2"
                            , NODE_NAME, e.getMessage());
            }
        }
    }   
    
    private static String unescapeHttpParameter(String value) {
        try {
            // Decodes URL escapes as UTF-8, so "+" also turns into a space; if the charset were
            // unsupported, the raw value is returned unchanged.
            return value == null ? null : URLDecoder.decode(value,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    /**
     * Calculates the SHA-256 hash of the specified session ID and returns
     * the base64 representation of the hashed digest. Iterates through
     * the hashing cycle 3 more times. 
     */
    private static String getSessionHash(final String sessionId) {
        // Null in gives null out, which register treats as a missing session.
        if (sessionId == null)
            return sessionId;
        
        try {
            // One digest of the UTF-8 bytes followed by three digests of the previous result, four
            // SHA-256 rounds in all, then base64 text of the final 32 bytes.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] input;
            digest.reset();
            input = digest.digest(sessionId.getBytes("UTF-8"));
            // Repeat 3 times
            for(int i=0; i<3; i++) {
                digest.reset();
                input = digest.digest(input);
            }            
            return Util.toBase64Text(input);
        }
        catch (NoSuchAlgorithmException | IOException e) {
            // Failures are logged and rethrown wrapped in IfsRuntimeException rather than returned
            // as null.
            final Logger log = LogMgr.getFrameworkLogger();
            log.error(e, "Session hashing failed");
            throw new IfsRuntimeException(e, "Session hashing failed");
        }
    }    
}
