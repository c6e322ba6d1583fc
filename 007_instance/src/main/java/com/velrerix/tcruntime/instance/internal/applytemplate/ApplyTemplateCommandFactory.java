/*
 * Builds the whole apply-template object graph by hand and returns it as a ready Command. One
 * IndentingPrintStream on System.out is passed to every component that prints, so all output
 * shares one indentation level. The placeholder resolver factory, the placeholder replacer, the
 * key store manager and the used-property logger are each created once and shared. The options,
 * context factory and validator feed the parse and validate steps, and the applicators feed the
 * executor. The instance and template directories come from DirectoryUtils.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import com.velrerix.tcruntime.instance.internal.Command;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.connector.CatalinaPropertiesAwareConnectorFactory;
import com.velrerix.tcruntime.instance.internal.connector.StandardConnectorDetector;
import com.velrerix.tcruntime.instance.internal.connector.StandardConnectorDisplayer;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentApplicator;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentWriterFactory;
import com.velrerix.tcruntime.instance.internal.environment.StandardEnvironmentFactory;
import com.velrerix.tcruntime.instance.internal.environment.StandardEnvironmentPropertiesPlaceholderHandler;
import com.velrerix.tcruntime.instance.internal.environment.StandardEnvironmentWriterFactory;
import com.velrerix.tcruntime.instance.internal.instances.InstancesFactory;
import com.velrerix.tcruntime.instance.internal.instances.StandardInstancesFactory;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesSourceFactory;
import com.velrerix.tcruntime.instance.internal.properties.StandardPropertiesSourceFactory;
import com.velrerix.tcruntime.instance.internal.properties.StandardPropertyPlaceholderOriginApplierFactory;
import com.velrerix.tcruntime.instance.internal.properties.StandardPropertyPlaceholderReplacer;
import com.velrerix.tcruntime.instance.internal.properties.StandardPropertyPlaceholderResolverFactory;
import com.velrerix.tcruntime.instance.internal.properties.StandardUsedPropertyLogger;
import com.velrerix.tcruntime.instance.internal.ssl.KeyStoreManager;
import com.velrerix.tcruntime.instance.internal.ssl.SslArtifactCreatorFactory;
import com.velrerix.tcruntime.instance.internal.ssl.SslArtifactFactory;
import com.velrerix.tcruntime.instance.internal.ssl.SslArtifactWriterFactory;
import com.velrerix.tcruntime.instance.internal.ssl.StandardSslArtifactCreatorFactory;
import com.velrerix.tcruntime.instance.internal.ssl.StandardSslArtifactFactory;
import com.velrerix.tcruntime.instance.internal.ssl.StandardSslArtifactWriterFactory;
import com.velrerix.tcruntime.instance.internal.ssl.StandardSslKeyStoreManager;
import com.velrerix.tcruntime.instance.internal.templates.FragmentApplicator;
import com.velrerix.tcruntime.instance.internal.templates.PropertiesFragmentApplicator;
import com.velrerix.tcruntime.instance.internal.templates.StandardReadmeConcatenator;
import com.velrerix.tcruntime.instance.internal.templates.StandardTemplateApplicator;
import com.velrerix.tcruntime.instance.internal.templates.StandardTemplatesFactory;
import com.velrerix.tcruntime.instance.internal.templates.StandardVmPropertiesFactory;
import com.velrerix.tcruntime.instance.internal.templates.TemplateApplicator;
import com.velrerix.tcruntime.instance.internal.templates.Templates;
import com.velrerix.tcruntime.instance.internal.templates.TemplatesFactory;
import com.velrerix.tcruntime.instance.internal.templates.XmlFragmentApplicator;
import com.velrerix.tcruntime.instance.internal.util.DirectoryUtils;
import com.velrerix.tcruntime.instance.internal.util.FilePermissionsChanger;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.util.Sets;
import com.velrerix.tcruntime.instance.internal.util.StandardFilePermissionsChangerFactory;
import com.velrerix.tcruntime.instance.internal.versions.StandardVersionsFactory;
import com.velrerix.tcruntime.instance.internal.versions.Versions;
import com.velrerix.tcruntime.instance.internal.xml.StandardXmlTransformer;

import java.io.File;

import org.apache.commons.cli.Options;

/**
 * A factory for {@link Command}s.
 *
 */
public final class ApplyTemplateCommandFactory {

    /**
     * Create a {@link Command} instance.
     * 
     * @return a fully configured {@link Command} instance.
     */
    public Command create() {
        IndentingPrintStream out = new IndentingPrintStream(System.out);

        // The option set is built here to parse arguments; ApplyTemplateCommand builds its own
        // from the same command name to print usage.
        Options options = new ApplyTemplateOptionsFactory(COMMAND_NAME).create();
        ContextFactory<ApplyTemplateContext> contextFactory = new ApplyTemplateContextFactory(options);

        File runtimeDirectory = DirectoryUtils.getRuntimeDirectory();
        File defaultInstanceDirectory = DirectoryUtils.getDefaultInstanceDirectory();

        InstancesFactory instancesFactory = new StandardInstancesFactory();

        Versions versions = new StandardVersionsFactory().create(runtimeDirectory);
        FilePermissionsChanger filePermissionsChanger = new StandardFilePermissionsChangerFactory().create();
        EnvironmentWriterFactory environmentWriterFactory = new StandardEnvironmentWriterFactory(out);
        TemplatesFactory templatesFactory = new StandardTemplatesFactory();

        // Templates is created here from the templates directory for the validator, while the
        // separate templatesFactory goes to the executor.
        Templates templates = new StandardTemplatesFactory().create(DirectoryUtils.getTemplatesDirectory());

        StandardPropertyPlaceholderResolverFactory propertyPlaceholderResolverFactory = new StandardPropertyPlaceholderResolverFactory();
	    // The apply-template flag is set before any resolver is created from this factory. Each of
	    // the three createPropertyPlaceholderResolver calls below, for SSL creation, SSL writing
	    // and environment placeholders, comes after it.
	    propertyPlaceholderResolverFactory.setApplyTemplate(true);

        StandardPropertyPlaceholderReplacer propertyPlaceholderReplacer = new StandardPropertyPlaceholderReplacer();

        KeyStoreManager keyStoreManager = new StandardSslKeyStoreManager();

        SslArtifactCreatorFactory sslArtifactCreatorFactory = new StandardSslArtifactCreatorFactory(
                propertyPlaceholderReplacer, propertyPlaceholderResolverFactory.createPropertyPlaceholderResolver(),
                out, keyStoreManager);

        SslArtifactWriterFactory sslArtifactWriterFactory = new StandardSslArtifactWriterFactory(
                propertyPlaceholderReplacer, propertyPlaceholderResolverFactory.createPropertyPlaceholderResolver(),
                out, keyStoreManager);

        SslArtifactFactory sslArtifactFactory = new StandardSslArtifactFactory(sslArtifactCreatorFactory,
                sslArtifactWriterFactory, out);

        FragmentApplicator xmlFragmentApplicator = new XmlFragmentApplicator(out, new StandardXmlTransformer());
        FragmentApplicator propertiesFragmentApplicator = new PropertiesFragmentApplicator(out);

        StandardUsedPropertyLogger usedPropertyLogger = new StandardUsedPropertyLogger(out);

        // The property source is given standard input along with the shared output, and it reports
        // through the same usedPropertyLogger that the executor later receives as its
        // PropertyDisplayer.
        PropertiesSourceFactory propertiesSourceFactory = new StandardPropertiesSourceFactory(
                out, System.in, usedPropertyLogger);

        // The environment placeholder handler uses the same replacer and resolver settings as
        // template application, so placeholders are resolved the same way in setenv and in
        // template files.
        EnvironmentApplicator environmentApplicator = new ApplyTemplateEnvironmentApplicator( environmentWriterFactory,
                new StandardEnvironmentFactory(),
                new StandardEnvironmentPropertiesPlaceholderHandler(
                        propertiesSourceFactory,
                        propertyPlaceholderReplacer,
                        propertyPlaceholderResolverFactory.createPropertyPlaceholderResolver()));


        StandardPropertyPlaceholderOriginApplierFactory propertyPlaceholderOriginApplierFactory = new StandardPropertyPlaceholderOriginApplierFactory();

        // XML and properties fragments each have their own applicator. Both, together with the SSL
        // artifact factory and the shared placeholder components, go to one template applicator.
        TemplateApplicator templateApplicator = new StandardTemplateApplicator(
                 out, new StandardReadmeConcatenator(), sslArtifactFactory,
                 Sets.asSet(xmlFragmentApplicator, propertiesFragmentApplicator), propertyPlaceholderReplacer,
                 propertyPlaceholderResolverFactory, propertiesSourceFactory, new StandardConnectorDetector());
        
        // The validator checks the context against the default instance directory, the known
        // instances, the available templates and the runtime versions before the executor runs.
        ContextValidator<ApplyTemplateContext> contextValidator = new ApplyTemplateContextValidator(
                defaultInstanceDirectory, instancesFactory, templates, versions);

        CommandExecutor<ApplyTemplateContext> commandExecutor = new ApplyTemplateCommandExecutor(out, filePermissionsChanger,
                templatesFactory, templateApplicator, environmentApplicator, propertyPlaceholderOriginApplierFactory, 
                new StandardConnectorDisplayer(out), usedPropertyLogger, new CatalinaPropertiesAwareConnectorFactory(),
                new StandardVmPropertiesFactory(), defaultInstanceDirectory);

        return new ApplyTemplateCommand(COMMAND_NAME, contextFactory, contextValidator, commandExecutor);
    }

    private static final String COMMAND_NAME = "apply-template";
}
