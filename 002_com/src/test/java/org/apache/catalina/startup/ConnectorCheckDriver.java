package org.apache.catalina.startup;

import java.net.HttpURLConnection;
import java.net.URL;

import com.seltavio.mailexpress.common.IMailExpressServer;
import com.seltavio.mailexpress.common.MailExpressServerInstance;

/**
 * Starts the server as "MailExpressServer start" does, then prints what checkConnector answers
 * for the given ports once the first one answers.
 */
public class ConnectorCheckDriver {

    public static void main(String[] args) throws Exception {
        Thread server = new Thread(() -> MailExpressServer.main(new String[] {"start"}));
        server.start();
        int port = Integer.parseInt(args[0]);
        // the socket is bound before the connector starts: wait for an answer
        for (int i = 0; i < 300; i++) {
            try {
                ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection()).getResponseCode();
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        IMailExpressServer instance = MailExpressServerInstance.getInstance();
        for (String p : args) {
            System.out.println("CHECK " + p + " " + instance.checkConnector("localhost", Integer.parseInt(p)));
        }
    }
}
