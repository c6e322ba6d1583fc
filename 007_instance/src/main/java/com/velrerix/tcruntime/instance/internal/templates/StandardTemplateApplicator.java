/*
 * Applies a list of templates to an instance directory one after another with one shared
 * properties source, then possibly a default connector template. For each template, apply backs up
 * every path it may touch, writes its content files, makes its SSL artifacts, merges its fragments
 * through each matching applicator and appends to the README, in that order. The placeholder
 * resolver is built once in the constructor and shared by all templates, so
 * setIgnoreMissingPropertyPlaceholders affects every later application. Checked failures from any
 * step end the run as TemplateApplicationFailedException.
 */
package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import com.velrerix.tcruntime.instance.internal.applytemplate.BackupRestoreFailedException;
import com.velrerix.tcruntime.instance.internal.applytemplate.BackupRestoreProcessor;
import com.velrerix.tcruntime.instance.internal.connector.StandardConnectorDetector;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesSource;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesSourceFactory;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderReplacer;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolutionFailedException;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolver;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolverFactory;
import com.velrerix.tcruntime.instance.internal.ssl.SslArtifactCreationFailedException;
import com.velrerix.tcruntime.instance.internal.ssl.SslArtifactFactory;
import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

/**
 * Applies a template: copies its files (placeholders replaced in text files), makes its SSL artifacts, applies
 * its fragments, the placeholders of its properties fragments replaced (those of XML fragments stay,
 * for Tomcat to resolve from conf/catalina.properties), and adds it to the README. Files are backed up before they change when a backup processor is set.
 */
public final class StandardTemplateApplicator implements TemplateApplicator {

    private final IndentingPrintStream out;
    private final StandardReadmeConcatenator readmeConcatenator;
    private final SslArtifactFactory sslArtifactFactory;
    private final Set<FragmentApplicator> fragmentApplicators;
    private final PropertyPlaceholderReplacer propertyPlaceholderReplacer;
    private final PropertyPlaceholderResolver propertyPlaceholderResolver;
    private final PropertiesSourceFactory propertiesSourceFactory;
    private final StandardConnectorDetector connectorDetector;
    /**
     * Null until setBackupRestoreProcessor is called; while it is null, apply makes no backups.
     */
    private BackupRestoreProcessor backupRestoreProcessor;

    public StandardTemplateApplicator(IndentingPrintStream out, StandardReadmeConcatenator readmeConcatenator,
            SslArtifactFactory sslArtifactFactory, Set<FragmentApplicator> fragmentApplicators,
            PropertyPlaceholderReplacer propertyPlaceholderReplacer, PropertyPlaceholderResolverFactory propertyPlaceholderResolverFactory,
            PropertiesSourceFactory propertiesSourceFactory, StandardConnectorDetector connectorDetector) {
        this.out = out;
        this.readmeConcatenator = readmeConcatenator;
        this.sslArtifactFactory = sslArtifactFactory;
        this.fragmentApplicators = fragmentApplicators;
        this.propertyPlaceholderReplacer = propertyPlaceholderReplacer;
        this.propertyPlaceholderResolver = propertyPlaceholderResolverFactory.createPropertyPlaceholderResolver();
        this.propertiesSourceFactory = propertiesSourceFactory;
        this.connectorDetector = connectorDetector;
    }

    @Override
    public void setBackupRestoreProcessor(BackupRestoreProcessor backupRestoreProcessor) {
        this.backupRestoreProcessor = backupRestoreProcessor;
        // Keeps the SSL factory on the same processor as this applicator.
        sslArtifactFactory.setBackupRestoreProcessor(backupRestoreProcessor);
    }

    @Override
    public void setIgnoreMissingPropertyPlaceholders(boolean ignoreMissingPropertyPlaceholders) {
        propertyPlaceholderResolver.setIgnoreMissingPropertyPlaceholders(ignoreMissingPropertyPlaceholders);
    }

    @Override
    public void applyTemplates(List<Template> templates, Template defaultConnectorTemplate, File outputDirectory,
            List<Properties> propertiesList, PropertyPlaceholderOriginApplier originApplier, boolean interactive)
            throws TemplateApplicationFailedException, UnsupportedEncodingException {
        // One source is built per call and shared by every template applied in it.
        PropertiesSource source = propertiesSourceFactory.createPropertiesSource(propertiesList, interactive);
        List<Template> all = new ArrayList<Template>(templates);
        try {
            for (Template template : all) {
                apply(template, outputDirectory, originApplier, source);
            }
            // The connector check runs after the given templates are applied, so a template that
            // added a connector suppresses the default. A default already in the list is not
            // applied twice.
            if (defaultConnectorTemplate != null && !all.contains(defaultConnectorTemplate)
                    && !connectorDetector.hasConnector(outputDirectory)) {
                apply(defaultConnectorTemplate, outputDirectory, originApplier, source);
            }
        } catch (IOException | PropertyPlaceholderResolutionFailedException | SslArtifactCreationFailedException
                | FragmentApplicationFailedException | BackupRestoreFailedException e) {
            // The failure's message becomes this exception's message.
            throw new TemplateApplicationFailedException(e);
        }
    }

    private void apply(Template template, File outputDirectory, PropertyPlaceholderOriginApplier originApplier, PropertiesSource source)
            throws IOException, PropertyPlaceholderResolutionFailedException, SslArtifactCreationFailedException,
            FragmentApplicationFailedException, BackupRestoreFailedException {
        out.println(String.format("Applying template '%s'", template.getName()));
        out.indent();
        List<Fragment> fragments = template.getFragments();
        if (backupRestoreProcessor != null) {
            // The backup set is the union of content paths, fragment targets and README.txt. The
            // TreeSet drops duplicates, such as a content file that a fragment also targets.
            Set<String> changed = new TreeSet<String>(template.getRelativePathsOfContents());
            for (Fragment fragment : fragments) {
                changed.add(fragment.getTargetPath());
            }
            changed.add("README.txt");
            // Backup happens before the first write of this template.
            backupRestoreProcessor.backupFiles(changed);
        }
        for (String path : template.getRelativePathsOfContents()) {
            File file = new File(template.getRoot(), path);
            File target = new File(outputDirectory, path);
            // Null marks a binary file, which is copied unchanged so that decoding never alters
            // its bytes.
            String content = readText(file);
            if (content != null) {
                // The origin step runs on the raw text before any placeholders are replaced.
                String text = originApplier.applyOriginToPlaceholders(content, template.getName());
                FileUtils.writeFile(propertyPlaceholderReplacer.replacePropertyPlaceholders(text, propertyPlaceholderResolver, source, null),
                        target, false);
            } else {
                FileUtils.copy(file, target);
            }
            // Copies the source's executable bit to the target for all users, since ownerOnly is
            // false.
            target.setExecutable(file.canExecute(), false);
        }
        // SSL artifacts come after the content files, so a key store shipped by the template
        // already exists when the writer checks for it.
        sslArtifactFactory.createSslArtifacts(outputDirectory, template, originApplier, source);
        for (Fragment fragment : fragments) {
            File resolvedDirectory = null;
            // Only properties fragments are resolved first, into a temporary copy; other fragments
            // reach the applicators unresolved.
            if (fragment.getTargetPath().endsWith(".properties")) {
                resolvedDirectory = Files.createTempDirectory("tcruntime-fragment").toFile();
                File resolved = new File(resolvedDirectory, fragment.getFragment().getName());
                String text = originApplier.applyOriginToPlaceholders(FileUtils.readFile(fragment.getFragment()), template.getName());
                FileUtils.writeFile(propertyPlaceholderReplacer.replacePropertyPlaceholders(text, propertyPlaceholderResolver, source, null),
                        resolved, false);
                // The loop variable now points at the resolved copy and keeps the original target
                // path, so applicators see the replaced values.
                fragment = new Fragment(resolved, fragment.getTargetPath());
            }
            try {
                // Every applicator whose canApply accepts the fragment runs, not only the first.
                // When none accepts it, the fragment is silently skipped.
                for (FragmentApplicator applicator : fragmentApplicators) {
                    if (applicator.canApply(fragment)) {
                        applicator.applyFragment(fragment, template.getName(), outputDirectory, originApplier);
                    }
                }
            } finally {
                // Runs even when an applicator fails. The file is deleted before its directory
                // because a directory must be empty to be deleted.
                if (resolvedDirectory != null) {
                    fragment.getFragment().delete();
                    resolvedDirectory.delete();
                }
            }
        }
        // The README is appended last, after all of this template's files and fragments are in
        // place.
        readmeConcatenator.concatenate(template, outputDirectory);
        out.outdent();
    }

    /**
     * The text of a file that is valid UTF-8 without NUL characters; null for any other file, which
     * is copied byte for byte.
     */
    private static String readText(File file) throws IOException {
        try {
            // The decoder from newDecoder reports malformed input as CharacterCodingException
            // instead of substituting characters, so any invalid UTF-8 byte sequence ends up as
            // null.
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(file.toPath()))).toString();
            // A NUL character, though valid in UTF-8 and common in binary files, also sends the
            // file down the byte-copy path.
            return text.indexOf('\0') < 0 ? text : null;
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
