/*
 * Builds the runnable create command by wiring its whole object graph by hand. The graph has three
 * parts: options and a context factory that parse the arguments, a validator backed by the
 * installed templates and versions, and an executor fed with template, SSL, environment, property
 * and connector collaborators. One IndentingPrintStream over System.out goes to every component
 * that writes, so all output passes through that same object. Several collaborators are built once
 * and shared across consumers. These include the placeholder replacer, the used-property logger,
 * the properties source factory and the Versions instance, which both the validator and the
 * executor receive.
 */
package com.velrerix.tcruntime.instance.internal.create;

import com.velrerix.tcruntime.instance.internal.Command;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.connector.CatalinaPropertiesAwareConnectorFactory;
import com.velrerix.tcruntime.instance.internal.connector.StandardConnectorDetector;
import com.velrerix.tcruntime.instance.internal.connector.StandardConnectorDisplayer;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentApplicator;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentWriterFactory;
import com.velrerix.tcruntime.instance.internal.environment.StandardEnvironmentApplicator;
import com.velrerix.tcruntime.instance.internal.environment.StandardEnvironmentFactory;
import com.velrerix.tcruntime.instance.internal.environment.StandardEnvironmentPropertiesPlaceholderHandler;
import com.velrerix.tcruntime.instance.internal.environment.StandardEnvironmentWriterFactory;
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
import com.velrerix.tcruntime.instance.internal.versions.StandardVersionPinner;
import com.velrerix.tcruntime.instance.internal.versions.StandardVersionsFactory;
import com.velrerix.tcruntime.instance.internal.versions.VersionPinner;
import com.velrerix.tcruntime.instance.internal.versions.Versions;
import com.velrerix.tcruntime.instance.internal.xml.StandardXmlTransformer;

import java.io.File;

import org.apache.commons.cli.Options;

/**
 * Holds no state. Each create() call builds a fresh graph, so two commands share nothing except
 * System.out and System.in.
 */
public final class CreateCommandFactory {

    /**
     * Passed both to the options factory and to the returned CreateCommand, so a rename here
     * changes both at once.
     */
    private static final String COMMAND_NAME = "create";

    public Command create() {

        IndentingPrintStream out = new IndentingPrintStream(System.out);

        // The options are built first because the context factory parses arguments against exactly
        // this Options instance.
        Options options = new CreateOptionsFactory(COMMAND_NAME).create();
        ContextFactory<AbstractCreateContext> contextFactory = new CreateContextFactory(options);

        // The runtime directory, Templates and Versions are obtained once, while the command is
        // being built and before any argument is parsed. The validator then checks requested names
        // against these loaded sets.
        File runtimeDirectory = DirectoryUtils.getRuntimeDirectory();
        Templates templates = new StandardTemplatesFactory().create(DirectoryUtils.getTemplatesDirectory());
        // This same Versions instance is later handed to the executor, so validation and execution
        // work from one set of known versions.
        Versions versions = new StandardVersionsFactory().create(runtimeDirectory);
        ContextValidator<AbstractCreateContext> contextValidator = new CreateContextValidator(templates, versions);

        FilePermissionsChanger filePermissionsChanger = new StandardFilePermissionsChangerFactory().create();
        VersionPinner versionPinner = new StandardVersionPinner(out);
        EnvironmentWriterFactory environmentWriterFactory = new StandardEnvironmentWriterFactory(out);
        // This is a second StandardTemplatesFactory, separate from the one used above for
        // validation. It reaches the executor as a factory rather than as loaded Templates.
        TemplatesFactory templatesFactory = new StandardTemplatesFactory();
        // One replacer instance is shared by the SSL factories, the template applicator and the
        // environment handler. A resolver is requested from this factory separately for each of
        // those consumers, while the template applicator receives the factory itself.
        StandardPropertyPlaceholderResolverFactory propertyPlaceholderResolverFactory = new StandardPropertyPlaceholderResolverFactory();
        StandardPropertyPlaceholderReplacer propertyPlaceholderReplacer = new StandardPropertyPlaceholderReplacer();

        // The same key store manager goes to both the SSL creator factory and the SSL writer
        // factory.
        KeyStoreManager keyStoreManager = new StandardSslKeyStoreManager();

        SslArtifactCreatorFactory sslArtifactCreatorFactory = new StandardSslArtifactCreatorFactory(propertyPlaceholderReplacer, propertyPlaceholderResolverFactory.createPropertyPlaceholderResolver(), out, keyStoreManager);
        SslArtifactWriterFactory sslArtifactWriterFactory = new StandardSslArtifactWriterFactory(propertyPlaceholderReplacer, propertyPlaceholderResolverFactory.createPropertyPlaceholderResolver(), out, keyStoreManager);
        SslArtifactFactory sslArtifactFactory = new StandardSslArtifactFactory(sslArtifactCreatorFactory, sslArtifactWriterFactory, out);

        // Both fragment applicators are handed to the template applicator together as one set. The
        // XML applicator also needs its own transformer.
        FragmentApplicator xmlFragmentApplicator = new XmlFragmentApplicator(out, new StandardXmlTransformer());
        FragmentApplicator propertiesFragmentApplicator = new PropertiesFragmentApplicator(out);

        // The logger is shared by the properties source factory and the executor. The properties
        // source factory is also the only component given System.in.
        StandardUsedPropertyLogger usedPropertyLogger = new StandardUsedPropertyLogger(out);
        PropertiesSourceFactory propertiesSourceFactory = new StandardPropertiesSourceFactory(out, System.in, usedPropertyLogger);

        TemplateApplicator templateApplicator = new StandardTemplateApplicator(out,
        	                                                            new StandardReadmeConcatenator(),
                                                                        sslArtifactFactory,
                                                                        Sets.asSet(xmlFragmentApplicator, propertiesFragmentApplicator),
                                                                        propertyPlaceholderReplacer,
                                                                        propertyPlaceholderResolverFactory,
                                                                        propertiesSourceFactory,
                                                                        new StandardConnectorDetector());

        // The environment applicator gets its own placeholder handler, built on the shared
        // properties source factory and replacer plus a freshly requested resolver.
        EnvironmentApplicator environmentApplicator = new StandardEnvironmentApplicator(environmentWriterFactory, new StandardEnvironmentFactory(),
                                                                                        new StandardEnvironmentPropertiesPlaceholderHandler(propertiesSourceFactory,
                                                                                                                                            propertyPlaceholderReplacer,
                                                                                                                                            propertyPlaceholderResolverFactory.createPropertyPlaceholderResolver()));

        StandardPropertyPlaceholderOriginApplierFactory propertyPlaceholderOriginApplierFactory = new StandardPropertyPlaceholderOriginApplierFactory();
        // Besides the shared collaborators, the executor receives the loaded Versions and several
        // factories built inline with no arguments.
        CommandExecutor<AbstractCreateContext> commandExecutor = new CreateCommandExecutor(out, filePermissionsChanger,
                                                                                           versionPinner,
                                                                                           templatesFactory,
                                                                                           templateApplicator,
                                                                                           environmentApplicator,
                                                                                           propertyPlaceholderOriginApplierFactory,
                                                                                           new StandardConnectorDisplayer(out),
                                                                                           usedPropertyLogger,
                                                                                           new CatalinaPropertiesAwareConnectorFactory(),
                                                                                           new StandardVmPropertiesFactory(), versions);
        // The command bundles name, context factory, validator and executor. Every other object
        // built above is reachable only through these three.
        return new CreateCommand(COMMAND_NAME, contextFactory, contextValidator, commandExecutor);
    }

}
