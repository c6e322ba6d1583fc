/*
 * Fetches a template archive and unpacks it into the templates directory. The location from the
 * context is either downloaded over HTTP into a temporary zip, with optional credentials, or, when
 * the file option is set, used directly as a local path. Both branches then meet at the existence
 * check and the extraction. Every failure, including a missing console for the password prompt, is
 * turned into a CommandExecutionFailedException whose message names the kind of error.
 */
package com.velrerix.tcruntime.instance.internal.gettemplate;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.util.DirectoryUtils;
import com.velrerix.tcruntime.instance.internal.util.HttpDownloader;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.util.Unzip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;

final class GetTemplateCommandExecutor implements CommandExecutor<GetTemplateContext> {

    private final IndentingPrintStream out;

    GetTemplateCommandExecutor(IndentingPrintStream out) {
        this.out = out;
    }

    public File execute(GetTemplateContext context) throws CommandExecutionFailedException {
        try {
            String username = null;
            String password = null;
            // The temporary file is created on every run, even when a local file is used, and is
            // removed when the JVM exits; in the file branch the variable is re-pointed and the
            // empty temp file is left for that cleanup.
            File archive = File.createTempFile("tcruntime-admin-get-template-", ".zip");
            archive.deleteOnExit();
            File templatesDir = DirectoryUtils.getTemplatesDirectory();
            if (!context.hasFileOption()) {
                if (context.hasUsername()) {
                    username = context.getUsername();
                    // Credentials are looked up only when a username was given; the password then
                    // comes from the option or from a console prompt.
                    password = getPassword(context);
                }
                String template = context.getTemplateLocation();
                // A malformed location fails here with MalformedURLException, which is an
                // IOException and so lands in the IOException handler below.
                URL templateURL = new URL(template);
                out.println("Downloading archive: " + templateURL);
                HttpDownloader downloader = new HttpDownloader(templateURL);
                downloader.get(archive, username, password);
                out.println("Successfully downloaded to " + archive.getCanonicalPath());
            } else {
                archive = new File(context.getTemplateLocation());
            }
            // This check covers both branches; a wrong local path is reported as a file-not-found
            // IO failure.
            if (!archive.exists()) {
                throw new FileNotFoundException("File: " + archive.getCanonicalPath() + " not found");
            }
            out.println("Extracting archive to " + templatesDir.getCanonicalPath());
            Unzip unzip = new Unzip(archive.getCanonicalPath());
            unzip.unzip(templatesDir, false);

            out.println("Successfully extracted archive to templates directory");
        } catch (UnknownHostException e) {
            throw new CommandExecutionFailedException("Unknown Host Exception Occurred: " + e.getMessage());
        } catch (ClientProtocolException e) {
            throw new CommandExecutionFailedException("Client Protocol Exception Occurred: " + e.getMessage());
        } catch (SSLHandshakeException e) {
            throw new CommandExecutionFailedException("SSL Certificate Validation Failed: " + e.getMessage());
        } catch (HttpException e) {
            throw new CommandExecutionFailedException("HTTP Exception Occurred: " + e.getMessage());
        } catch (IOException e) {
            throw new CommandExecutionFailedException("IO Exception Occurred: " + e.getMessage());
        } catch (URISyntaxException e) {
            throw new CommandExecutionFailedException("Invalid URL Syntax: " + e.getMessage());
        } catch (Exception e) {
            throw new CommandExecutionFailedException(e.getMessage());
        }
        return null;
    }

    private String getPassword(GetTemplateContext context) {
        if (context.hasPassword()) {
            return context.getPassword();
        } else {
            // The prompt goes straight to System.out rather than to the indenting stream, and
            // readPassword reads the input without echoing it.
            System.out.print("Please enter password:");
            if (System.console() == null) {
                throw new IllegalStateException("No console to read the password from; give it with --password");
            }
            return String.valueOf(System.console().readPassword());
        }
    }
}
