/*
 * Form-based login for a servlet container that first tries to reuse an earlier login before
 * showing the login form. A request that already has a principal passes at once, and so does one
 * whose single sign-on id can reauthenticate. Otherwise the username and password notes and a
 * credential attribute kept in the session re-register the user. A resubmission of the saved
 * request is restored, any other request is saved and forwarded to the login page, and a post to
 * the form action is checked against the context's realm before redirecting to the saved URI. Two
 * static methods of an external authentication library are looked up by reflection on first use,
 * cached in fields, and invoked: one stores the credential under the SSO id, the other receives
 * the request before realm authentication.
 */
package org.apache.catalina.authenticator;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Realm;
import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.tomcat.util.buf.CharChunk;
import org.apache.tomcat.util.buf.MessageBytes;

public class NMSFormAuthenticator extends FormAuthenticator{
	
	Logger logger = Logger.getLogger(NMSFormAuthenticator.class.getName());
	
	/**
       * Create a new instance of this Authenticator.
       */
    public NMSFormAuthenticator() {

        super();
        // With cache false, the session-note branches below always run; the overridden setCache
        // only logs and never assigns this field.
        cache = false;   // By default, disable caching of principals for this Authenticator
        
    }
    
    /**
     * 
     * @param request the request being processed
     * @param response the response being generated
     * @param config login config describing how authentication should be
     * performed
     * @return  true if the request may proceed, <code>false</code> if a
     * response has already been sent
     */
    @Override
    public boolean authenticate(Request request,
                                HttpServletResponse response,
                                LoginConfig config)
        throws IOException {
    	
    	logger.log(Level.FINEST,"NMSFormAuthenticator.authenticate invoked");
    	
        HttpServletRequest hreq = request.getRequest();
        
        Session session = null;
        
        // A non-null principal means earlier processing has already authenticated this request, so
        // no form handling is needed.
        Principal principal = hreq.getUserPrincipal();
        logger.log(Level.FINEST, "Principal obtained from request : {0}",principal);
        
        String ssoId = (String)request.getNote(Constants.REQ_SSOID_NOTE);
        logger.log(Level.FINEST, "ssoId obtained from request : {0}",ssoId);
        
        if (principal != null) {
            logger.log(Level.FINEST, "Already authenticated user : {0}", principal.getName());
            if(ssoId != null){
                // Associate the session with any existing SSO session
                logger.log(Level.FINEST, "Associate the session to existing sso session");
                // getSession() creates the session if it does not exist, so the attribute is
                // always stored; associate then ties the internal session to the SSO entry.
                hreq.getSession().setAttribute("JSESSIONIDSSO",ssoId);
                associate(ssoId, request.getSessionInternal(true));
            }else{
                logger.log(Level.FINEST,"ssoId is null. unable to associate to existing session");
            }
            // Returning true lets the request continue to the protected resource without touching
            // the login page.
            return true;
        }
        
        // Check to see if there is a credential associated with this single Sign on id... if
        // yes reauthenticate to the session
        if(ssoId != null){
            logger.log(Level.FINEST, "ssoId : {0} set; attempting reauthentication", ssoId);
            // If reauthenticateFromSSO fails, control falls through to the session-based checks
            // instead of failing the request.
            if (reauthenticateFromSSO(ssoId, request)) { 
                logger.log(Level.FINEST, "reauthenticated from SSO, return true");
                return true;
            }
            logger.log(Level.FINEST, "reauthenticate from SSO returned false");
        }
        
        
        // Check if there is a session of an authentication
        if (!cache) {
            // Creating the session here means session is non-null for the rest of the method
            // whenever cache is false.
            session = request.getSessionInternal(true);
            logger.log(Level.FINEST, "checking for reauthenticate in session : {0}", session);
            String username  = (String)session.getNote(Constants.SESS_USERNAME_NOTE);
            String password  = (String)session.getNote(Constants.SESS_PASSWORD_NOTE);
            Object cred = session.getSession().getAttribute("com.adventnet.authentication.credential");
            // The principal note is set only after a successful form post that had a saved URI.
            // While it is present, this request only gets login_status SUCCESS and continues to
            // the restore and login logic below.
            if(session.getNote(Constants.FORM_PRINCIPAL_NOTE) != null){
                logger.log(Level.FINEST,"Ignoring reauthentication during login request");
                // Login is successful, validation is success
                request.setAttribute("login_status","SUCCESS");
            }else if(cred != null && username!=null && password!=null){
                // This path runs only when the credential attribute and both notes are all
                // present; if any one is null, normal form handling follows.
                principal = session.getPrincipal();
                logger.log(Level.FINEST, "Principal obtained from session :: "+principal);
                register(request, response, principal, "NMSFORM", username, password);
                // The SSO note is read again after register because register can set a new SSO id
                // on the request.
                String ssoid = (String)request.getNote(Constants.REQ_SSOID_NOTE);
                logger.log(Level.FINEST, "credential obtained for ssoid : {0} is : {1}", new Object[]{ssoid,cred});
                if(ssoid != null){     
                    // The credential is stored under the SSO id through the reflected
                    // addUserCredential method, and the id is copied into the HTTP session.
                    associateCredential(ssoid, cred);
                    hreq.getSession().setAttribute("JSESSIONIDSSO",ssoid);
                }
                return true;
            }else{
                logger.log(Level.FINEST,"reauthentication failed. proceed normally");
                //Proceed normally
            }
        }
        // Is this the re-submit of the original request URI after successful
        // authentication?  If so, forward the *original* request instead.
        if (matchRequest(request)) {
            // matchRequest is true when this request is the redirect to the URI that was saved
            // before the login form was shown.
            session = request.getSessionInternal(true);
            logger.log(Level.FINEST, "restore request from session : {0}", session.getId());

            principal = (Principal)
                session.getNote(Constants.FORM_PRINCIPAL_NOTE);
            // The username and password come from the notes written after realm authentication
            // further down.
            register(request, response, principal, "NMSFORM",
                (String) session.getNote(Constants.SESS_USERNAME_NOTE),
                (String) session.getNote(Constants.SESS_PASSWORD_NOTE));
            Object cred = hreq.getSession().getAttribute("com.adventnet.authentication.credential");
            // The SSO id is re-read for the same reason as in the session branch: register may
            // have just created one.
            ssoId = (String)request.getNote(Constants.REQ_SSOID_NOTE);
            logger.log(Level.FINEST, "resubmit: credential obtained for ssoid : {0} is {1}", new Object[]{ssoId,cred});
            if (ssoId != null) {     
                associateCredential(ssoId, cred);
                hreq.getSession().setAttribute("JSESSIONIDSSO",ssoId);
                associate(ssoId, session);
            }
            // restoreRequest replays the saved request on this one. If it fails, a 400 is sent and
            // false tells the caller that the response is done.
            if (restoreRequest(request, session)) {
                logger.log(Level.FINEST, "Proceed to restored request");
                return true;
            } else {
                logger.log(Level.FINEST, "restore of original request failed");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return (false);
            }
        }

        // Acquire references to objects we will need to evaluate
        MessageBytes uri = MessageBytes.newInstance();
        CharChunk uriNM = uri.getCharChunk();
        uriNM.setLimit(-1);
        

        String contextPath = hreq.getContextPath();
        
        String requestURI = request.getDecodedRequestURI();

        // For example, context path "/app" and URI "/app/j_security_check" make this true, while
        // "/app/home.jsp" does not.
        boolean loginAction =
            requestURI.startsWith(contextPath) &&
            requestURI.endsWith(Constants.FORM_ACTION);

        // No -- Save this request and redirect to the form login page
        if (!loginAction) {


            session = request.getSessionInternal(true);
            logger.log(Level.FINEST, "save request in session : {0} and forward to login page",
                        session.getId());
            // The saved request is what savedRequestURL and matchRequest later use to send the
            // user back after login.
            saveRequest(request, session);
            RequestDispatcher disp =
                context.getServletContext().getRequestDispatcher
                (config.getLoginPage());
            try {
                // Forwarding keeps the browser's URL unchanged. Any Throwable is only logged, and
                // false is returned in both cases.
                disp.forward(hreq, response);
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Unexpected error while forwarding to login page : {0}", t);
            }
            return (false);

        }

        // Yes -- Validate the specified credentials and redirect to the
        // error page if they are not correct

        Realm realm = context.getRealm();
        if (characterEncoding != null) {
            // The encoding must be set before the first getParameter call; UTF-8 is used when the
            // authenticator has no encoding configured.
            hreq.setCharacterEncoding(characterEncoding);
        } else {
            hreq.setCharacterEncoding("UTF-8");
        }
            
        String username = hreq.getParameter(Constants.FORM_USERNAME);
        String password = hreq.getParameter(Constants.FORM_PASSWORD);
        logger.log(Level.FINEST,"Authenticating username : *****");
        // The request is handed over before realm.authenticate. If the reflected method was not
        // found, invoke on the null field throws, the exception is caught and logged, and
        // authentication still runs.
        setRequestInThreadLocal(hreq);
        principal = realm.authenticate(username, password);
        logger.log(Level.FINEST, "principal obtained after authenticate : {0}",principal);
        // A null principal covers wrong credentials, and the user is forwarded to the configured
        // error page.
        if (principal == null) {
            logger.log(Level.FINEST, "Principal obtained after authenticate is null, redirecting to error page");
            RequestDispatcher disp =
                context.getServletContext().getRequestDispatcher
                (config.getErrorPage());
            try {
                disp.forward(hreq, response);
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Unexpected error while forwarding to error page : {0}", t);
            }
            return (false);
        }

        logger.log(Level.FINEST, "Authentication of user *****"+
                " was successful");

        // This applies only when cache is true, because otherwise the session was already created
        // above; an expired session gives 408.
        if (session == null)
            session = request.getSessionInternal(false);
        if (session == null) {
            logger.log(Level.FINER,"User took so long to log on the session expired");
            response.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT,sm.getString("authenticator.sessionExpired"));
            return (false);
        }
            
        // Save the authenticated Principal in our session
        if (!cache) {
            // These notes feed both the session reauthentication branch and the register call
            // during restore.
            session.setNote(Constants.SESS_USERNAME_NOTE, username);
            session.setNote(Constants.SESS_PASSWORD_NOTE, password);
            session.setPrincipal(principal);
        }

        // Redirect the user to the original request URI (which will cause
        // the original request to be restored)
        requestURI = savedRequestURL(session);
        // savedRequestURL returns the URI saved before the login form, or null when nothing was
        // saved, for example when the form was posted directly.
        logger.log(Level.FINEST,"server : {0}, context path : {1}, local addr : {2} local port : {3} , reqUri : {4}, login page : {5}, error page : {6}", new Object[]{ hreq.getServerName(),hreq.getContextPath(),hreq.getLocalAddr(),hreq.getLocalPort(),requestURI,config.getLoginPage(),config.getErrorPage()});
        logger.log(Level.FINEST,"redirecting to original requestURI : {0}",requestURI);
       // The principal note is set only when a saved URI exists, and it triggers the login_status
       // branch on the next request.
       if(requestURI != null){
           	// adding login page reauthentication scenario
            session.setNote(Constants.FORM_PRINCIPAL_NOTE,principal);
    		// A saved login page, such as "/app/login.jsp" or "/login.jsp" at the root, sends the
    		// user to the context root instead of looping back to a login page.
    		if(requestURI.indexOf("login.jsp")>0 || requestURI.indexOf("logon.jsp")>0  || requestURI.indexOf("logon.do")>0){
    			// The same fallback applies to logon.jsp and logon.do. Because indexOf must be
    			// greater than zero, a match at the very first character of the saved string does
    			// not count.
    			logger.log(Level.FINE,"since reqURI is index of login forwarding to home");
    			requestURI = hreq.getContextPath();
    		}
    	}
       // With no saved URI, the user is sent to the context root.
       requestURI = ((requestURI == null)?hreq.getContextPath():requestURI);
       logger.log(Level.FINEST,"requestURI to be forwarded to : {0}",requestURI);
       if(requestURI==null){
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,sm.getString("authenticator.formlogin"));
        }else{
            // encodeRedirectURL can add the session id to the URL when the session is not tracked
            // by cookie.
            response.sendRedirect(response.encodeRedirectURL(requestURI));
        }
        // False is returned because a redirect or error has already been written.
        return (false);

    }
    
    /**
     * Reflection handles that stay null until a lookup succeeds; later requests reuse them.
     */
    private Class authUtilClass = null;
    private Class managerClass = null;
    private Method addUserCredentialMethod = null;
    private Method setRequestInThreadLocalMethod = null;
    
    /**
     * Each method is looked up only while its field is null. Both lookups share one try, so if the
     * first fails the second is skipped. The exception is logged and the lookup is retried on the
     * next call.
     */
    private void createInstance(){
        try{
            if(addUserCredentialMethod == null){
                authUtilClass = Class.forName("com.adventnet.authentication.util.AuthUtil");
                 Class[] paramTypes = new Class[2];
                paramTypes[0] = Class.forName("java.lang.String");
                paramTypes[1] = Class.forName("com.adventnet.authentication.Credential");
                // getDeclaredMethod needs an exact match on the String and Credential parameter
                // types loaded above.
                addUserCredentialMethod = authUtilClass.getDeclaredMethod("addUserCredential",paramTypes);
            }
            
            if(setRequestInThreadLocalMethod==null){
                managerClass = Class.forName("com.adventnet.authentication.internal.WebClientAuthenticationManager");
                Class[] paramTypes = new Class[1];
                paramTypes[0] = Class.forName("javax.servlet.http.HttpServletRequest");
                setRequestInThreadLocalMethod = managerClass.getDeclaredMethod("setRequestInThreadLocal",paramTypes);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ClassNotFoundException occured for AuthUtil : {0}",e.getMessage());
       }
    }
    
    /**
     * Lookup is attempted lazily; any failure while invoking is logged at SEVERE and not rethrown.
     */
    private void setRequestInThreadLocal(HttpServletRequest hsreq) {
        if(setRequestInThreadLocalMethod == null){
            createInstance();
        }
        try {
            logger.log(Level.FINEST,"invoking method setRequestInThreadLocal with params");
            Object[] args = new Object[1];
            args[0] = hsreq;
            // The null target works only because the looked-up method is static.
            setRequestInThreadLocalMethod.invoke(null,args);
       } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while setting request in threadLocal : ",e);
        }
    }
    
    /**
     * The value is typed Object here; invoke checks it against Credential at run time, and a
     * mismatch throws IllegalArgumentException, which is caught and logged. A null value passes
     * the check.
     */
    private void associateCredential(String key, Object value){
        logger.log(Level.FINEST, "associateCredential invoked with Key : {0} and value : {1}", new Object[]{key,value});
        if(addUserCredentialMethod == null){
            createInstance();
        }
        try{
            Object[] args = new Object[2];
            args[0] = key;
            args[1] = value;
            logger.log(Level.FINEST,"invoking method addUserCredential with params");
            addUserCredentialMethod.invoke(null,args);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception caught while tring to set the credential : {0}",e);
        }
    }

    /**
     * The superclass setter is not called and the field is not assigned, so a configured cache
     * setting leaves cache at the false set in the constructor.
     */
    @Override
    public void setCache(boolean cache) {
        logger.log(Level.FINER,"Setting cache to {0}",cache);
     }

}
