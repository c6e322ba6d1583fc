/*
 * Extends the JNDI realm so that the roles found in the directory gain extra roles listed in a
 * text file under the Catalina home conf directory. getRoles first writes the unscrambled stored
 * credentials back into the connection. It then asks the parent realm for the directory roles and
 * loads the file into a map from a name to a comma-separated role list. Finally it appends the
 * mapped roles for each directory role and for the user's DN. getDirectoryContextEnvironment
 * unscrambles the credentials in the same way for opening contexts.
 */
package org.apache.catalina.realm;

import com.sl.gmsjrt.GmsTextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class RTViewJNDIRealm extends JNDIRealm {

	@Override
	protected List<String> getRoles(JNDIConnection connection, User user) throws NamingException
	{
		String username = user.getDN();
		containerLog.info("Authenticating user " + username);

		DirContext dc = connection.context;
		Hashtable<?,?> env = dc.getEnvironment();
		String credentials = (String)env.get(Context.SECURITY_CREDENTIALS);
		if (credentials != null)
		{
			credentials = GmsTextUtil.unscramble(credentials, null);
			// The unscrambled value goes back into the live context so the parent's lookup below
			// uses it.
			dc.addToEnvironment(Context.SECURITY_CREDENTIALS, credentials);
		}

		List<String> defaultRoles = super.getRoles(connection, user);
		if (defaultRoles == null)
		{
			// The parent may return null, and an empty list lets the add loop below still run.
			defaultRoles = new ArrayList<String>();
		}

		String filePath = System.getenv("CATALINA_HOME") + "/conf/rtview-roles.txt";
		Map<String, String> rolesToAttributes = new HashMap<String, String>();
		if (!getRolesFromFile(filePath, rolesToAttributes))
		{
			containerLog.error("Could not read role file " + filePath);
			// A missing or unreadable file leaves only the directory roles.
			return defaultRoles;
		}

		// The set merges overlapping lists: "a,b" and "b,c" add a, b and c once each.
		Set<String> rtvRoleSet = new HashSet<String>();
		for (String defaultRole : defaultRoles)
		{
			containerLog.info("Looking for role for " + defaultRole);
			String rtvRole = rolesToAttributes.get(defaultRole);
			if (rtvRole != null)
			{
				containerLog.info("Found role " + rtvRole + " for " + defaultRole);
				addRoleToSet(rtvRole, rtvRoleSet);
			}
		}
		String rtvRole = rolesToAttributes.get(username);
		if (rtvRole != null)
		{
			containerLog.info("Found role " + rtvRole + " for user " + username);
			addRoleToSet(rtvRole, rtvRoleSet);
		}
		for (String role : rtvRoleSet)
		{
			defaultRoles.add(role);
		}
		return defaultRoles;
	}

	private void addRoleToSet(String roleList, Set<String> rtvRoleSet)
	{
		// Pieces are not trimmed, so "a, b" yields "a" and " b".
		String[] roles = roleList.split(",");
		for (String role : roles)
		{
			rtvRoleSet.add(role);
		}
	}

	// Each non-comment line has the form "roles:name", where name is a directory role or user DN.
	private boolean getRolesFromFile(String filePath, Map<String, String> rolesToAttributesMap)
	{
		File file = new File(filePath);
		if (!file.exists())
		{
			return false;
		}

		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(filePath));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				if (line.length() == 0 || line.startsWith("#"))
				{
					continue;
				}
				// A limit of 2 splits at the first colon only, so a DN with colons stays whole.
				// Lines without a colon are skipped, and a later line with the same name replaces
				// an earlier one.
				String[] strs = line.split(":", 2);
				if (strs.length == 2)
				{
					rolesToAttributesMap.put(strs[1], strs[0]);
				}
			}
			reader.close();
			return true;
		}
		catch (Exception e)
		{
			containerLog.error("getRolesFromFile: " + e);
		}
		return false;
	}

	@Override
	protected Hashtable<String,String> getDirectoryContextEnvironment()
	{
		Hashtable<String,String> env = super.getDirectoryContextEnvironment();
		String credentials = env.get(Context.SECURITY_CREDENTIALS);
		if (credentials != null)
		{
			credentials = GmsTextUtil.unscramble(credentials, null);
			env.put(Context.SECURITY_CREDENTIALS, credentials);
		}
		return env;
	}
}
