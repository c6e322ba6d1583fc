package org.apache.catalina.session;

import org.apache.catalina.Session;

/**
 * Concrete implementation of the <b>Manager</b> interface that effectively
 * turns session support off.
 *
 */
public class NoSessionManager extends PersistentManagerBase {

	/**
	 * Returns null for every id, so no session is ever created.
	 */
	@Override
	public Session createSession(String sessionId) {
		return null;
	}
	

}
