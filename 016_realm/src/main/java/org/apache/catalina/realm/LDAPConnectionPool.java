package org.apache.catalina.realm;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.util.ConnectionPool;

/**
 * The pool of directory connections LDAPRealm works with: between min and max clones of a
 * connected LDAPConnection, handed out by getConnection and given back by close (the LDAP SDK's
 * ConnectionPool does the work). A connection given back after a user's bind is bound again with
 * the pool's own name and password, so a failed login does not spoil it for the next one.
 */
public class LDAPConnectionPool extends ConnectionPool {

    private final String authDN;
    private final String authPassword;

    public LDAPConnectionPool(int min, int max, LDAPConnection ldc) throws LDAPException {
        super(min, max, ldc);
        authDN = ldc.getAuthenticationDN();
        authPassword = ldc.getAuthenticationPassword();
    }

    public synchronized void close(LDAPConnection ld) {
        String dn = ld.getAuthenticationDN();
        if (dn != null && !dn.equals(authDN)) {
            try {
                ld.authenticate(authDN, authPassword);
            } catch (LDAPException e) {
                // the connection goes back as it is; its next use reports the error
            }
        }
        super.close(ld);
    }
}
