package org.apache.catalina.realm;

import java.security.Principal;
import java.security.Security;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv2;
import netscape.ldap.LDAPSocketFactory;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.util.StringManager;

/**
 * Realm that checks users against an LDAP directory through a connection pool built in start().
 * Users are found either by a subtree search under searchRoot or by formatting userPattern into a
 * DN. Roles come either from an attribute on the user's entry or from a separate search under
 * roleBase.
 */
public class LDAPRealm extends RealmBase {

	//-------------------------------------------------------------------------
	// Protected Variables
	//-------------------------------------------------------------------------

	// Description of this realm
	protected static final String info =
		"org.apache.catalina.realm.LDAPRealm/1.4";

	// Generic Realm Properties

		// authType - determines how we authenticate users.
	protected boolean authTypeUser = true;

		// connectionHost - the host that contains the ldap server or one
        // of its replicas. this can be localhost or the fqdn.
    protected String connectionHost = "localhost";

		// connectionPort - the port where the directory serve is listening.
		// this can be any port but 389 is default for unencrypted and
		// 636 is default for encrypted
	protected int connectionPort = LDAPv2.DEFAULT_PORT;

		// connectionFailOverType
		// This is the type of failover connection to use
	protected String connectionFailOverType = "serial";

		/* connectionName and connectionPassword are the dn and password
		used to bind to the LDAP server. */
	protected String connectionName = "";
	protected String connectionPassword = "";

	    // connectionType - either ldap or ldaps
	protected String  connectionType = "ldap";

		// LDAP connection manager
	private LDAPConnectionPool ldapPool = null;

	// The messages of this realm, in a bundle of their own beside Tomcat's
	protected static final StringManager sm =
		StringManager.getManager("org.apache.catalina.realm.ldap");

	// The name of this Realm
	protected static final String name = "LDAPRealm";

		// this is the minimum number of connection within the pool
	protected int poolMin = 5;

		// this is the maximum number of connection that you can have in the
		// pool
	protected int poolMax = 20;

	// realmRoleType
	// this setting controls how we load the roleList, if it is user then we
	// will read the roles from the user entry, if it is list we will
	// search the server for all of the roles for this user
	protected boolean realmRoleTypeUser= true;

	// roleAutoFormat MessageFormat
	// expects two trailing variables {0} and {1} where {1) = username
	// of the type "CN={0},CN=Roles,O=AiriusCom"
	protected MessageFormat roleAutoFormat = null;

	// roleBase - endpoint of the directory where you wish to search
	// for roles. if empty it will default to the searchRoot
	protected String roleRoot = null;

	// roleFormat - what to use to search the directory
	protected MessageFormat roleFormat = null;

	// roleName - attribute that contains the name of the role
	protected String[] roleName = null;

	// roleSearch - search terms that will be used
	protected String roleSearch = null;

		// roleSubTree - should we search the subtree for roles
	protected boolean roleSubtree = true;

		// searchType
	protected boolean searchTypeSearch = true;

		// searchRoot - root for your search.
	protected String searchRoot = "o=airius.com";

		// sslTrustStore for storing ssl certificates
	protected String sslTrustStore = "";
	protected String sslTrustStorePassword = "";

		// userFormat - format string for user - use {0} for username
	protected MessageFormat userFormat = null;

		// userPassword - attribute holding the user's password, used when
		// the authType is digest
	protected String userPassword = null;

		// userPattern - the MessageFormat pattern used to find the user,
		// this is used to create the userFormat variable
	protected String userPattern = null;

	// array constants passed as attributes when doing searches

        // attribute list requesting no attributes
    private static String NO_ATTRS[] = {"1.1"};

        // the attributes that will be returned when the search in called
        // this is set to just not return any attributes
    private String[] ATTRS_TO_READ = {"1.1"};

	//-------------------------------------------------------------------------
	// Public Methods
	//-------------------------------------------------------------------------

	// X - Indicates fully used

	// authType X

	// @return String value indicating the type of authentication used
	// either user or digest
	public String getAuthType()
		{ return authTypeUser ? "user" : "digest"; }

	// @param authType - either "user" or "digest" indicating the type of the authentication
	public void setAuthType(String authType)
		{
		// fixValue trims and lowercases, so null means "user" and any value other than user or
		// digest also falls back to user.
		String temp = fixValue(authType, "user");

		if (!temp.equalsIgnoreCase("user") && !temp.equalsIgnoreCase("digest")) {
			if (debug >= 2)
				log(
					"invalid value for authType: "
						+ authType
						+ "defaulting to user");
			authTypeUser = true;
		}
		else {
			authTypeUser = (temp.equalsIgnoreCase("user") ? true : false);
		}
	}

	// connectionHost X

	// @return String the host name or the fqdn of the machine where the directory is
	// the host can be localhost or the full internet domain name
	public String getConnectionHost()
		{ return connectionHost; }

	// X @param connectionHost the host - this can be localhost or a fqdn
	public void setConnectionHost(String connectionHost) {
		this.connectionHost = fixValue(connectionHost, "localhost");
	}

	// connectionPort X

	// @return the connection port used by the directory
	// common: 389 for unencrypted - 636 for encrypted (e.g. ldaps)
	public int getConnectionPort()
		{ return connectionPort; }

	// X @param connectionPort
	public void setConnectionPort(int connectionPort) {
		this.connectionPort = connectionPort;
	}

	// connectionFailOverType X

	// @return the type of connection failover the driver will try to use.
	// winsock/serial/hotswap are the values that can be used.  if it is
	// blank the defaul serial connection will be
	// used
	public String getConnectionFailOverType(){
		return connectionFailOverType;
	}

	// X @param connectionFailOverType - type of winsock/serial/hotswap to use
	public void setConnectionFailOverType(String connectionFailOverType) {
		this.connectionFailOverType =  fixValue(connectionFailOverType, "serial");
	}

	// connectionName (server connection)

	// @return the dn of the user you use to connect to the ldap server
	public String getConnectionName()
		{ return connectionName; }

	// @param connectionName - dn of the user you use to connect to the ldap
	// server
	// the default is nothing
	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	// connectionPassword (server connection) X

	// @return the password of the user you use to connect to the ldap server
	public String getConnectionPassword()
		{ return connectionPassword; }

	// @param connectionPassword - password of the user you use to connect to
	// the ldap server
	public void setConnectionPassword(String connectionPassword)
		{ this.connectionPassword = connectionPassword; }

	// connectionType X

	// @return type of connection ldap or ldaps
	public String getConnectionType()
		{ return connectionType; }

	// X @param connectionType type of connection: ldap or ldaps
	public void setConnectionType(String connectionType)
		{
		// The stored value is trimmed and lowercased, so " LDAPS " becomes "ldaps". Unknown values
		// become plain ldap, and start() only sets up SSL for "ldaps".
		String temp = fixValue(connectionType, "ldap");

		if (!temp.equalsIgnoreCase("ldap") && !temp.equalsIgnoreCase("ldaps")) {
			this.connectionType = "ldap";
		}
		else {
			this.connectionType = temp;
		}
	}

	// poolMin X

	// returns int min connections used
	public int getPoolMin()
		{ return poolMin; }

	// X @param poolMin - sets the minimum number of connections that can be
	// in a connection pool
	public void setPoolMin(int poolMin)
		{
		// Values below 1 are raised to 1, so 0 or -3 both give a minimum of 1.
		if (poolMin < 1)
			this.poolMin = 1;
		else
			this.poolMin = poolMin;
	}

	// poolMax X

	// @return int max connections that can be in the pool to help against
	// connection stalling
	public int getPoolMax()
		{ return poolMax; }

	// X @param poolMax - sets the max number of connections in the pool
	// to connection stalling, minimum number is 1
	public void setPoolMax(int poolMax)
		{
		// A non-positive poolMax takes the poolMin current at this call, so the result depends on
		// setter order: set before setPoolMin, it takes the default 5. A poolMax below poolMin is
		// kept as given.
		if (poolMax < 1)
			this.poolMax = poolMin;
		else
			this.poolMax = poolMax;
	}

	// realmRoleType X

	// @return String value indicating how the roles are loaded
	// either user or list
	public String getRealmRoleType()
		{ return realmRoleTypeUser ? "user" : "list"; }

	/**
	 * "user" reads roles from the user's own entry and "list" searches roleBase for them. Null or
	 * any other value means user.
	 */
	public void setRealmRoleType(String realmRoleType)
		{
		String temp = fixValue(realmRoleType, "user");

		if (!temp.equalsIgnoreCase("user") && !temp.equalsIgnoreCase("list")) {
			if (debug >= 2)
				log(
					"invalid value for realmRoleTypeUser: "
						+ realmRoleTypeUser
						+ "defaulting to user");
			realmRoleTypeUser= true;
		}
		else {
			realmRoleTypeUser= (temp.equalsIgnoreCase("user") ? true : false);
		}
	}

	// roleAutoFormat

	// @return MessageFormat the pattern counterpart to String - but is a format method
	// that takes the pattern and works on it
	public MessageFormat getRoleAutoFormat()
		{ return roleAutoFormat; }

	// @param roleAutoFormat - pattern of a role that is added to every
	// authenticated user
	public void setRoleAutoFormat(String roleAutoFormat) {
		// A null or empty pattern turns the automatic role off.
		if (roleAutoFormat != null && roleAutoFormat.length() != 0)
			this.roleAutoFormat = new MessageFormat(roleAutoFormat);
		else
			this.roleAutoFormat = null;
	}

	// roleBase X

	// @return String the endpoint of the directory where roles are searched
	public String getRoleBase()
		{ return roleRoot; }

	// X @param roleRoot the endpoint of the directory where roles are searched
	public void setRoleBase(String roleRoot)
		{ this.roleRoot = roleRoot; }

	// roleName

	// @return the name of the attribute that contains the role
	public String getRoleName()	{
		if (roleName != null)
			return roleName[0];
		else
			return null;
	}

	// @param roleName the name of the attribute that contains the role
	public void setRoleName(String roleName) {
		// Kept as a one-element array so it can be passed directly as the attribute list of a
		// search.
		if (roleName != null)
			this.roleName = new String[]{roleName};
		else
			this.roleName = null;
	}

	// roleSearch X

	// @return String the search used to find the role
	public String getRoleSearch()
		{ return roleSearch; }

	// X @param roleSearch - the search terms to find the role
	public void setRoleSearch(String roleSearch) {
		this.roleSearch = roleSearch;
		// roleFormat follows roleSearch; when it is null, the server-side getRoles returns an
		// empty list without searching.
		if (roleSearch == null)
			roleFormat = null;
		else
			roleFormat = new MessageFormat(roleSearch);
	}

	// roleSubtree X

	// @return roleSubtree (roleBase is tree or just object
	public boolean getRoleSubtree()
		{ return roleSubtree; }

	// X @param roleSubtree - should we search the entire subtree or
	// just the properties of the object documented in roleBase
	public void setRoleSubtree(boolean roleSubtree)
		{ this.roleSubtree = roleSubtree; }

	// searchType
	// search or buildDN

	// @return String the value of the searchTypeSearch
	public String getSearchType()
		{ return searchTypeSearch ? "search" : "buildDN"; }

	/**
	 * "search" finds the user with a filter under searchRoot, and "buildDN" formats userPattern
	 * into a DN and reads that entry directly. Null or any other value means search.
	 */
	public void setSearchType(String searchType) {
		String temp = fixValue(searchType, "search");

		if (!temp.equalsIgnoreCase("search") && !temp.equalsIgnoreCase("buildDN")) {
			if (debug >= 2)
				log(
					"invalid value for searchTypeSearch: "
						+ searchTypeSearch
						+ "defaulting to search");
			searchTypeSearch = true;
		}
		else {
			searchTypeSearch = (temp.equalsIgnoreCase("search") ? true : false);
		}
	}

	// searchRoot X

	// @REturn the value of the endpoint where we will search for the object
	public String getSearchRoot()
		{ return searchRoot; }

	// X @param searchRoot - the endpoint within the directory to search for
	//  the user
	public void setSearchRoot(String searchRoot) {
		this.searchRoot = searchRoot;
	}

	public String getSslTrustStore()
	{
	    return sslTrustStore;
	}
	public void setSslTrustStore(String sslTrustStore)
	{
		// Null becomes empty. An empty trust store or an empty password makes
		// LDAPRealmTrustManager use the platform default trust store.
		this.sslTrustStore = (sslTrustStore == null) ? "" : sslTrustStore.trim();
	}

	public String getSslTrustStorePassword()
	{
	    return sslTrustStorePassword;
	}
	public void setSslTrustStorePassword(String sslTrustStorePassword)
	{
		this.sslTrustStorePassword = (sslTrustStorePassword == null) ? "" : sslTrustStorePassword;
	}


	// userPassword

	// @return the value of the attribute that is used to get the password
	public String getUserPassword()	{
		if (userPassword != null)
			return userPassword;
		else
			return null;
	}

	// @param userPassword the value of the password attribute
	public void setUserPassword(String userPassword) {
		if (userPassword != null)
			this.userPassword = userPassword;
		else
			this.userPassword = null;
	}

	// userPattern X

	// @Return the user format used to lookup users
	public String getUserPattern()
		{ return userPattern; }

	// This is a MessageFormat string used to translate Principal to
	// an internal directory lookup MessageFormat style
	public void setUserPattern(String userPattern) {
		this.userPattern = userPattern;
		// While userFormat is null, validateUser rejects every user.
		if (userPattern == null)
			userFormat = null;
		else
			userFormat = new MessageFormat(userPattern);
	}

	// Trim and lower case the value, or use the default if it is null
	private String fixValue(String value, String def)
		{
		if (value != null)
			return value.trim().toLowerCase();
		else
			return def;
	}

	// Escape characters that have a special meaning in an LDAP search filter
	private String escapeFilter(String value)
		{
		// Each filter metacharacter becomes a backslash and two hex digits, so "a*b(c)" becomes
		// "a\2ab\28c\29". The single pass never escapes a backslash twice, and null stays null.
		// Only search filters go through this; the buildDN path uses escapeDN.
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Escape characters that have a special meaning in a DN attribute value (RFC 4514)
	private String escapeDN(String value)
		{
		// Each special character gets a backslash, so "Smith, J" becomes "Smith\, J"; so do a
		// leading '#' and leading or trailing spaces.
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (",+\"\\<>;=".indexOf(c) >= 0 || (c == '#' && i == 0)
					|| (c == ' ' && (i == 0 || i == value.length() - 1)))
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Return the Principal associated with the specified username and
	 * credentials, if there is one; otherwise return <code>null</code>.
	 *
	 * @param username Username of the Principal to look up
	 * @param credentials Password or other credentials to use in
	 *  authenticating this username
	 */
	public Principal authenticate(String username, String credentials)
		{
		// Needs the pool created by start(); before start or after stop ldapPool is null.
		LDAPConnection ld = null;

		// Get a connection to the Directory Context
		ld = getLDAPConn();
		Principal principal = null;

		// Have somebody else do all of the work
		try {
			// An LDAPException here becomes a failed login; the connection is released below
			// whatever doAuthenticate throws.
			principal = doAuthenticate(ld, username, credentials);
		}
		catch (LDAPException e) {
			log("exception in authenticate -> " + e);
			principal = null;
		}
		finally {
			// Pass the connection back to the connection pool if needed
			release(ld);
		}
		return (principal);
	}

	/**
	 * Return the Principal associated with the specified username and
	 * credentials, if there is one; otherwise return <code>null</code>.
	 *
	 * @param username Username of the Principal to look up
	 * @param credentials Password or other credentials to use in
	 *  authenticating this username
	 *
	 * @exception LDAPException if a directory server error occurs
	 */
	protected Principal doAuthenticate(LDAPConnection ld,
		String username,
		String credentials)
		throws LDAPException
		{
		String dn = null;
		LDAPEntry entry = null;
		List roles = null;

		// A directory error while validating counts as a failed login rather than propagating.
		try	{
		    // Authenticate the user and fetch the user entry
			entry = validateUser(ld, username, credentials);
		}
		catch(LDAPException e)	{
			log("LDAPRealm exception in authenticate " + e.toString());
			return null;
		}

		// check to see if we were validated
		if(entry == null)
			return null;
		dn = entry.getDN();

		// A failure while loading roles does not fail the login; the user keeps an empty list,
		// plus the automatic role if configured.
		try	{
	  		if (realmRoleTypeUser)	{
				if (debug >= 2)
					log("user authenticated, getting roles from user record");

				roles = getRoles(entry);
			}
			else	{
				if (debug >= 2)
					log("user authenticated, getting roles from server");

				// Uses the DN of the entry found by validateUser, not one rebuilt from the
				// username.
				roles = getRoles(ld, username, entry.getDN());
			}
		}
		catch (LDAPException e)	{
			log("exception getting roles ");
			log("  " + e.toString());

			// we make an array list to keep the logic below from killing
			// us
			roles = new ArrayList();
		}

		// check roleAutoFormat and see if it add to the list
		if (roleAutoFormat != null) {
			// {1} is the username, as in a pattern like "CN={1},CN=Roles,...".
			String autoRole = roleAutoFormat.format(new String[] { dn, username });
			roles.add(autoRole);
			if (debug >= 2)
				log("auto added role " + autoRole);
		}

		return new GenericPrincipal(this, username, credentials, roles);
	}

	/**
	 * Return the name of the Realm implementation, for use in log and
	 * error messages.
	 */
	protected String getName()
		{ return name; }

	/**
	 * Return the password associated with the specified username.
	 *
	 * @param username Username for which to look up the password
	 */
	protected String getPassword(String username)
		{ return null; }

	/**
	 * Return the Principal associated with the specified username, if there
	 * is one; otherwise return <code>null</code>.
	 *
	 * @param username Username for which to look up the Principal
	 */
	protected Principal getPrincipal(String username)
		{ return null; }

	/**
	 * Return the roles associated with the user specified by dn
	 * This method will do a complete search of the directory
	 *
	 * @param ld LDAPConnection to use for the search
	 * @param username Username of the user to look up
	 * @param dn  Distinguished Name of the user to look up
	 *
	 * @exception LDAPException if a directory server error occurs
	 */
	protected List getRoles(LDAPConnection ld, String username, String dn)
		throws LDAPException
		{
		if (debug >= 2)
			log("getRoles(" + dn + ")");

		// In user mode validateUser left this connection bound as the user, so it is rebound with
		// the realm's own name and password before searching for roles.
		if (authTypeUser)
			// Bind with the connection name and password
			ld.bind(connectionName, connectionPassword);

		ArrayList list = new ArrayList();

		// Are we going to search at all
		if (roleFormat == null)
			return (list);

		// it is possible to have no roles
		if (roleName == null)
			return list;

		// Searching the directory
		LDAPSearchConstraints cons = ld.getSearchConstraints();
		// 0 removes the limit on the number of entries returned, so every matching role entry is
		// read.
		cons.setMaxResults(0);
		cons.setBatchSize(0);

		// SCOPE_ONE looks only at the direct children of roleRoot; roleSubtree widens the search
		// to the whole subtree.
		int sScope = LDAPv2.SCOPE_ONE;

		if (roleSubtree)
			sScope = LDAPv2.SCOPE_SUB;

		// {0} is the user's DN and {1} the username, both escaped so they cannot change the
		// filter's structure, e.g. "(uniqueMember={0})".
		String filter = roleFormat.format(new String[] { escapeFilter(dn), escapeFilter(username) });

		if (debug >= 3) {
			log("  Searching role base '" + roleRoot + "' for attribute '" + roleName[0] + "'");
			log("  With filter expression '" + filter + "'");
			log("  For user " + dn);
		}

		// Only the role name attribute is requested. In list mode roleRoot is set to searchRoot by
		// start() when it was not configured.
		LDAPSearchResults results =
			ld.search(roleRoot, sScope, filter, roleName, false, cons);

		if (results == null)
			return (list);

		LDAPEntry entry = null;
		String role = null;
		// Entries without the attribute are skipped, every value of a multi-valued attribute is
		// added, and duplicates across entries are kept.
		while (results.hasMoreElements()) {
			entry = results.next();
			LDAPAttribute attr = entry.getAttribute(roleName[0]);
			if (attr == null)
			    continue;

			Enumeration enumVals = attr.getStringValues();

			if (enumVals == null)
				continue;

			while (enumVals.hasMoreElements()) {
				role = (String) enumVals.nextElement();
				list.add(role);
				if (debug >= 3)
					log("  Found role '" + role + "'");
			}
		}

		if (debug >= 3)
			log("  Returning " + list.size() + " roles");

		return list;
	}

	/**
	 * Return the roles associated with the user entry.
	 * This method only searches the User's entry.
	 *
	 * @param entry the user's entry
	 */
	protected List getRoles(LDAPEntry entry)	{
		// list of roles that will be read and passed to the app server
		ArrayList list = new ArrayList();
		if (debug >= 3)
			log("getRoles(" + entry.getDN() + ")");
		// it is possible to have no roles
		if (roleName == null || roleName[0].length() == 0)
			return list;

		// The attribute is present only if start() put roleName into ATTRS_TO_READ, which it does
		// in user role mode.
		LDAPAttribute attr = entry.getAttribute(roleName[0]);
		if (attr == null)	{
			if (debug >= 3)
				log("attribute:" + roleName[0] + " not present for " + entry.getDN());
			return list;
		}
		Enumeration enumVals = attr.getStringValues();
		if (enumVals == null)
			return list;

		while (enumVals.hasMoreElements())
			list.add((String) enumVals.nextElement());

		if (debug >= 2)
			log("  Returning " + list.size() + " roles");

		return list;
	}

	/**
	 * Attempt to validate and authenticate a user to the LDAP
	 * server we are using and return an entry that
	 * represents a user
	 * @param ld LDAPConnection for the directory we are searching
	 * @param username Username of the User to look up
	 * @param credentials Password of the User to look up
	 * @return the user entry if credentials were correct
	 *
	 * @exception LDAPException if a directory exception occurs
	 */
	protected LDAPEntry validateUser(
		LDAPConnection ld,
		String username,
		String credentials)
		throws LDAPException
		{
		// Returns null for an unknown user, an ambiguous match or wrong credentials; directory
		// errors from read or search propagate as LDAPException.
		if (debug >= 2)
			log("getUserDN(" + username + ")");

		// Are we going to validate the user at all???
		if (username == null || userFormat == null)
			return null;

		// user credentials
		String dn = "";

		LDAPEntry entry = null;

		if(debug >= 3)
			log("searchType=" + getSearchType());

        // call buildDN
		if(!searchTypeSearch) {
			// build a distinguished name from the username and return it
			dn = userFormat.format(new String[] { escapeDN(username) }) ;
			// read the distinguished name
			entry = ld.read(dn, ATTRS_TO_READ);
			// Keeps the DN as the server returns it for the later bind.
			dn = entry.getDN();
		} 
		else	{
			// Search for a real entry instead of constructing it from a
			// self-assigned input parameter.
			String srch = userFormat.format(new String[] { escapeFilter(username) });

			// Searching the directory
			LDAPSearchConstraints cons = ld.getSearchConstraints();
			// A limit of 2 is enough to tell one match from several: exactly one is accepted, and
			// two are rejected below.
			cons.setMaxResults(2);
			cons.setBatchSize(0);

	          	if(debug >=4) {
	            		log("searchRoot=" + searchRoot);
	            		log("searchString=" + srch);
	            		log("Attributes reading=");
	            		for(int i=0; i<ATTRS_TO_READ.length;i++) {
	                		log("   " + ATTRS_TO_READ[i]);
	            		}
	          	}

			LDAPSearchResults results = ld.search(searchRoot, LDAPv2.SCOPE_SUB, srch, ATTRS_TO_READ, false, cons);

			if (results.hasMoreElements() == false)	{
				if (debug >= 2)
					log("srch: " + srch + " not found");
				return null;
			}

			if (results.getCount() > 1)	{
				if (debug >= 2)
					log("More than one matching entry for " + srch);
				return null;
			}

			entry = results.next();

			if(debug >= 3)
				log("found a single entry for user");

			dn = entry.getDN();
		}

        // auth type user
		if (authTypeUser) {
			if (debug >= 3) log("authenticating user via server");
			// An empty password is refused before binding, because LDAP servers treat a simple
			// bind with a DN and an empty password as an anonymous bind, which succeeds.
			if (credentials.length() == 0)
				return null;
			try {
				// A successful bind proves the password and leaves the connection bound as this
				// user.
				ld.authenticate(dn, credentials);
				if (debug >= 3) log("user authenticated");
				return entry;
			}
			catch(LDAPException e1) {
				if (debug >= 3) log("user failed authentication");
				return null;
			}
		}
		// else user type digest:
		// check if we have a "userPassword" private variable set
		if (userPassword == null)
			return (null);

		// Digest mode needs the password attribute in the entry, which start() adds to
		// ATTRS_TO_READ.
		LDAPAttribute attr = entry.getAttribute(userPassword);

		if (attr == null) {
			log(userPassword + " not present, or not able to be read");
			return null;
		}

		// Obtain the valid password characters for this user
		Object value = attr.getStringValueArray()[0];
		if (value == null)
			return (null);

		String valueString = null;
		// The attribute value may arrive as bytes, so it is turned into a String before comparing.
		if(value instanceof byte[])
			valueString = new String((byte[])value);
		else
			valueString = value.toString();

		// Validate the credentials specified by the user
		if (debug >= 3) log("  validating credentials");

		boolean validated = false;
		// With a digest configured the comparison ignores case, so a hex digest stored as
		// "5F4D..." matches "5f4d...". Otherwise the comparison is case-sensitive.
		if (hasMessageDigest()) {
			// digested passwords are compared ignoring case
            validated =
			    digest(credentials).equalsIgnoreCase(valueString);
        }
		else {
			// without a digest the password is compared exactly
            validated = digest(credentials).equals(valueString);
		}

		if (validated){
			if (debug >= 3) {
				log(sm.getString("LDAPRealm.authenticateSuccess", username));
			}
		}
		else {
			if (debug >= 3) {
				log(sm.getString("LDAPRealm.authenticateFailure", username));
			}
			return (null);
		}

		return (entry);
	}

	/**
	 * Return a LDAPConnection for our ldap connection poool
	 * Make sure that the connections has been setup before you try to
	 * get the connection.
	 */
	protected LDAPConnection getLDAPConn()
		{
		return (this.ldapPool.getConnection());
	}

	/**
	 * Release the connection
	 */
	protected void release(LDAPConnection conn)
		{
		// Pass the connection back to the connection pool if needed
		if (conn != null)
			ldapPool.close(conn);
	}

	/**
	 * Prepare for active use of the public methods of this Component.
	 *
	 * @exception LifecycleException if this component detects a fatal error
	 *  that prevents this component from being used
	 */
	public void start() throws LifecycleException
		{
		LDAPSocketFactory lds = null;
		LDAPConnection ld = null;
		// Validate and update our current component state
		super.start();

	    log("*********");
		log("LDAPRealm module for tomcat version " + info);
		log("*********");

		if(debug >= 10) {
			// list the properties
   			log("connectionhost=" + connectionHost);
   			log("connectionport=" + connectionPort);
   			log("connectionname=" + connectionName);
   			log("connectionpass=*****");
   			log("connectiontype=" + connectionType);
		}
		// try to create a connection with the ldap server
		try	{
			// ldaps -> secure
			if(connectionType.equalsIgnoreCase("ldaps")) {
				// pass the trust store settings to LDAPRealmTrustManager
	            Security.setProperty("ssl.LDAPRealmTrustManager.file", sslTrustStore);
	            // Security properties are JVM-wide; LDAPRealmTrustManager reads them when it is
	            // constructed, so they must be set before the socket factory below creates one.
	            Security.setProperty("ssl.LDAPRealmTrustManager.password", sslTrustStorePassword);
	            // Debug levels above 10 turn on the trust manager's own logging.
	            Security.setProperty("ssl.LDAPRealmTrustManager.debug" ,( debug > 10) ? "on" : "off" );

				if(debug >= 10)
					log("setting up ssl connection and socket factory for ldaps");

				lds = new LDAPRealmSSLSocketFactory();
				ld = new LDAPConnection(lds);
			}
			else	{
				if(debug >= 10)
					log("setting up connection for ldap");

				ld = new LDAPConnection();
			}

			// connect to the server
			ld.connect(connectionHost, connectionPort, connectionName, connectionPassword);

			if(debug >= 10)
					log("connected via " + connectionType + " to " + connectionHost);

            if(debug >= 10)
					log("setting up connection pool for " + connectionType);
			// create the connection pool
			ldapPool = new LDAPConnectionPool( poolMin, poolMax, ld);

			if(debug >= 10)
				log("LDAPConnection pool has been setup");

			if(debug >= 20)
				ldapPool.setDebug(true);
            // disconnect
            ld.disconnect();

			// determine what attributes we want
			if(authTypeUser){
			    // "1.1" asks the server for no attributes. Only user-entry roles need the role
			    // attribute, and digest mode also needs the password attribute.
			    if(!realmRoleTypeUser){
					ATTRS_TO_READ = new String[]{"1.1"};
			    }else if(roleName == null){
			        ATTRS_TO_READ = new String[]{"1.1"};
				}else{
			        ATTRS_TO_READ = new String[]{roleName[0]};
			    }
			}else{ // digest
				// Digest mode always reads the password attribute, plus the role attribute when
				// roles come from the user entry.
				if(!realmRoleTypeUser)
					ATTRS_TO_READ = new String[] {userPassword};
				else if(roleName == null)
					ATTRS_TO_READ = new String[] {userPassword};
				else
					ATTRS_TO_READ = new String[] {userPassword, roleName[0]};
			}
		}
		catch(LDAPException e) {
			// A connection failure aborts start, so the realm never runs without a pool.
			throw new LifecycleException(sm.getString("LDAPRealm.open"), e);
		}

        // if roles are searched on the server...make role search root = search root
        // if roleRoot was not set by the app.
        if(!realmRoleTypeUser && roleRoot == null)	{
	           	// Server-side role searches need a base, so an unset roleBase falls back to
	           	// searchRoot.
	           	log("did not specify root to search for roles roleRoot, using " + searchRoot);
            	roleRoot = searchRoot;
        }
	}

	/**
	 * Gracefully terminate the active use of the public methods of this
	 * Component.
	 *
	 * @exception LifecycleException if this component detects a fatal error
	 *  that needs to be reported
	 */
	public void stop() throws LifecycleException
		{
		if (debug >= 2)
			log("stop method called in LDAPRealm");

		if (ldapPool != null) {
			log("shutting down LDAPConnection pool....");
			ldapPool.destroy();
		}

		// With the pool gone, any later authenticate fails in getLDAPConn until start runs again.
		ldapPool = null;

		// Validate and update our current component state
		super.stop();
	}
}
