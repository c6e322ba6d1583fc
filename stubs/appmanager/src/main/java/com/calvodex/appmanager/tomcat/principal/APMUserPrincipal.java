package com.calvodex.appmanager.tomcat.principal;

import java.util.List;

import org.apache.catalina.realm.GenericPrincipal;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. A Tomcat principal with the user's id and how the user logged in. */
public class APMUserPrincipal extends GenericPrincipal {

    private static final long serialVersionUID = 1L;

    private final Long userId;
    private boolean plugin;
    private boolean adAuth;
    private boolean internalUser;

    public APMUserPrincipal(String name, String password, List<String> roles, Long userId) {
        super(name, password, roles);
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    public boolean isPlugin() {
        return plugin;
    }

    public void setPlugin(boolean plugin) {
        this.plugin = plugin;
    }

    public boolean isADAuth() {
        return adAuth;
    }

    public void setADAuth(boolean adAuth) {
        this.adAuth = adAuth;
    }

    public boolean isInternalUser() {
        return internalUser;
    }

    public void setInternalUser(boolean internalUser) {
        this.internalUser = internalUser;
    }
}
