package com.calvodex.appmanager.tomcatagent.ver5.realm;

import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.APMMultiFactorAuthUtil;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.MyThreadLocal;
import com.adventnet.appmanager.util.UserCreationUtil;
import com.adventnet.appmanager.util.UserScopeUtil;
import com.adventnet.appmanager.util.UserUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.appmanager.plugin.PluginUtil;
import com.calvodex.appmanager.plugin.RequestUtil;
import com.calvodex.appmanager.tomcat.principal.APMUserPrincipal;
import com.me.apm.usermanagement.util.DefaultAuthenticationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.sql.DataSource;

import org.apache.catalina.Server;
import org.apache.catalina.realm.RealmBase;
import org.joor.Reflect;

/**
 * Realm that does its own lookups over JDBC and JNDI. All checks run in the overridden
 * authenticate(String, String), so the RealmBase lookup hooks below are never relied on.
 */
public final class AMAuthenticatorRealm extends RealmBase {

    protected static final String CLASSNAME = "AMAuthenticatorRealm";
    /**
     * JNDI name that openDBConnection looks up in the server's global naming context. Tomcat fills
     * it through setDataSourceName when the Realm element has a dataSourceName attribute; while it
     * is null the lookup fails and the pool fallback is used.
     */
    protected String dataSourceName = null;

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * Returns null because passwords are never handed to RealmBase for comparison; every check
     * happens in authenticate.
     */
    @Override
    protected String getPassword(String username) {
        return null;
    }

    /**
     * Returns null because principals are built only in authenticate, along with their role lists.
     */
    @Override
    protected Principal getPrincipal(String username) {
        return null;
    }

    /**
     * Entry point Tomcat calls for a username and password. It owns the connection it opens: JNDI
     * connections are closed in the finally block, while pool connections are left to the pool. It
     * returns null on any refusal or SQLException.
     */
    @Override
    public Principal authenticate(String username, String credentials) {
        Connection dbConnection = null;
        boolean isAMConnectionPool = false;
        try {
            if (username != null && credentials != null) {
            	// The two internal accounts never reach the database path. A null username skips
            	// this check, and the NullPointerException it later raises inside the
            	// connection-based authenticate is caught there, so the login is refused.
            	if("reportadmin".equals(username) || "systemadmin_enterprise".equals(username)) {
            		return validateInternalUsers(username, credentials);
            	}
            }

            // A null here means the JNDI lookup or getConnection failed. openDBConnection has
            // already logged the reason.
            dbConnection = openDBConnection();
            if (dbConnection == null || (dbConnection != null && dbConnection.isClosed())) {
                container.getLogger().error(
                        "AMAuthenticatorRealm :: authenticate() :: dbConnection is null or closed : "
                                + (dbConnection != null && dbConnection.isClosed() ? "true" : "false") + " for "
                                + username + " username. So going to try with AMConnectionPool");
                try {
                    // Static getConnection is found by name at run time. The empty Object[] is
                    // passed as the invoke receiver, which a static method ignores; any failure
                    // leaves dbConnection null, and the login is refused just below.
                    dbConnection = (Connection) Class.forName("com.adventnet.appmanager.db.AMConnectionPool")
                            .getMethod("getConnection").invoke(new Object[] {});
                    isAMConnectionPool = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (dbConnection == null) {
                    return null;
                }
            }

            // The connection-based overload does every check. Any database writes made during a
            // first directory login, such as user creation and group ownership rows, happen on
            // this same connection.
            Principal principal = authenticate(dbConnection, username, credentials);
            // Commits those first-login writes when the connection is not in auto-commit mode, so
            // they persist before the connection goes back to JNDI or the pool.
            if(!dbConnection.getAutoCommit()) {
            	dbConnection.commit();
            }
            return principal;
        } catch (SQLException e) {
            container.getLogger().error(
                    "AMAuthenticatorRealm :: authenticate() :: Exception occured while authenticating "
                            + " for the " + username + " username. Error Message: " + e.getMessage());
            return null;
        } finally {
            // Only connections this method opened from JNDI are closed. A pool connection stays
            // open because isAMConnectionPool marks it as borrowed from the pool.
            if (!isAMConnectionPool && dbConnection != null) {
                closeDBConnection(dbConnection);
                dbConnection = null;
            }
        }
    }

    /**
     * Runs the whole login on the given connection. It splits a domain prefix, applies business
     * hours, validates the password on the path chosen by the plugin mode and the prefix, then
     * collects roles and the user id. Any exception in this chain is caught at the end and refuses
     * the login.
     */
    protected Principal authenticate(Connection dbConnection, String username, String credentials) throws SQLException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ArrayList<String> list = null;
        boolean adAuth = false;
        boolean isPlugin = false;
        Long loggedIn_userId = null;
        try {
            isPlugin = PluginUtil.isPlugin();
            // Splits once on a single backslash, so "3\jdoe" gives ["3", "jdoe"], "a\b\c" gives
            // ["a", "b\c"] and "jdoe" gives ["jdoe"]. The regex literal stands for one backslash.
            String[] userNameArray = username.trim().split("\\\\", 2);
            // Check number of Domain Controllers present to break down query
            // execution in case no domain controllers
            int domainsCount =0;
            
            Thread t = Thread.currentThread();
 			
            try {
                // When this count fails or returns 0, prefixed names are not split below and keep
                // their backslash. The plugin branch relies on that to spot direct AD logins.
                stmt = dbConnection.prepareStatement("select count(ID) as domainsCount from AM_DOMAINCONTROLLERS");
                rs = stmt.executeQuery();
                if (rs.next()) {
                    domainsCount = rs.getInt("domainsCount");                    
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeResultSet(rs);
                closePreparedStatement(stmt);
            }

            container.getLogger().error("AMAuthenticatorRealm :: authenticate() :: domainsCount: " + domainsCount + " :: username: " + username + " :: thread id: " + t.getId());

            // Check if the login details is of Domain / local User
            if (userNameArray.length > 1 && (domainsCount > 0)) {
                // A prefix of "select" or "local" means a local account, and any other prefix is
                // taken as a domain controller ID. For example, "2\jdoe" with one controller sets
                // adAuth and leaves "jdoe", while "local\jdoe" stays a local login for "jdoe".
                if (!("select".equals(userNameArray[0]) || "local".equals(userNameArray[0]))) {
                    adAuth = true;
                }
                // From here on, username is the bare name without its prefix. The prefix itself is
                // still read from userNameArray[0] as the domain ID.
                username = userNameArray[1];
            }
            container.getLogger().error("AMAuthenticatorRealm :: authenticate() :: isPlugin: " + isPlugin + " :: adAuth: " + adAuth + " :: thread id: " + t.getId());
            boolean validated = false;
            
            // Outside plugin mode, a user outside their configured business hours is refused
            // before any password check runs.
            if(!isPlugin) {
            	validated = validateBusinessHours(dbConnection, username);
                if(!validated) {
                	return null;
                }
            }
            
            // Both per-thread values are reset for each login because request threads are pooled
            // and would otherwise keep the previous login's state. Validation may later overwrite
            // the name with the stored casing.
            loginUserName.set(username);
            isAuthenticationFailure.set(false);
            // Local User Authentication
            if (!adAuth) {
            	// In plugin mode, three cases follow. A name that still holds a backslash while
            	// the OPM flag is off, for example "CORP\jdoe" with no local controllers, is a
            	// direct AD login checked only by the servlet. With the OPM flag on, the servlet
            	// checks a non-AD login. Otherwise the servlet is skipped and the local database
            	// decides.
            	if(isPlugin) {
            		/*
            		 * Check whether the plugin user is a local user or an AD user using CASE 1 and CASE 2
            		 */
            		boolean isDirectADLogin = false;
            		
            		/* CASE 1: If the username contains "\" and MyThreadLocal.getIsOpm() is false, like "D\USER" and "\USER", the user is treated as a direct AD login. */
            		isDirectADLogin = (username.contains("\\")) && !(MyThreadLocal.getIsOpm());
            		/*
            		 * CASE 2: If username doesn't contain "\" and MyThreadLocal.getIsOpm is false then local user trying to login separately in Plugin.
            		 * So OPM servlet authentication is skipped.
            		 */
            		if(!isDirectADLogin && !(MyThreadLocal.getIsOpm())) {
            			container.getLogger().error("[PLUGIN_USERTOKENAUTHENTICATION] AMAuthenticatorRealm : User trying to login Plugin separately with a localuser, hence bypassing OPM servlet authentication. username: " + username + " :: thread id: " + t.getId());
            		} else {
            			validated = validateCredentialsViaOPMServlet(username, credentials, isDirectADLogin);
            		}
            		
            		// A direct AD login has no local fallback, so a servlet refusal ends the login
            		// here.
            		if(!validated && isDirectADLogin) {
              			container.getLogger().error("[PLUGIN_USERTOKENAUTHENTICATION] AMAuthenticatorRealm : Authentication failure for the AD User "+ username + " using password. :: thread id: " + t.getId());
                   	 	return null;
                    }
            		
            		// Reached when the servlet refused a non-AD login or was skipped. The local
            		// password table then decides, excluding domain-mapped users because adAuth is
            		// false.
            		if(!validated) {
            			container.getLogger().error("[PLUGIN_USERTOKENAUTHENTICATION] AMAuthenticatorRealm : Authentication failure for username "+ username +" using usertoken. Proceed with validating using APM DB :: thread id: " + t.getId());
                    	// Proceed with validating using APM DB if not validated via OPM. If success then remaining flow continues.
                        validated = validateCredentials(dbConnection, username, credentials, adAuth);
                        if (!validated) {
                            container.getLogger().error("[PLUGIN_USERTOKENAUTHENTICATION] AMAuthenticatorRealm : Authentication failure for username "+ username +" :: thread id: " + t.getId());
                            return null;
                        }
            		}
            	} else {
            		// Non-plugin local login. validateCredentials also sets loginUserName to the
            		// stored casing of the name.
            		validated = validateCredentials(dbConnection, username, credentials, adAuth);
                    if (!validated) {
                        container.getLogger().error("AMAuthenticatorRealm : Authentication failure for username "+username);
                        return null;
                    }
            	}
            } //Active Directory Authentication
            else {
                // Superadmins are never bound against a directory. For anyone else a failed
                // directory check is split into two cases: a rejected bind or an empty password
                // stops the login, while other failures fall through to the stored password.
                if(!DBUtil.isSuperAdmin(username) && !adAuthenticate(dbConnection,username,credentials,userNameArray[0])) {
					if (isAuthenticationFailure.get()) {
						return null;
					}
					// Fallback after a directory failure that was not a rejected bind, such as an
					// unreachable server. isADAccount is true, so domain-mapped users are matched,
					// and a password stored through the STOREADPASSWORD option can still validate.
					validated = validateCredentials(dbConnection, username, credentials, adAuth);
                    if (!validated) {
                        container.getLogger().error("[PLUGIN_USERTOKENAUTHENTICATION] AMAuthenticatorRealm : Authentication failure for username "+ username);
                        return null;
                    }
                }
                else if(DBUtil.isSuperAdmin(username)) {
                	return null; // superadmin shouldn't be logged in through a domain
                }
            }

            list = new ArrayList<String>();
            //Getting roles for ad and local user. 
            if (adAuth) {
            	// Needs a mapper row tying this user to the very domain ID in the prefix, so a
            	// user mapped to another domain gets no roles. Rows are ordered by GROUPNAME and
            	// only the first one is read.
            	String loginCheckQuery = "select AM_UserPasswordTable.USERID,GROUPNAME,RESTRICTEDADMIN,PERMISSION from AM_UserPasswordTable,AM_UserGroupTable,AM_DOMAINCONTROLLERS,AM_DOMAINUSER_MAPPER where AM_UserPasswordTable.USERNAME=AM_UserGroupTable.USERNAME and AM_DOMAINCONTROLLERS.ID=AM_DOMAINUSER_MAPPER.DOMAINID and AM_DOMAINUSER_MAPPER.USERID=AM_UserPasswordTable.USERID and AM_UserPasswordTable.USERNAME = ? and AM_DOMAINUSER_MAPPER.DOMAINID=? order by GROUPNAME";
            	stmt = dbConnection.prepareStatement(loginCheckQuery);
            	stmt.setString(1, loginUserName.get());
            	// adAuth is only set for a prefix other than "select" or "local". A non-numeric
            	// prefix throws here and is caught at the end, which refuses the login.
            	stmt.setInt(2, Integer.parseInt(userNameArray[0]));
                rs = stmt.executeQuery();
                String loginGroupName = null;
                int delegatedAdmin = 0;
                int loginPermission = 0;
                if(rs.next()) {
                	loggedIn_userId = rs.getLong("USERID");
                	loginGroupName = rs.getString("GROUPNAME");
                	delegatedAdmin = rs.getInt("RESTRICTEDADMIN");
                	loginPermission = rs.getInt("PERMISSION");
                } else {
                	return null;
                }
                closeResultSet(rs);
            	// ADMIN or ENTERPRISEADMIN groups with PERMISSION 0 are mapped through
            	// RESTRICTEDADMIN, and every other case keeps the group itself. For example, ADMIN
            	// with PERMISSION 1 gives [ADMIN, USERS]; ADMIN with PERMISSION 0 and
            	// RESTRICTEDADMIN 0 gives [OPERATOR]; with RESTRICTEDADMIN 1 it gives [USERS].
            	if(!((UserCreationUtil.ROLES.ADMIN.toString()).equalsIgnoreCase(loginGroupName) || (UserCreationUtil.ROLES.ENTERPRISEADMIN.toString()).equalsIgnoreCase(loginGroupName)) || loginPermission != 0) {
            		list.add(loginGroupName);
            		if((UserCreationUtil.ROLES.ADMIN.toString()).equalsIgnoreCase(loginGroupName)) {
            			list.add(UserCreationUtil.ROLES.USERS.toString());
            		}
            	} else {
            		if(delegatedAdmin == 0) {
            			list.add(UserCreationUtil.ROLES.OPERATOR.toString());
            		} else {
            			list.add(UserCreationUtil.ROLES.USERS.toString());
            		}
            	}
            } else {
            	// A local user gets every group row as a role, trimmed and matched without regard
            	// to case. An empty list still yields a principal, with no roles.
            	stmt = dbConnection.prepareStatement("SELECT GROUPNAME FROM AM_UserGroupTable WHERE UPPER(USERNAME)=?");
                stmt.setString(1, username.toUpperCase());
                rs = stmt.executeQuery();
                while (rs.next()) {
                    list.add((rs.getString(1)).trim());
                }
                closeResultSet(rs);
                closePreparedStatement(stmt);
                // The user id is looked up by the stored-case name from validateCredentials. If no
                // row matches, the principal carries a null id.
                stmt = dbConnection.prepareStatement("SELECT USERID FROM AM_UserPasswordTable WHERE UPPER(USERNAME)=?");
                stmt.setString(1, loginUserName.get().toUpperCase());
                rs = stmt.executeQuery();
                if(rs.next()) {
                	loggedIn_userId = rs.getLong("USERID");
                }
            }

            AppManagerUtil.changeLanguageThread(loginUserName.get());
        } catch (Exception ex) {
            ex.printStackTrace();
            // a login that could not be checked to its end is refused
            return null;
        } finally {
            closeResultSet(rs);
            closePreparedStatement(stmt);
        }
        // Built only after every check passed. The name comes from loginUserName rather than the
        // typed input, so it has the stored casing or the directory account name.
        APMUserPrincipal customUserPrincipal = new APMUserPrincipal(loginUserName.get(), credentials, list,loggedIn_userId);
        customUserPrincipal.setPlugin(isPlugin);
        customUserPrincipal.setADAuth(adAuth);
        return customUserPrincipal;
    }

    /**
     * Asks the OPM servlet to check the credentials over a local request and treats any response
     * containing "true" as success. Exceptions make it return false, and the OPM flag on the
     * thread is cleared in every case.
     */
    private boolean validateCredentialsViaOPMServlet(String username, String credentials, boolean isPluginADUser) throws SQLException {
    	
    	boolean validated = false;
    	String response = "";
    	String servletURL = "/servlets/AppManagerAuthenticateServlet";
    	Properties loginProps = new Properties();
    	Thread t = Thread.currentThread();
    	try {
    		// Setting OPM host name as localhost for calling servlet directly in OPM
    		loginProps.put("opmhostname","localhost"); 
    		
    		loginProps.put("userName", username);
	      	loginProps.put("isAdAuthenticate", String.valueOf(isPluginADUser));

	      	container.getLogger().error("AMAuthenticatorRealm.validateCredentialsViaOPMServerlet() | Proceeding to validate credentials via OPM Servlet" + 
	      								" | username : " + username + 
	      								" | isADAuthentication: " + isPluginADUser  + 
	      								" | credentials is not a null: " + (credentials != null) + " | Thread name: " + (t.getName() + " | Thread id: " + t.getId()));

	      	// The password is sent AES-CBC encrypted with the plugin key rather than as plain
	      	// text. The servlet receives it under authKey.
	      	String earKey = PluginUtil.getEARKeyForAuthToken();
	        String password = AMEncryption.encrypt_AES_CBC_withKey(earKey.getBytes(), credentials);
	      	loginProps.put("authKey", password);
	      	
	        response = RequestUtil.getURLResponse(servletURL, loginProps);
	        container.getLogger().error("AMAuthenticatorRealm.validateCredentialsViaOPMServerlet() | response : " + response + " | Thread id: " + t.getId());

	        // A null response, or one without "true", counts as a refusal.
	        if(response != null && response.contains("true")){
	        	validated = true;
	        }
	        container.getLogger().error("AMAuthenticatorRealm.validateCredentialsViaOPMServerlet() | validated : " + validated + " | Thread id: " + t.getId());

    	} catch (Exception ex) {
    		ex.printStackTrace();
    		container.getLogger().error("AMAuthenticatorRealm.validateCredentialsViaOPMServerlet() | Exception : " + (ex.getMessage() + " | Thread id: " + t.getId()));
    	} finally {
    		// Clears the OPM flag so the next request on this pooled thread starts without it,
    		// even when validation threw.
    		MyThreadLocal.removeIsOpm();
    	}
    	return validated;
    }

	/**
	 * Checks the password by an LDAP bind, returning true on success. For a user already mapped to
	 * the domain, a successful bind is enough. For an unmapped user, it also searches the
	 * directory for the user's groups, creates the local account on the first group that matches
	 * and syncs group ownership rows. Either way, loginUserName ends up set to the account name.
	 */
	private boolean adAuthenticate(Connection dbConnection, String username, String credentials, String domainID) {
        String domianName = "";
        String dnsHost = "";
        int port = 389;
        String searchBase = "";
        String userID = "0";
        String dn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        PreparedStatement pst = null;
        String serverAuth = null;
        boolean addNewUser = false;
        String newADUserName = null;
        String newADUserEmail = null;
        String sslenabled = null;
        String storeADPassword = "false";

        try {
            // An existing user's mapping row supplies the directory settings and the stored DN in
            // one query. Without a row, the user is treated as new for this domain.
            stmt = dbConnection.prepareStatement(
                    "select dc.DOMAINNAME,dc.DNSHOST,dc.PORT,dc.DEFAULTNAMINGCONTEXT,upt.USERNAME,upt.USERID,usr.DISTINGUISHEDNAME,dc.AUTHENTICATION,dc.SSLENABLED,dc.STOREADPASSWORD from AM_DOMAINCONTROLLERS dc , AM_UserPasswordTable upt, AM_DOMAINUSER_MAPPER usr where UPPER(upt.USERNAME)=? and upt.USERID=usr.USERID and usr.DOMAINID=dc.ID and dc.ID=?");
            stmt.setString(1, username.toUpperCase());
            stmt.setInt(2, Integer.parseInt(domainID));
            rs = stmt.executeQuery();
            if (rs.next()) {
                domianName = rs.getString(1);
                dnsHost = rs.getString(2);
                port = rs.getInt(3);
                searchBase = rs.getString(4);
                // Replaces the typed name with the stored one, so later steps and loginUserName
                // use the database casing.
                username = rs.getString(5);
                userID = rs.getString(6);
                dn = rs.getString(7);
                // The stored DN may hold entity-encoded characters, which are turned back before
                // the bind. For example, CN=a&quot;b becomes CN=a"b. A missing DN becomes "", and
                // authenticateADUser then binds as user@domain.
                dn = dn != null ? dn.replace("&quot;", "\"").replace("&#39;", "'").replace("&#96;", "`")
                        .replace("&lt;", "<").replace("&gt;", ">") : "";
                serverAuth = rs.getString(8);
                // Stored flags are 1 for on; any other value means off. They travel as
                // "true"/"false" strings in the details map.
                sslenabled = (rs.getInt(9) == 1) ? "true" : "false";
                storeADPassword = (rs.getInt(10) == 1) ? "true" : "false";

            } else {
                // check new user
                Statement con = null;
                ResultSet userSet = null;
                String createDomainUser = null;
                try {
                	con =  dbConnection.createStatement();
                    // Only an explicit "false" for createDomainUser blocks first-login creation. A
                    // missing row or a failed query lets it go ahead.
                    userSet = con.executeQuery("select VALUE from AM_GLOBALCONFIG where NAME='createDomainUser'");
                    if(userSet.next()) {
                        createDomainUser = userSet.getString("VALUE");
                    }
                    if("false".equalsIgnoreCase(createDomainUser)) {
                        container.getLogger().error("New domain user creation is set to false");
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeResultSet(userSet);
                    closeStatement(con);
                }
                // The name must pass the validity check, and its user directory path must not
                // climb out with ../ or ..\, before any account is made from it.
                if (!UserUtil.isValidUserName(username)) {
                    container.getLogger().error("User Name contains some Invalid characters. Invalid UserName :: " + username);
                    return false;
                }
                String userpath = UserUtil.getUserDirectoryForUserName(username);      
                if(AMSecurityUtil.checkPathTraversal(userpath)) {
                	container.getLogger().error("User Name with ../ and ..\\ are not allowed. Please provide a different User Name.");
                	return false;
                }
                ResultSet rs1=null;
                PreparedStatement ps=null;
                try{
                    // Any existing user with the same name in another case, whether local or in
                    // another domain, blocks creation. Reaching this point means no mapping
                    // existed for this domain.
                    ps = dbConnection.prepareStatement("select USERID from AM_UserPasswordTable where UPPER(USERNAME)=?");
                    ps.setString(1,username.toUpperCase());
                    rs1 = ps.executeQuery();
                    if(rs1.next()){              
                        container.getLogger().error("AMAuthenticator : Similiar Username in different case is already present, so failed to create new user on first login  :: Given username : " + username);
                        return false;
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }finally{
                    closeResultSet(rs1);
                    closePreparedStatement(ps);
                }
                // Marks the new-user path. authenticateADUser and ldapSearchContext read this flag
                // from the details map to pick the bind DN and the search form.
                addNewUser = true;
                closeResultSet(rs);
                closeStatement(stmt);
                // Without a mapping row, only the controller's settings are loaded. An unknown
                // domain ID refuses the login.
                stmt = dbConnection.prepareStatement(
                        "select DOMAINNAME,DNSHOST,PORT,DEFAULTNAMINGCONTEXT,AUTHENTICATION,SSLENABLED,STOREADPASSWORD from AM_DOMAINCONTROLLERS where ID=?");
                
                stmt.setInt(1,Integer.parseInt(domainID));
                rs = stmt.executeQuery();
                if(rs.next()) {
                	domianName = rs.getString("DOMAINNAME");
                	dnsHost = rs.getString("DNSHOST");
                	port = rs.getInt("PORT");
                	searchBase = rs.getString("DEFAULTNAMINGCONTEXT");
                	serverAuth = rs.getString("AUTHENTICATION");
                	sslenabled = (rs.getInt("SSLENABLED") == 1) ? "true" : "false";
                	storeADPassword = (rs.getInt("STOREADPASSWORD") == 1) ? "true" : "false";
                } else {
                	 container.getLogger().error("AMAuthenticator : No Users matching the given username : " +username + " and Domain Id : " + domainID + " present.");
                	 return false;
                }
            }
        } catch (Exception ee) {
            // A failure while loading settings, such as a non-numeric domain ID, is only printed.
            // The bind is still attempted with whatever values were read, starting from port 389
            // and empty strings.
            ee.printStackTrace();            
        } finally {
            closeResultSet(rs);
            closePreparedStatement(stmt);
        }
        // Shared parameter map for the bind and the searches. The key spellings, including
        // "domianName", must match what authenticateADUser and ldapSearchContext read.
        // loadPropertiesFile later adds the attribute names from the configuration file to the
        // same map.
        HashMap<String, String> details = new HashMap<String, String>();
        details.put("username", username);
        details.put("credentials", credentials);
        details.put("domianName", domianName);
        details.put("dnsHost", dnsHost);
        details.put("searchBase", searchBase);
        details.put("port", port + "");
        details.put("dn", dn);
        details.put("importdata", "userlist");
        details.put("addNewUser", addNewUser + "");
        details.put("sslenabled", sslenabled);
        // An AUTHENTICATION value of LDAP selects the "ldap" keys of LdapConfiguration.conf.
        // Anything else, null included, selects "ad".
        if ("LDAP".equalsIgnoreCase(serverAuth)) {
            details.put("server", "ldap");
        } else {
            details.put("server", "ad");
        }
        // A null context means the bind failed. isAuthenticationFailure tells the caller whether
        // that was a rejected password or some other error.
        DirContext context = authenticateADUser(details);
        if (context == null) {
        	return false;
        } else {
            // Only new users go through group discovery. For existing users, the successful bind
            // is the whole check, and their mapping and groups are left as stored.
            if (addNewUser) {
                container.getLogger().error("AMAuthenticator :Searching User group as New login user " +username + " is available in domain:" + domianName);
                NamingEnumeration answer = ldapSearchContext(context, details);
                if (answer == null) {
                    return false;
                }
                String groupName;
                Attributes attrs = null;
                String primarygroupid = null;
                ArrayList groupmem;
                // Takes the first search result that has attributes. It records that result's full
                // DN and reads the account name and email through the configured attribute names.
                // An exception on one result moves on to the next, and a result without attributes
                // refuses the login.
                while (answer.hasMoreElements()) {
                    try {
                        SearchResult sr = (SearchResult) answer.next();
                        attrs = sr.getAttributes();
                        if (attrs != null) {
                        	if (addNewUser) {
                                details.put("dn", sr.getNameInNamespace());
                                if (attrs != null && attrs.get(details.get("usersamName")) != null) {
                                    newADUserName = (String) attrs.get(details.get("usersamName")).get();
                                    username = newADUserName;
                                    newADUserEmail = (String) attrs.get(details.get("userEmail")).get();
                                }
                            }
                        	break;
                        } else {                      
                            return false;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                groupmem = new ArrayList();
                StringBuilder groupSearchFilter =  new StringBuilder();
                        try {
                                // The configured member-of attribute names are separated by ';'.
                                // If there are none, or attrs is null because the search found
                                // nothing, no group terms are collected.
                                String[] memberOf = details.get("userMemberOf") != null
                                        ? details.get("userMemberOf").split(";")
                                        : new String[0];
                                String groupid = details.get("userGroupid");
                                for (String member : memberOf) {
                                    if (attrs.get(member) != null) {
                                    	NamingEnumeration groupEnum = attrs.get(member).getAll();
                                    	String commonName;
                                    	try {
	                                    	while(groupEnum.hasMoreElements()){
	                                    		commonName  = (String) groupEnum.next();
	                                    		// Keeps only the first RDN of each group DN by
	                                    		// splitting on the first comma that has no backslash
	                                    		// before it, then drops escape backslashes. For
	                                    		// example, CN=Ops\, East,OU=Groups,DC=x becomes the
	                                    		// filter term (CN=Ops, East).
	                                    		commonName = commonName.split("(?<!\\\\),", 2)[0];
	                                    		if(commonName.contains("\\")) { 
	                                    		    commonName = commonName.replace("\\","");
	                                    		}
	                                    		groupSearchFilter.append("(").append(commonName).append(")");
	                                    	}
                                    	} catch (Exception ex) {
                                    		ex.printStackTrace();
                                        }
                                    }
                                }
                                // Some directories leave the primary group out of member-of. Its
                                // id is read separately so the group whose token attribute equals
                                // it can be added by name below.
                                if (groupid != null && attrs.get(groupid) != null) {
                                    primarygroupid = (String) attrs.get(groupid).get();
                                }
                                // This search runs without groupFilterParam, so it scans every
                                // group object under the search base and compares each token
                                // attribute with the primary group id.
                                String grouptokenAttribute = details.get("groupTokenId");
                                if (grouptokenAttribute != null && primarygroupid != null) {
                                    details.put("importdata", "usergroup");
                                    NamingEnumeration groupanswers = ldapSearchContext(context, details);
                                    while (groupanswers.hasMoreElements()) {
                                        try {
                                            SearchResult sr = (SearchResult) groupanswers.next();
                                            attrs = sr.getAttributes();
                                            if( attrs!=null && attrs.get(grouptokenAttribute)!=null ){
                                                String groupTokenId = (String) attrs.get(grouptokenAttribute).get();
                                                if (groupTokenId.equalsIgnoreCase(primarygroupid)) {
                                                    if (attrs != null && attrs.get(details.get("groupsamName")) != null) {
                                                        groupName = (String) attrs.get(details.get("groupsamName")).get();
                                                        groupmem.add(groupName);
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }                      

                // The length test needs at least one real "(x)" term. Without one, no account is
                // created here, and the role query in authenticate then finds no mapping row and
                // refuses the login.
                if (groupSearchFilter.toString().trim().length()>2) {
                    details.put("importdata", "usergroup");
                    details.put("groupFilterParam", groupSearchFilter.toString());
                    NamingEnumeration groupanswers = ldapSearchContext(context, details);
                    // The second group search ORs the collected RDN terms and adds each match's
                    // account name to groupmem.
                    if(groupanswers == null) {
                        return false;
                    }
                    String primaryUserGroup = null;
                    while (groupanswers.hasMoreElements()) {
                        try {
                            SearchResult sr = (SearchResult) groupanswers.next();
                            attrs = sr.getAttributes();
                            if (attrs != null && attrs.get(details.get("groupsamName")) != null) {
                                groupName = (String) attrs.get(details.get("groupsamName")).get();
                                groupmem.add(groupName);                              
                            }                          
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // On an admin server, admin-level domain groups create ENTERPRISEADMIN users
                    // instead of ADMIN.
                    boolean isAdminServer = EnterpriseUtil.isAdminServer();

                    ArrayList<HashMap<String,String>> arr = new ArrayList<HashMap<String,String>>();
                    try {
                    	// Lists every group imported for this domain. The left join fills USERID
                    	// only where this user already owns the group. For a new user, userID is
                    	// still "0" here.
                    	stmt = dbConnection.prepareStatement("select GROUPNAME,AM_USERGROUP_OWNERS.USERID,AM_USERGROUP_CONFIG.GROUPID,AM_USERGROUP_CONFIG.USERLOGINROLE from AM_DOMAINUSERGROUP_MAPPING,AM_USERGROUP_CONFIG left outer join AM_USERGROUP_OWNERS on AM_USERGROUP_OWNERS.GROUPID=AM_USERGROUP_CONFIG.GROUPID AND AM_USERGROUP_OWNERS.USERID=? where AM_DOMAINUSERGROUP_MAPPING.GROUPID=AM_USERGROUP_CONFIG.GROUPID and AM_DOMAINUSERGROUP_MAPPING.DOMAINID=?");
                    	stmt.setInt(1, Integer.valueOf(userID));
                    	stmt.setInt(2, Integer.valueOf(domainID));
                        rs = stmt.executeQuery();
                        while (rs.next()) {
                            HashMap<String,String> map = new HashMap<String,String>();
                            map.put("groupname", rs.getString("GROUPNAME"));
                            map.put("groupid", rs.getString("GROUPID"));
                            map.put("userid", rs.getString("USERID"));
                            map.put("grouprole", rs.getString("USERLOGINROLE"));
                            arr.add(map);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        closeResultSet(rs);
                        closePreparedStatement(stmt);
                    }

                    // Without any imported groups for the domain, a new user cannot be placed
                    // anywhere and is refused.
                    int groupSize = arr.size();
                    if(groupSize==0 && addNewUser){
                        container.getLogger().error("No User Groups are added from the selected Domain");
                        return false;
                    }
                    Properties auditDetails = new Properties();
                    auditDetails.put("userName",username);
                    auditDetails.put("domianName",domianName);
                    ArrayList<String> userGroupId = new ArrayList<String>();
                    ArrayList<String> associatedMGId = new ArrayList<String>();
                    for (int i = 0; i < groupSize; i++) {
                        HashMap<String,String> map = arr.get(i);
                        String groupname = map.get("groupname");
                        // Groups the user belongs to in the directory are joined, and imported
                        // groups the user no longer belongs to are left.
                        if (groupmem.contains(groupname)) {
                            String role = UserCreationUtil.ROLES.OPERATOR.toString();
                            int delegatedAdmin = 1;
                            String userid = map.get("userid");
                            // The first matching group decides the new account's role. ADMIN or
                            // DELEGATEDADMIN becomes ADMIN, or ENTERPRISEADMIN on an admin server,
                            // and every other login role is copied. RESTRICTEDADMIN stays 1 except
                            // for DELEGATEDADMIN, which gets 0.
                            if (userid == null) {
                                if (addNewUser) {
                                    String groupRole = map.get("grouprole");
                                    if(UserCreationUtil.ROLES.ADMIN.toString().equals(groupRole) || UserCreationUtil.ROLES.DELEGATEDADMIN.toString().equals(groupRole)) {
                                        role = UserCreationUtil.ROLES.ADMIN.toString();
                                        if(isAdminServer) {
                                            role = UserCreationUtil.ROLES.ENTERPRISEADMIN.toString();
                                        }
                                        if(UserCreationUtil.ROLES.DELEGATEDADMIN.toString().equals(groupRole)) {
                                            delegatedAdmin = 0;
                                        }
                                    } else {
                                        role = groupRole;
                                    }
                                    boolean isValidEmail = UserUtil.isValidEmail(newADUserEmail);
                                    // An email failing validation is stored as "". The returned id
                                    // replaces "0" and is used for the ownership rows below.
                                    userID = createADUser(dbConnection, newADUserName, domainID, details.get("dn"), role, delegatedAdmin, isAdminServer, isValidEmail ? newADUserEmail : "");
                                    auditDetails.put("role", role);
                                    auditDetails.put("restrictedAdmin", delegatedAdmin);
                                    // "0" means creation failed, for example at the licence limit
                                    // or on an SQL error, and the login is refused.
                                    if("0".equalsIgnoreCase(userID.trim())) {
                                        return false;
                                    } else {
                                        details.put("username", newADUserName);
                                    }
                                    // Clearing the flag makes later matching groups only add
                                    // ownership rows, so results in the order G1 (OPERATOR), G2
                                    // (ADMIN) create an OPERATOR who also owns G2.
                                    addNewUser = false;
                                }
                                Statement insertStmt = null;
                                try {
                                    String groupid = map.get("groupid");
                                    //Associating Users to User Group
                                    Long userId = Long.valueOf(userID);
                                    insertStmt = dbConnection.createStatement();
                                    // Gives the user every monitor group of this user group they
                                    // don't already own. A failed insert is skipped without
                                    // stopping the others.
                                    ArrayList<String> ownerIds = getGrouphaids(dbConnection, groupid, userID);
                                    // Both ids are parsed as Long before they go into the
                                    // statement text, so only numbers reach the SQL.
                                    String query = "insert into AM_USERGROUP_OWNERS values (" + (Long.parseLong(groupid)) + "," + userId + ")";
                                    for(String haid: ownerIds) {
                                       try {
                                           insertStmt.executeUpdate("insert into AM_HOLISTICAPPLICATION_OWNERS values (" + Long.valueOf(haid) + "," + userId + ")");
                                           associatedMGId.add(haid);
                                       } catch (Exception ex) {
                                           ex.printStackTrace();
                                       }
                                    }
                                    insertStmt.executeUpdate(query);
                                    userGroupId.add(groupid);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }finally {
                                    closeStatement(insertStmt);
                                }
                            }
                        } else {
                            //Disassociating Users from User Group if not present in the remote user group
                            String userid = map.get("userid");
                            // A SQL NULL USERID from the left join means the user never owned this
                            // group, so there is nothing to remove.
                            if (userid != null && !("null".equalsIgnoreCase(userid))) {
                                Statement insertStmt = null;
                                try {
                                    Long userId = Long.parseLong(userid);
                                    Long groupid = Long.valueOf(map.get("groupid"));
                                    insertStmt = dbConnection.createStatement();
                                    String query = "delete from AM_USERGROUP_OWNERS where GROUPID=" + groupid + " and USERID=" + userId;
                                    insertStmt.executeUpdate(query);
                                    try {
                                    	Long deleteUserId = Long.valueOf(userID);
                                        // Removes only monitor groups reached through this group
                                        // and not through any other group the user still owns. The
                                        // inner subquery runs after the group owner row above is
                                        // deleted, so it sees only the remaining groups.
                                        String deleteQuery = "delete from AM_HOLISTICAPPLICATION_OWNERS WHERE OWNERID = " + deleteUserId + " AND HAID IN (select HAID from AM_USERGROUP_MAPPING where GROUPID = " + groupid + " and HAID not in (select haid from AM_USERGROUP_MAPPING where GROUPID in (select GROUPID from AM_USERGROUP_OWNERS where USERID=" + deleteUserId + ")))";
                                        insertStmt.executeUpdate(deleteQuery);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    closeStatement(insertStmt);
                                }
                            }
                        }
                    }
                    // A first-login audit entry is written only when an account id was obtained.
                    // Its user group and monitor group names come from the ids collected in the
                    // loop, or "-" when there are none.
                    if(!"0".equalsIgnoreCase(userID.trim())){
                        auditDetails.put("userId",userID);
                        String userGroupName = userGroupId.isEmpty() ? "-" : UserUtil.getUserGroupNameForIds(userGroupId.toString().replace("[","").replace("]",""));
                        String associatedMgName = associatedMGId.isEmpty() ? "-" : DBQueryUtil.getResourceNameFromIds(associatedMGId.toString().replace("[","").replace("]",""));
                        auditDetails.put("usergroup",userGroupName);
                        auditDetails.put("monitorGroup",associatedMgName);
                        MyThreadLocal.setUserName(newADUserName);
                        UserUtil.auditForFirstLoginUserCreation(auditDetails);
                    }
                    // The flag is still set when no imported group matched the user's directory
                    // groups, so no account exists and the login is refused.
                    if(addNewUser) {
                        container.getLogger().error("The user "+newADUserName +" cannot be associated to any groups imported from this Domain ");
                        return false;
                    }
                }
            } else {
                container.getLogger().error("AMAuthenticator : Authentication success for user:" +username);
            }
        }
        // With STOREADPASSWORD on, the password is passed to the same migrateUserPassword call
        // that validateCredentials makes. That call is what the local fallback in authenticate
        // relies on when the directory cannot be reached.
        if ("true".equalsIgnoreCase(storeADPassword)) {
        	UserCreationUtil.migrateUserPassword(dbConnection, username, credentials);
        }
        // An existing user keeps the stored name, while a new user gets the directory account name
        // set after creation.
        loginUserName.set(details.get("username"));
        return true;
    }

    /**
     * Gives the user a random 32-character hex API key, but only when a row exists and its APIKEY
     * is null, so existing keys are never replaced. All errors are printed and swallowed.
     */
    public void insertAPIKey(Connection dbConnection, String username) throws Exception {
        PreparedStatement statement = null;
        ResultSet rs = null;
        String APIKey = null;
        try {
            statement = dbConnection.prepareStatement("select APIKEY from AM_UserPasswordTable where UPPER(USERNAME)=?");
            statement.setString(1, username.toUpperCase());
            rs = statement.executeQuery();
            if (rs.next()) {
                APIKey = rs.getString("APIKEY");
                if (APIKey == null) {
                    APIKey = AMSecurityUtil.getRandomHexString(32);
                    try {
                        closePreparedStatement(statement);
                        // The placeholder is wrapped by DBQueryUtil.encode for the stored form of
                        // the key. The first statement is closed before the variable is reused.
                        String query = "UPDATE AM_UserPasswordTable SET APIKEY=" + DBQueryUtil.encode("?") + " WHERE UPPER(USERNAME)=?";
                        statement = dbConnection.prepareStatement(query);
                        statement.setString(1, APIKey);
                        statement.setString(2, username.toUpperCase());
                        statement.executeUpdate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeResultSet(rs);
            closePreparedStatement(statement);
        }
    }

    /**
     * Creates or links a directory user and returns the user id as a string, or "0" on failure. An
     * existing exact-case name only gets a domain mapping row. A new one gets its user row, roles,
     * domain mapping with DN, user mapping, API key, token and TOTP setup, in that order.
     */
    private String createADUser(Connection dbConnection, String newADUserName, String domainID, String dn, String role, int delegatedAdmin,boolean isAdminServer,String email) {
        ResultSet  maxSet=null;
        Statement statement = null;
        PreparedStatement ps = null;
        PreparedStatement domainMap = null;
        PreparedStatement userRole = null;
        PreparedStatement domainUserMap = null;
        PreparedStatement userQuery = null;
        int maxId=0;
        int count = 0;
        try {
            statement = dbConnection.createStatement();

            if(isAdminServer){
                // One query returns two rows told apart by name: the next id, max(USERID)+1, and
                // the user count excluding the two internal accounts. For example, a largest id of
                // 41 gives maxId 42.
                maxSet = statement.executeQuery("select max(USERID)+1 as value , 'tableid' as name from AM_UserPasswordTable union select  count(*) as value, 'count' as name from AM_UserPasswordTable where USERNAME not in ('reportadmin','systemadmin_enterprise')");
            }else {
                // Outside an admin server, only ids below 10000000 count toward the next id, so
                // new users stay in that range.
                maxSet = statement.executeQuery("select max(USERID)+1 as value , 'tableid' as name from AM_UserPasswordTable WHERE USERID < 10000000 union select  count(*) as value, 'count' as name \tfrom AM_UserPasswordTable where USERNAME not in ('reportadmin','systemadmin_enterprise')");
            }
            while(maxSet.next()){
                String name = maxSet.getString("name");
                if("tableid".equalsIgnoreCase(name)){
                    maxId=maxSet.getInt("value");
                }else{
                    count = maxSet.getInt("value");
                }
            }

            // am.permitted.Users caps the number of users, and -1 lifts the cap. With the cap at
            // 10 and 10 users already counted, creation is refused with "0".
            int userCount = Integer.parseInt(System.getProperty("am.permitted.Users"));
            if (userCount != -1) {
                if (count >= userCount) {
                    container.getLogger().error("License is permitted for only " + userCount + " users");
                    return "0";
                }
            }
            ResultSet rs = null;
            try {
                // This match is exact, unlike the earlier case-insensitive checks, so a row found
                // here is the same account seen from another domain, and only the mapping is
                // added.
                userQuery = dbConnection.prepareStatement("select USERID from AM_UserPasswordTable where USERNAME=?");
                userQuery.setString(1, newADUserName);
                rs = userQuery.executeQuery();
                if(rs.next()) {
                    String userid = rs.getString("USERID");
                    domainMap = dbConnection.prepareStatement("INSERT INTO AM_DOMAINUSER_MAPPER (USERID,DOMAINID) VALUES (?,?)");
                    domainMap.setLong(1,Long.valueOf(userid));
                    domainMap.setLong(2,Long.valueOf(domainID));
                    domainMap.execute();
                    return userid;
                } else {
                    ps = dbConnection.prepareStatement("INSERT INTO AM_UserPasswordTable (USERID,USERNAME,RESTRICTEDADMIN,EMAILID) values (?,?,?,?)");
                    ps.setLong(1, maxId);
                    ps.setString(2, newADUserName);
                    ps.setInt(3, delegatedAdmin);
                    ps.setString(4, DBQueryUtil.addEscapeSequence(email));
                    ps.execute();

                    // Admin-level roles also get the USERS role in a second batch entry, matching
                    // the lists that authenticate builds for admins.
                    userRole = dbConnection.prepareStatement("INSERT INTO AM_UserGroupTable VALUES (?,?)");
                    userRole.setString(1, newADUserName);
                    userRole.setString(2, role);
                    userRole.addBatch();
                    if((UserCreationUtil.ROLES.ADMIN.toString()).equals(role) || (UserCreationUtil.ROLES.ENTERPRISEADMIN.toString()).equals(role)) {
                        userRole.setString(1, newADUserName);
                        userRole.setString(2, UserCreationUtil.ROLES.USERS.toString());
                        userRole.addBatch();
                    }
                    userRole.executeBatch();

                    // The three-value insert relies on the table's column order (user id, domain
                    // id, DN). The DN is the full name found by the directory search.
                    domainUserMap = dbConnection.prepareStatement("INSERT INTO AM_DOMAINUSER_MAPPER VALUES (?,?,?)");
                    domainUserMap.setLong(1, maxId);
                    domainUserMap.setLong(2, Long.valueOf(domainID));
                    domainUserMap.setString(3,dn);
                    domainUserMap.execute();

                    DBUtil.updateUserMapping(newADUserName,String.valueOf(maxId));

                    insertAPIKey(dbConnection, newADUserName);
                    UserScopeUtil.userTokenHandler((long)maxId, role, String.valueOf(delegatedAdmin), true, UserScopeUtil.SERVICE_DETAILS.Site24x7);
                    APMMultiFactorAuthUtil.handleNewUserTOTP((long) maxId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure after the licence check returns "0". Rows already inserted on this
                // connection are not removed here.
                return "0";
            } finally {
                closeResultSet(rs);
                closePreparedStatement(userQuery);
                closePreparedStatement(domainMap);
                closePreparedStatement(userRole);
                closePreparedStatement(domainUserMap);
                closePreparedStatement(ps);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSet(maxSet);
            closeStatement(statement);
        }
        return String.valueOf(maxId);
    }

    /**
     * Returns the monitor group ids (HAID) mapped to the user group that the user does not yet
     * own, as strings. On error it returns what was read so far, possibly nothing.
     */
    private ArrayList<String> getGrouphaids(Connection dbConnection, String groupid, String userID){
    ResultSet	groupMgs = null;
	Statement insertStmt = null;
	ArrayList<String> haids = new ArrayList<String>();
    try {
    	insertStmt = dbConnection.createStatement();
    	groupMgs = insertStmt.executeQuery("select AM_USERGROUP_MAPPING.HAID from AM_USERGROUP_MAPPING where AM_USERGROUP_MAPPING.GROUPID="+(Long.valueOf(groupid))+" and HAID not in (select HAID from AM_HOLISTICAPPLICATION_OWNERS where OWNERID="+(Long.valueOf(userID))+")");
        while(groupMgs.next()){
        	haids.add(groupMgs.getString("HAID"));
        }
    }catch(Exception ex) {
   	 ex.printStackTrace();
    }finally {
   	 closeResultSet(groupMgs);
   	 closeStatement(insertStmt);
    }
    return haids;
   }
    
    /**
     * Binds to the directory as the user with a simple bind and returns the open context, or null
     * on failure. A rejected password sets isAuthenticationFailure, while other errors such as an
     * unreachable host leave it unset so authenticate can fall back to the stored password.
     */
    private DirContext authenticateADUser(HashMap<String, String> details) {
        DirContext ctxGC = null;
        String newUser = "";
        String username = "";
        String host = "";
        try {
            String userprimaryAttribute = details.get("usersamName");
            // The attribute names are read from LdapConfiguration.conf on the first bind for this
            // details map. Later searches reuse them from the same map.
            if (userprimaryAttribute == null) {
                loadPropertiesFile(details);
                userprimaryAttribute = details.get("usersamName");
            }
            username = details.get("username");
            String password = details.get("credentials");
            // A simple bind with an empty password is an unauthenticated bind, which directory
            // servers let through, so it counts as a failed authentication.
            if (password == null || password.isEmpty()) {
                isAuthenticationFailure.set(true);
                return null;
            }
            String domain = details.get("domianName");
            host = details.get("dnsHost");
            newUser = details.get("addNewUser");
            int port = Integer.valueOf(details.get("port"));
            String distinguishedName = details.get("dn");
            String server = details.get("server");
            String sslenabled = details.get("sslenabled");
            if (distinguishedName == null || "".equals(distinguishedName)) {
                distinguishedName = username + "@" + domain;
            }
            // For a new LDAP-type user, the typed name is used directly as the bind DN.
            if ("true".equalsIgnoreCase(newUser) && ("ldap".equalsIgnoreCase(server))) {
                distinguishedName = username;
            }

            Hashtable<String,String> environment = new Hashtable<String,String>();
            // The port from the controller settings applies to both schemes. SSLENABLED only
            // switches the scheme to ldaps.
            String ldapurl = "ldap://"+host+":"+port;
            
            if("true".equalsIgnoreCase(sslenabled)) { 
                ldapurl = "ldaps://"+host+":"+port;
            }
            environment.put(Context.PROVIDER_URL, ldapurl);
            environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.SECURITY_PRINCIPAL, distinguishedName);
            container.getLogger().error("AMAuthenticatorRealm:environment:"+environment);
            // The password is added after the environment is logged, so the logged text never
            // contains it.
            environment.put(Context.SECURITY_CREDENTIALS, password);
            ctxGC = new InitialLdapContext(environment,null);

        } catch (AuthenticationException auth) {
         	isAuthenticationFailure.set(true);
            auth.printStackTrace();
        } catch (Exception ex) {

            container.getLogger().error("AMAuthenticatorRealm: Authentication failed for AD/LDAP user "+username+" host:"+ host +" Is New User: "+newUser+" Message:"+ex.toString());
            ex.printStackTrace();
        }
        return ctxGC;
    }

    private static String attributeForUser = "sAMAccountName";
    // Each request thread logs in its own user, so these are kept per thread.
    private static final ThreadLocal<String> loginUserName = ThreadLocal.withInitial(() -> "");
    private static final ThreadLocal<Boolean> isAuthenticationFailure = ThreadLocal.withInitial(() -> false);
    
    /**
     * Searches the directory for the user, or for the user's groups when importdata is "usergroup".
     */
    private NamingEnumeration ldapSearchContext(DirContext context ,HashMap<String, String> details) {
        // Builds the filter and returned attributes from the details map. User searches bind the
        // username into {0} through the search arguments, which JNDI escapes. Group searches use
        // groupFilterParam as built. Null is returned on a NamingException.
        String username = details.get("username");
        String email = details.get("userEmail");
        String userprimaryAttribute = details.get("usersamName");
        String server = details.get("server");
        String searchBase = details.get("searchBase");
        String newUser = details.get("addNewUser");
        String groupPrimaryAttribute = details.get("groupsamName");
        String grouptokenAttribute = details.get("groupTokenId");
        ArrayList<String> atts = new ArrayList<String>();
        // Member-of attribute names are requested so adAuthenticate can read the user's groups
        // from the same result.
        String[] memberOf = details.get("userMemberOf") != null ? details.get("userMemberOf").split(";") : new String[0];
        String groupid = details.get("userGroupid");
        atts.add(grouptokenAttribute);
        atts.add(groupPrimaryAttribute);
        atts.add(groupid);
        atts.add(userprimaryAttribute);
        atts.add(email);
        for (String member : memberOf) {
            atts.add(member);
        }
        String[] returnedAtts = atts.toArray(new String[atts.size()]);
        SearchControls searchCtls = new SearchControls();
        searchCtls.setReturningAttributes(returnedAtts);
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        StringBuilder searchFilt = new StringBuilder();
        String[] searchContext = {};
        // Group filter, for example (&(|(objectClass=group))(|(CN=Ops)(CN=Dev))). Without group
        // terms it matches every group object under the search base.
        if ("usergroup".equalsIgnoreCase(details.get("importdata"))) {
            searchFilt.append("(&(|");
            searchFilt.append(objectAttributes("objectCategory", details.get("groupobjectCategory")));
            searchFilt.append(objectAttributes("objectClass", details.get("groupobjectClass")));
            searchFilt.append(")");
            String groupFilter = details.get("groupFilterParam");
            if(groupFilter!=null && groupFilter.trim().length()>2) {
                searchFilt.append("(|").append(details.get("groupFilterParam")).append(")");
            }
            searchFilt.append(")");
        } else {
            searchFilt.append("(&(|");
            searchFilt.append(objectAttributes("objectCategory", details.get("userobjectCategory")));
            searchFilt.append(objectAttributes("objectClass", details.get("userobjectClass")));
            searchFilt.append(")");
            // The configured account attribute replaces the shared default for this and later
            // searches.
            if(userprimaryAttribute != null){
                attributeForUser = userprimaryAttribute;
            }
            // For a new LDAP user, the typed name is the DN, so it becomes the search base and the
            // filter matches only object type. The appended ")" closes the outer "(&".
            if ("true".equalsIgnoreCase(newUser) && ("ldap".equals(server))) {
                searchFilt.append(")");
                searchBase = username;
            } else {
                // User filter, for example
                // (&(|(objectCategory=person)(objectClass=user))(sAMAccountName={0})).
                searchFilt.append("(").append(attributeForUser).append("={0}))");
                searchContext = new String[]{username};
            }
        }
        try {
            container.getLogger().error("AMAuthenticator: Search Context: Domain:"+details.get("domianName") +" username:"+username+" searchBase:" + searchBase + " searchFilt:" + searchFilt);
            NamingEnumeration answer = context.search(searchBase, searchFilt.toString(), searchContext, searchCtls);

            return answer;
        } catch (NamingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the attribute names for the chosen server type into the map. With server "ad", the
     * key ad.user.primaryAttribute becomes usersamName. Missing keys, or a missing file, store
     * null values.
     */
    private static HashMap<String, String> loadPropertiesFile(HashMap<String, String> paramMap) {
        try {
            String server = paramMap.get("server");
            Properties prop = getConfigFile("LdapConfiguration.conf");
            paramMap.put("userSearchBase", prop.getProperty(server + ".user.searchBase"));
            paramMap.put("groupSearchBase", prop.getProperty(server + ".group.searchBase"));
            paramMap.put("usersamName", prop.getProperty(server + ".user.primaryAttribute"));
            paramMap.put("groupsamName", prop.getProperty(server + ".group.primaryAttribute"));
            paramMap.put("userobjectCategory", prop.getProperty(server + ".user.objectCategory"));
            paramMap.put("userobjectClass", prop.getProperty(server + ".user.objectClass"));
            paramMap.put("groupobjectCategory", prop.getProperty(server + ".group.objectCategory"));
            paramMap.put("groupobjectClass", prop.getProperty(server + ".group.objectClass"));
            paramMap.put("groupMember", prop.getProperty(server + ".group.memberAttribute"));
            paramMap.put("groupTokenId", prop.getProperty(server + ".group.groupTokenAttribute"));
            paramMap.put("groupMemberOf", prop.getProperty(server + ".group.memberofAttribute"));
            paramMap.put("userMemberOf", prop.getProperty(server + ".user.memberofAttribute"));
            paramMap.put("userGroupid", prop.getProperty(server + ".user.groupidAttribute"));
            paramMap.put("userEmail", prop.getProperty(server + ".user.emailAttribute"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return paramMap;
    }


    /**
     * Reads conf/filename beside the working directory. An unreadable file gives empty Properties
     * rather than an error.
     */
    private static Properties getConfigFile(String filename) {
        String temp = new File(".").getAbsolutePath();
        // The absolute path of "." ends in a separator and ".". For example, /srv/app/bin/.
        // becomes /srv/app/bin, and the file is read from
        // /srv/app/bin/../conf/LdapConfiguration.conf.
        String nmshome = temp.substring(0, (temp.length() - 2));
        String confFile = nmshome + File.separator + ".." + File.separator + "conf" + File.separator + filename;
        Properties prop = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(new File(confFile))) {
                prop.load(in);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return prop;
    }
    
    /**
     * Returns "(attr=value)" with the value inserted as given, or "" for a blank attribute name.
     */
    private static String searchParams(String attr, String searchtext) {
        StringBuilder searchFilter = new StringBuilder();
        try {
            if (attr != null && attr.trim().length() > 0) {
                searchFilter.append("(").append(attr).append("=").append(searchtext).append(")");
            } else {
                return "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return searchFilter.toString();
    }

    /**
     * Turns ';'-separated values into adjacent terms. For example, "user;person" with objectClass
     * gives (objectClass=user)(objectClass=person). Null or blank values give "".
     */
    private static String objectAttributes(String obj, String values) {
        StringBuilder objectclass = new StringBuilder();
        try {
            if (values != null && values.trim().length() > 0) {
                String[] objectValues = values.split(";");
                for (String value : objectValues) {
                    objectclass.append(searchParams(obj, value));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return objectclass.toString();
    }

    /**
     * Return true if the specified credentials are valid for the
     * specified user; otherwise return <code>false</code>.
     * @param dbConnection
     * @param username Username to be checked
     * @param credentials Credentials to be checked
     */
    private boolean validateCredentials(Connection dbConnection, String username, String credentials, Boolean isADAccount) {

    	// Compares the password with the stored hash, case-insensitively on the name. Local logins
    	// exclude users with a domain mapping, so a directory user cannot log in locally without a
    	// prefix.
    	boolean validated = false;
    	String dbCredentials = null;
        String passwordAlgorithm = null;
        String passwordSalt = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            StringBuffer queryDetails = new StringBuffer();
            queryDetails.append("SELECT USERNAME,PASSWORD,ALGORITHM,").append(DBQueryUtil.decodeToString("SALT"));
            queryDetails.append(" AS SALT FROM AM_UserPasswordTable WHERE UPPER(USERNAME)=?");
            if (!isADAccount) {
        		queryDetails.append(" AND AM_UserPasswordTable.USERID NOT IN (SELECT USERID FROM AM_DOMAINUSER_MAPPER)");
        	}
            
            ps = dbConnection.prepareStatement(queryDetails.toString());
            ps.setString(1, username.toUpperCase());
            rs = ps.executeQuery();
            if (rs.next()) {
            	loginUserName.set(rs.getString(1));
                dbCredentials = rs.getString(2);
                passwordAlgorithm = rs.getString(3);
                // Bcrypt hashes carry their own salt, so SALT is read only for the other
                // algorithms.
                if(!"bcrypt".equalsIgnoreCase(passwordAlgorithm)) {
                    passwordSalt = rs.getString(4);
                }
            }
            // With no matching row or no usable stored value, the supplied password still goes
            // through the realm's CredentialHandler before false is returned, so an unknown user
            // also costs a hashing step.
            if (!SecurityUtil.isValid(dbCredentials)) {
                getCredentialHandler().mutate(credentials);
                return validated;
            }
            dbCredentials = dbCredentials.trim();
            
            validated = DefaultAuthenticationUtil.validateUserPassword(credentials, dbCredentials, passwordSalt, passwordAlgorithm);
            
            // After a successful check with an algorithm that needs migration, the password is
            // passed on while it is still available in plain text.
            if (validated && UserCreationUtil.isPasswordMigrationNeeded(passwordAlgorithm)) {
            	UserCreationUtil.migrateUserPassword(dbConnection, loginUserName.get(), credentials);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return validated;
        } finally {
            closeResultSet(rs);
        	closePreparedStatement(ps);
        }

        return validated;

    }
    
	/**
	 * Checks the two built-in accounts without the user tables and returns a one-role principal
	 * flagged as internal, with no user id, or null.
	 */
	private APMUserPrincipal validateInternalUsers(String username, String credentials) {
		try{
			boolean isValidServerKey = false;
			String ServerRole = null;
			
	    	switch (username) {
			
			    case "reportadmin":
				    String reportAdminPassword = DBQueryUtil.getReportAdminPassword();
					// The report admin password must match exactly. A null stored password never
					// matches.
					if (reportAdminPassword != null && reportAdminPassword.equals(credentials)) {
						isValidServerKey = true;
						ServerRole = "REPORTER";
			        }
			        break;
			        
			    case "systemadmin_enterprise":
			    	// The enterprise account's credential is checked as a server key, and a valid
			    	// key grants ENTERPRISEADMIN.
			    	isValidServerKey = EnterpriseUtil.authenticateKey(credentials, false);
			    	ServerRole = UserCreationUtil.ROLES.ENTERPRISEADMIN.toString();
			    	break;
			        
			    default:
			    	container.getLogger().error("AMAuthenticatorRealm  :: validateInternalUsers() :: Invalid Internal Username: " + username);
				    break;
			}
	    	
	    	if(isValidServerKey) {
				APMUserPrincipal customUserPrincipal = new APMUserPrincipal(username, credentials, new ArrayList<String>(Arrays.asList(ServerRole)), null);
			    customUserPrincipal.setInternalUser(true);
				return customUserPrincipal;
			} else {
				container.getLogger().error("AMAuthenticatorRealm :: validateInternalUsers() :: Authentication failure for " + username + " username");
			}
		} catch (Exception ex) {
			container.getLogger().error("AMAuthenticatorRealm :: validateInternalUsers() :: Exception occured while validating for " + username + " username");
			ex.printStackTrace();
		}
        return null;
	}

    /**
     * Returns false only when business hours are enabled, the user is not a superadmin and the
     * mapped schedule excludes the current time. No mapping, a disabled feature or any error
     * allows the login.
     */
    private boolean validateBusinessHours(Connection dbConnection, String userName) {
    	boolean toReturn = true;
    	if(DBUtil.getGlobalConfigValueasBoolean("am.admin.usermgmt.businessHours.enabled") && !DBUtil.isSuperAdmin(userName)){
    		ResultSet rs = null;
    		PreparedStatement ps = null;
    		String query = "SELECT BH.BUSINESSHOURSID, BH.BUSINESSHOURSTYPE FROM AM_USER_BUSINESSHOURSMAPPER BH JOIN AM_UserPasswordTable UP ON UP.USERID=BH.USERID WHERE UPPER(UP.USERNAME)=?";
    		try {
    			ps = dbConnection.prepareStatement(query);
    			ps.setString(1, userName.toUpperCase());
    			rs = ps.executeQuery();
    			// Keeps the business-hours cache in step with the result: users outside their
    			// hours are added and users inside them are removed.
    			if(rs.next()) {
    				Long businessHoursId = rs.getLong("BUSINESSHOURSID");
    				int businessHoursType = rs.getInt("BUSINESSHOURSTYPE");
    				
    				// The schedule check is resolved by reflection at run time and called with the
    				// mapping's id and type.
    				Class<?> businessHours = Class.forName("com.adventnet.appmanager.fault.AMThresholdApplier");
    				toReturn = (Boolean) Reflect.on(businessHours).call("checkforBussinessHour", businessHoursId, businessHoursType).get();
    				if(toReturn) {
    					UserUtil.removeUserFromBusinessHoursCache(userName);
    				} else {
    					UserUtil.addUserToBusinessHoursCache(userName);
    					container.getLogger().error("AMAuthenticatorRealm : User tried to Login other than the configured Business Hours for username: " + userName + " :: Associated Business Hours Id: " + businessHoursId + " :: Business Hours Type: " + businessHoursType);
    				}
    			} else {
    				UserUtil.removeUserFromBusinessHoursCache(userName);
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    		} finally {
    			closeResultSet(rs);
    			closePreparedStatement(ps);
    		}
    	}
    	return toReturn;
    }
    
    /**
     * Finds the first registered MBeanServer, gets Catalina's Server from it and looks up
     * dataSourceName in its global naming context. Any failure is logged and returns null, which
     * sends the caller to the pool fallback.
     */
    protected Connection openDBConnection() {

        try {
            MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
            ObjectName name = new ObjectName("Catalina", "type", "Server");
            Server server = (Server) mBeanServer.getAttribute(name, "managedResource");
            Context context = server.getGlobalNamingContext();
            DataSource dataSource = (DataSource) context.lookup(dataSourceName);
            return dataSource.getConnection();
        } catch (Exception e) {
            container.getLogger().error(
                    "AMAuthenticatorRealm :: openConnection() :: Exception occured while opening the DB Connection. Error Message: "
                            + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes a connection this realm opened, ignoring null. Close errors are only logged.
     */
    protected void closeDBConnection(Connection dbConnection) {

        try {
            if (dbConnection == null) {
                return;
            }
            dbConnection.close();
        } catch (SQLException e) {
            container.getLogger().error(
                    "AMAuthenticator : closeConnection() :: Exception occured during while closing DB Connection. Error Message: "
                            + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * This and the two helpers below close a resource while ignoring null and printing any error,
     * so cleanup in finally blocks never throws.
     */
    public void closePreparedStatement(PreparedStatement ps) {

        try {
            if (ps != null) {
                ps.close();
                ps = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void closeStatement(Statement st) {

        try {
            if (st != null) {
                st.close();
                st = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void closeResultSet(ResultSet rs) {

        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
