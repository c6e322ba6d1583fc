/*
 * Turns a template's SSL properties file into SSL artifacts written under an output directory, and
 * does nothing if the template has no such file. The properties are loaded through PropertiesUtils
 * with the placeholder-origin applier and the template name. A creator built from them produces
 * the artifacts, and a writer is built for the output directory. If a backup processor has been
 * set, the files the writer will modify are backed up, and only then are the artifacts written. IO
 * and backup failures reach the caller as SslArtifactCreationFailedException.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

import com.velrerix.tcruntime.instance.internal.applytemplate.BackupRestoreFailedException;
import com.velrerix.tcruntime.instance.internal.applytemplate.BackupRestoreProcessor;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesSource;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesUtils;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;
import com.velrerix.tcruntime.instance.internal.templates.Template;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class StandardSslArtifactFactory implements SslArtifactFactory {

    private final SslArtifactCreatorFactory sslArtifactCreatorFactory;

    private final SslArtifactWriterFactory sslArtifactWriterFactory;

    private final IndentingPrintStream out;

    /**
     * Optional and set through the setter; while it is null, artifacts are written without any
     * backup.
     */
    private BackupRestoreProcessor backupRestoreProcessor;

    public StandardSslArtifactFactory(SslArtifactCreatorFactory sslArtifactCreatorFactory,
        SslArtifactWriterFactory sslArtifactWriterFactory, IndentingPrintStream out) {

        this.sslArtifactCreatorFactory = sslArtifactCreatorFactory;
        this.sslArtifactWriterFactory = sslArtifactWriterFactory;
        this.out = out;

        // Registers the BouncyCastle JCA provider when the factory is built. Security.addProvider
        // returns -1 and adds nothing if a provider with that name is already installed, so
        // building several factories does not stack duplicates.
        Security.addProvider(new BouncyCastleProvider());
    }

    public void createSslArtifacts(File outputDir, Template template,
        PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier, PropertiesSource propertiesSource)
        throws SslArtifactCreationFailedException {

        File propertiesFile = template.getSslProperties();
        // A missing SSL properties file means the template needs no SSL setup, so nothing is
        // printed or written.
        if (propertiesFile.exists()) {
            out.println("Creating SSL artifacts");

            out.indent();
            try {
                Properties properties = PropertiesUtils.loadProperties(propertiesFile,
                    propertyPlaceholderOriginApplier, template.getName());

                SslArtifactHolder sslArtifactHolder = sslArtifactCreatorFactory.create(properties, propertiesSource)
                    .createArtifacts();

                SslArtifactWriter sslArtifactWriter = sslArtifactWriterFactory.create(outputDir, properties,
                    propertiesSource);

                // The backup must come before writeArtifacts so the files the writer is about to
                // overwrite can be restored afterwards; reversing the order would back up the new
                // content.
                if (backupRestoreProcessor != null) {
                    backupRestoreProcessor.backupFiles(sslArtifactWriter.getModifiedFilePaths());
                }

                sslArtifactWriter.writeArtifacts(sslArtifactHolder);
            } catch (IOException e) {
                throw new SslArtifactCreationFailedException(e);
            } catch (BackupRestoreFailedException e) {
                throw new SslArtifactCreationFailedException(e);
            } finally {
                // Outdenting in finally keeps the shared print stream's indentation balanced even
                // when loading, creation, backup or writing throws.
                out.outdent();
            }
        }
    }

    public void setBackupRestoreProcessor(BackupRestoreProcessor backupRestoreProcessor) {
        this.backupRestoreProcessor = backupRestoreProcessor;
    }

}
