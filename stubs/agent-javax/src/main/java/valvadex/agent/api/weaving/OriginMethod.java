package valvadex.agent.api.weaving;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.servlet.ServletException;

/**
 * Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here.
 * Runs the original method handed in for the current thread (javax flavour).
 */
public class OriginMethod extends Origin {

    public static Object callServletException() throws ServletException, IOException {
        try {
            return invoke();
        } catch (ServletException | IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }
}
