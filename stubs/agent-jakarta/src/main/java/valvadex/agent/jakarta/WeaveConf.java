package valvadex.agent.jakarta;

/**
 * Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here.
 * Its setting for Tomcat 10 and later, where the host valve starts the transaction; on with
 * -Dspringboot_tomcat10_enabled=true.
 */
public class WeaveConf {

    public static boolean springboot_tomcat10_enabled = Boolean.getBoolean("springboot_tomcat10_enabled");
}
