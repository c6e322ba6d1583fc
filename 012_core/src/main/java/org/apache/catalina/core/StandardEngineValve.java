package org.apache.catalina.core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Host;
import org.apache.catalina.Request;
import org.apache.catalina.Response;
import org.apache.catalina.ValveContext;
import org.apache.catalina.util.StringManager;
import org.apache.catalina.valves.ValveBase;

/**
 * Valve that implements the default basic behavior for the
 * <code>StandardEngine</code> container implementation.
 * <p>
 * <b>USAGE CONSTRAINT</b>:  This implementation is likely to be useful only
 * when processing HTTP requests.
 */
final class StandardEngineValve
    extends ValveBase {

	/**
	 * The descriptive information related to this implementation.
	 */
 	private static final String info =
	    "org.apache.catalina.core.StandardEngineValve/1.0";

	/**
	 * The string manager for this package.
	 */
	private static final StringManager sm =
		StringManager.getManager("org.apache.catalina.core");

	private static final int DEFAULT_MAX_CONTENT_LENGTH = 10240;
	private static int maxContentLength = DEFAULT_MAX_CONTENT_LENGTH;
    private static final String MAX_CONTENT_LENGTH_PROPERTY =
            "com.fujitsu.interstage.servlet.request.maxContentLength";

    static {
        try {
            // The system property overrides the 10240-byte default. A value of zero or below turns
            // the length check off, because the check in invoke runs only when the maximum is
            // positive.
            maxContentLength = Integer.getInteger(MAX_CONTENT_LENGTH_PROPERTY,
                    DEFAULT_MAX_CONTENT_LENGTH).intValue();
        } catch (Exception e) {
            // If the property cannot be read, the default is used instead of failing class
            // initialization.
            maxContentLength = DEFAULT_MAX_CONTENT_LENGTH;
        }
    }

    // --------------------------------------------------------- Public Methods

	/**
	 * Return descriptive information about this Valve implementation.
	 *
	 * @return Returns the info.
	 */
	public String getInfo() {
		return info;
	}

	/**
	* Select the appropriate child Host to process this request,
	* based on the requested server name.  If no such child Host can
	* be identified, return an appropriate HTTP error.
	*
	* @param request Request to be processed
	* @param response Response to be produced
	* @param valveContext Valve context used to invoke next valve
	*  in the current processing pipeline
	*
	* @exception IOException if an input/output error occurred
	* @exception ServletException if a servlet error occurred
	*/
	public void invoke(Request request, Response response,
			ValveContext valveContext)
                throws IOException, ServletException {
	    // Validate the request and response object types
        if( !( request.getRequest() instanceof HttpServletRequest ) ||
            !( response.getResponse() instanceof HttpServletResponse ) ) {

            //Not HTTP
            return;
        }

        /*
         * Reject form-urlencoded requests whose declared content length
         * exceeds the configured maximum with a 413 error.
         */
        if (maxContentLength > 0) {
            // Only the declared Content-Length is checked, and it can be -1 when the length is
            // unknown; such a request never exceeds the limit here.
            int nContentLength = ((HttpServletRequest)request).getContentLength();
            String strContentType = ((HttpServletRequest)request).getContentType();
            if ( strContentType == null ) {
                strContentType = "";
            }
	    // Media-type parameters such as "; charset=UTF-8" are dropped so that the equality check
	    // below matches the bare type regardless of charset.
	    int strIndex = strContentType.indexOf (';');
            if (strIndex >= 0) {
                strContentType = strContentType.substring(0, strIndex).trim();
            }
            else
                strContentType = strContentType.trim();
            // Other content types pass through whatever their length. Only urlencoded bodies are
            // limited, and the limit is exclusive: at 10240 a length of 10240 passes and 10241 is
            // rejected.
            if ("application/x-www-form-urlencoded".equals(strContentType)
                && nContentLength > maxContentLength) {
                ((HttpServletResponse)response).sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                return;
            }
        }

        HttpServletRequest hrequest = (HttpServletRequest) request;
        // An HTTP/1.1 request with no server name is rejected before host mapping. Other protocol
        // versions fall through to the mapping step.
        if ("HTTP/1.1".equals(hrequest.getProtocol())
                && (null == hrequest.getServerName())) {

            ((HttpServletResponse)response.getResponse()).sendError
            ( HttpServletResponse.SC_BAD_REQUEST,
              sm.getString("standardEngine.noHostHeader.noID",
                           request.getRequest().getServerName()));
            return;
        }

	    // Select the Host to be used for this Request
	    StandardEngine engine = (StandardEngine) getContainer();
        // When no Host matches, a 400 error is sent and the request goes no further down the
        // pipeline.
        Host host = (Host) engine.map(request, true);
	    if (host == null) {
            ((HttpServletResponse) response.getResponse()).sendError
		    	( HttpServletResponse.SC_BAD_REQUEST,
			  	sm.getString("standardEngine.noHost.noID",
						request.getRequest().getServerName()));
		    return;
	    }

	    // Ask this Host to process this request
	    host.invoke(request, response);
    }
}
