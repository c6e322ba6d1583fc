/*
 * Keeps a static registry of database upgraders, each keyed by the version it upgrades from, and
 * runs them in a chain to bring a database to a target version. The static initializer registers
 * every upgrader. It then sets the required version to the highest target version found and checks
 * that every starting version can reach it. upgrade() first walks the chain without running
 * anything, which counts the steps and fails early if a link is missing. It then runs each
 * upgrader in turn, moving the environment's intermediate version forward and writing the new
 * version to the database after each step.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.common.progress.IProgressMeter;
import com.seltavio.mailexpress.server.persistence.PersistentStorageErrorType;
import com.seltavio.mailexpress.server.persistence.PersistentStorageException;
import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpgradeProcessor
{
	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeProcessor.class);
	private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.upgrade.UpgradeProcessor";
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
	/**
	 * Each upgrader's own from and to versions form the chain; the order of the addUpgrader calls
	 * below does not. Lookups need an exact match on the version, through its equals and hashCode.
	 */
	private static final Map<PersistentStorageVersion, IUpgrader> UPGRADER_MAP = new HashMap<PersistentStorageVersion, IUpgrader>();
	private static final PersistentStorageVersion INITIAL_DATABASE_VERSION = new PersistentStorageVersion("1.0");
	/**
	 * Set only by calculateRequiredVersion during class initialization; it is the highest
	 * upgradesTo of all registered upgraders.
	 */
	private static PersistentStorageVersion requiredVersion;

	static
	{
		// The first four steps take 1.0 to 2.0, 2.0 to 3.0, 3.0 to 4.0 and 4.0 to 5.0 and have no
		// effect on the database. The registered upgraders that follow supply their own from and
		// to versions.
		addUpgrader(new NoOpUpgrader(resourceBundle.getString("PreReleaseUpgraderDescription"), "1.0", "2.0"));
		addUpgrader(new NoOpUpgrader(resourceBundle.getString("PreReleaseUpgraderDescription"), "2.0", "3.0"));
		addUpgrader(new NoOpUpgrader(resourceBundle.getString("PreReleaseUpgraderDescription"), "3.0", "4.0"));
		addUpgrader(new NoOpUpgrader(resourceBundle.getString("PreReleaseUpgraderDescription"), "4.0", "5.0"));
        addUpgrader( SimpleDDLUpgrader.local( "ChunkToBitfield" ) );
        addUpgrader( SimpleDDLUpgrader.local( "ExpandDocketRecipient" ) );
        addUpgrader( SimpleDDLUpgrader.local( "SmtpImplicitTrust" ) );
        addUpgrader( SimpleDDLUpgrader.local( "DocketDocumentForeignKey" ) );
        addUpgrader( SimpleDDLUpgrader.local( "LdapConfigCACert" ) );
        addUpgrader( SimpleDDLUpgrader.local( "SnapshotIsolation" ) );
        addUpgrader( SimpleDDLUpgrader.local( "SmtpConfigCACert" ) );
        addUpgrader( SimpleDDLUpgrader.local( "IntegrityCheckToggle" ) );
		addUpgrader( SimpleDDLUpgrader.local("InternalPortal") );
		addUpgrader( SimpleDDLUpgrader.local("MailboxSettings") );
		addUpgrader( SimpleDDLUpgrader.local("ProxyConfiguration") );
		addUpgrader( SimpleDDLUpgrader.local("RecipientTypes") );
		addUpgrader( SimpleDDLUpgrader.local("PackageOrigin") );
		addUpgrader( SimpleDDLUpgrader.local("OriginOfLogAuditEvents") );
        addUpgrader( new SetupLicenseTable() );
		addUpgrader( SimpleDDLUpgrader.local("DMZGatewayConfig") );
		addUpgrader( SimpleDDLUpgrader.local("EnforceRtfConversion") );
		addUpgrader( SimpleDDLUpgrader.local("RegistrationPersistence") );
		addUpgrader( SimpleDDLUpgrader.local("ProxiedThroughDmzGateway") );
		addUpgrader( SimpleDDLUpgrader.local("ProductCodes") );
		addUpgrader( SimpleDDLUpgrader.local("LicenseModuleTypeAllowNull") );
		addUpgrader( new InitialDMZProtocolHandlerUpgrader() );
		addUpgrader( SimpleDDLUpgrader.local("UpdateAbstractSingletonLog") );
		addUpgrader( SimpleDDLUpgrader.local("FileConfigPurging") );
		addUpgrader( SimpleDDLUpgrader.local("AccountInviteEnabled") );
		addUpgrader( SimpleDDLUpgrader.local("ReplyInviteBehavior") );
		addUpgrader( SimpleDDLUpgrader.local("ReplyConfig") );
		addUpgrader( SimpleDDLUpgrader.local("RecipientsAndInvitations") );
		addUpgrader( SimpleDDLUpgrader.local("UserLevelInvitePermissions") );
		addUpgrader( SimpleDDLUpgrader.local("PackageCacheAndReplyAll") );
		addUpgrader( new Rfc822AddressUpgrader() );
		addUpgrader( SimpleDDLUpgrader.local("ResetPasswordBid") );
		addUpgrader( SimpleDDLUpgrader.local("RepliesCanHaveMultipleOutcomes") );
		addUpgrader( SimpleDDLUpgrader.local("UpdatePackageDocumentCount") );
		addUpgrader( SimpleDDLUpgrader.local("InternalUsersAccountInviteEnabled") );
		addUpgrader( SimpleDDLUpgrader.local("DatabaseCollation") );
		addUpgrader( new ClusteringSupportUpgrader() );
		addUpgrader( new Tomcat6032Upgrader() );
		addUpgrader( new DefineDeployedWebappsUpgrader() );
		addUpgrader( SimpleDDLUpgrader.local("EmailRetryCount") );
		addUpgrader( new TomcatMemoryLeakListenerUpgrader() );
		addUpgrader( new DBOSchemaUpgrader() );
		addUpgrader( SimpleDDLUpgrader.local("LocaleSupport") );
		addUpgrader( SimpleDDLUpgrader.local("DocketDispatchesPK") );
		addUpgrader( new SSLProtocolsUpgrader() );
		addUpgrader( new Tomcat7ServerXMLUpgrader() );
		addUpgrader( SimpleDDLUpgrader.local("LocaleConfig") );
		addUpgrader( SimpleDDLUpgrader.local("MaxMessageSize") );
        addUpgrader( SimpleDDLUpgrader.local( "PackageChunkSize" ) );
        addUpgrader( SimpleDDLUpgrader.local( "OracleSupport" ) );
		addUpgrader( SimpleDDLUpgrader.local("AppletConfig") );
		addUpgrader( new MultiIpPortBindingUpgrader() );
        addUpgrader( SimpleDDLUpgrader.local( "SocketEndpoints" ) );
        addUpgrader( SimpleDDLUpgrader.local( "EftConfig" ) );
        addUpgrader( SimpleDDLUpgrader.local( "EftMessage" ) );
        addUpgrader( SimpleDDLUpgrader.local( "EftSync" ) );
        addUpgrader( SimpleDDLUpgrader.local( "FixStringBindings" ) );
        addUpgrader( SimpleDDLUpgrader.local( "AccountExpiration" ) );
        addUpgrader( new EftCommunication() );
        addUpgrader( SimpleDDLUpgrader.local( "CertInstallDate" ) );
        addUpgrader( SimpleDDLUpgrader.local( "UploadCapable" ) );
        addUpgrader( SimpleDDLUpgrader.local( "ManifestPickupAuth" ) );
        addUpgrader( SimpleDDLUpgrader.local( "PickupConfigAuth" ) );
        addUpgrader( new Tomcat7029ServerXMLUpgrader() );
        addUpgrader( SimpleDDLUpgrader.local( "EmailVerificationBid" ) );
        addUpgrader( SimpleDDLUpgrader.local( "AlterEftConfigStrings" ) );
        addUpgrader( SimpleDDLUpgrader.local( "DontAuditStamps" ) );
        addUpgrader( SimpleDDLUpgrader.local( "EmailVerificationBidLocale" ) );
        addUpgrader( SimpleDDLUpgrader.local( "ExternalUserLastSignIn" ) );
        addUpgrader( SimpleDDLUpgrader.local( "SupportZBPackages" ) );
		addUpgrader( SimpleDDLUpgrader.local("InternalMaxPackageSize") );
		addUpgrader( SimpleDDLUpgrader.local("InternalFileTypeExclusions") );
        addUpgrader( SimpleDDLUpgrader.local( "PasswordComplexityConfiguration" ) );
        addUpgrader( SimpleDDLUpgrader.local( "PasswordHistory" ) );
        addUpgrader( SimpleDDLUpgrader.local( "AccountLockout" ) );
        addUpgrader( new LicenseFormatSetup() );
        addUpgrader( SimpleDDLUpgrader.local( "BackwardsCompatibleOAI" ) );
        addUpgrader( SimpleDDLUpgrader.local( "FipsCompliance" ) );
	    addUpgrader( SimpleDDLUpgrader.local( "FixActorForeignKeys" ) );
	    addUpgrader( SimpleDDLUpgrader.local( "TermsOfService" ) );
	    addUpgrader( SimpleDDLUpgrader.local( "RequestAccount") );
	    addUpgrader( SimpleDDLUpgrader.local( "ExtractFromStaticConfig") );
	    addUpgrader( SimpleDDLUpgrader.local( "InternalAccountExpirationUpgrader") );
	    addUpgrader( SimpleDDLUpgrader.local( "SecureMessaging") );
	    addUpgrader( SimpleDDLUpgrader.local( "ReplyVerifiedUser") );
	    addUpgrader( SimpleDDLUpgrader.local( "MoveRequestAccount") );
	    addUpgrader( SimpleDDLUpgrader.local( "ReplyBidVerification") );
	    addUpgrader( SimpleDDLUpgrader.local( "ICAPConfiguration" ) );
	    addUpgrader( SimpleDDLUpgrader.local( "SingleUseLink" ) );


		// The required version must be computed before validation, since each validated path walks
		// until it reaches that version. An IllegalStateException from either call, or a duplicate
		// in addUpgrader, makes class initialization fail.
		calculateRequiredVersion();
		validateUpgradePaths();
	}

	// suppress default constructor
	private UpgradeProcessor() {}

	public static PersistentStorageVersion getRequiredVersion() {
		return requiredVersion;
	}

	/**
	 * If the intermediate version is already at or past the ending version, the count is zero, the
	 * meter is initialized to 0..0 and no upgrader runs. Worked example: going from 3.0 to 5.0
	 * walks 3.0 to 4.0 and then 4.0 to 5.0, so the meter is sized for 2 steps.
	 */
	public static void upgrade(final IUpgradeEnvironment upgradeEnvironment, final IProgressMeter progressMeter) throws PersistentStorageException {
		int effectiveUpgraderCount = 0;

		// Compute the number of upgrade steps we'll have to run, so we can set the size of our progress meter correctly
 		{
 			// This dry run only reads getUpgradesTo and never calls upgrade. A broken chain is
 			// therefore reported before any upgrader has changed the database.
 			PersistentStorageVersion tempVersion = upgradeEnvironment.getIntermediateVersion();
			// The loop ends as soon as the version is no longer below the ending version. A step
			// that lands on or beyond the ending version is the last one counted.
			while (tempVersion.compareTo(upgradeEnvironment.getEndingVersion()) < 0) {
				IUpgrader upgrader = getUpgrader(tempVersion);

				if (upgrader == null) {
					String message = "Failed to locate IUpgrader capable of upgrading from version " + tempVersion;
					LOGGER.error(message);
					throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_UPGRADE_FAILED, message);
				}

				effectiveUpgraderCount++;
				tempVersion = upgrader.getUpgradesTo();
			}			
		}

		LOGGER.debug("Number of upgraders to run: " + effectiveUpgraderCount);
		progressMeter.initialize(0, effectiveUpgraderCount);

		while (upgradeEnvironment.getIntermediateVersion().compareTo(upgradeEnvironment.getEndingVersion()) < 0) {
			PersistentStorageVersion upgradesFrom = upgradeEnvironment.getIntermediateVersion();
			IUpgrader currentUpgrader = getUpgrader(upgradesFrom);
			if (currentUpgrader == null) {
				String message = "Failed to locate IUpgrader capable of upgrading from version " + upgradesFrom;
				LOGGER.error(message);
				throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_UPGRADE_FAILED, message);
			}
			PersistentStorageVersion upgradesTo = currentUpgrader.getUpgradesTo();
			String message = MessageFormat.format(resourceBundle.getString("ExecutingUpgraderMessage"), upgradesFrom, upgradesTo,
			                                      currentUpgrader.getDescription());
			LOGGER.info(message);
			progressMeter.setMessage(message);
			// On a false result neither the environment's intermediate version nor the stored
			// database version advances past upgradesFrom.
			if (!currentUpgrader.upgrade(upgradeEnvironment)) {
				message = "Failed to upgrade configuration from version " + upgradesFrom + " to version " + upgradesTo;
				LOGGER.error(message);
				throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_UPGRADE_FAILED, message);
			}
			else {
				// The in-memory version is advanced before the database write. If that write
				// fails, the environment already reports upgradesTo even though the stored version
				// was not updated.
				upgradeEnvironment.setIntermediateVersion(upgradesTo);

				// During the upgrade process, we must store the version now so that if we do encounter
				// an exception, we will know that this version is currently in place in the database
				try {
					Connection connection = upgradeEnvironment.getConnection();
					IDBHandler dbHandler = upgradeEnvironment.getDBHandler();
					// The version is written with the handler's database type and default schema
					// for this connection.
					PersistentStorageVersion.setDatabaseVersion(connection, dbHandler.getDBType(), upgradesTo, dbHandler.getDefaultSchema(connection));
				}
				catch(SQLException sqlException) {
					message = "Failed to update database version to: " + upgradesTo;
					LOGGER.error(message, sqlException);
					throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_UPGRADE_FAILED, message, sqlException);
				}
			}

			// Advanced only after a step succeeded and its version was stored. A full run
			// therefore ends with the meter at effectiveUpgraderCount.
			progressMeter.increment();
		}
	}

	/**
	 * A second upgrader with the same from version throws IllegalStateException, because the map
	 * can hold only one next step per version.
	 */
	private static void addUpgrader(IUpgrader upgrader) {
		PersistentStorageVersion upgradesFrom = upgrader.getUpgradesFrom();
		if (UPGRADER_MAP.containsKey(upgradesFrom)) {
			throw new IllegalStateException("Encountered upgrader with duplicate upgrade from value " + upgradesFrom);
		}
		UPGRADER_MAP.put(upgradesFrom, upgrader);
	}

	/**
	 * Returns null when no upgrader starts at this version; both callers turn that into an error.
	 */
	private static IUpgrader getUpgrader(PersistentStorageVersion version) {
		return UPGRADER_MAP.get(version);
	}

	/**
	 * Starts from 1.0 and keeps the largest upgradesTo seen, so the HashMap's iteration order does
	 * not change the result. Worked example: with only 1.0 to 2.0 and 2.0 to 3.0 registered, the
	 * required version would be 3.0.
	 */
	private static void calculateRequiredVersion() {
		requiredVersion = INITIAL_DATABASE_VERSION;
		for (Iterator<IUpgrader> it = UPGRADER_MAP.values().iterator(); it.hasNext();) {
			IUpgrader upgrader = it.next();
			if (requiredVersion.compareTo(upgrader.getUpgradesTo()) < 0) {
				requiredVersion = upgrader.getUpgradesTo();
			}
		}
		LOGGER.debug("Required database version: " + requiredVersion);
	}

	/**
	 * Checks 1.0 and every registered from version. Any database found at one of these versions
	 * can then be upgraded all the way to the required version.
	 */
	private static void validateUpgradePaths() {
		PersistentStorageVersion version = INITIAL_DATABASE_VERSION;
		validateUpgradePath(version);
		for (Iterator<PersistentStorageVersion> it = UPGRADER_MAP.keySet().iterator(); it.hasNext();) {
			version = it.next();
			validateUpgradePath(version);
		}
		LOGGER.debug("Validated all upgrade paths.");
	}

	private static void validateUpgradePath(PersistentStorageVersion initialVersion) {
		// Works on a copy, so the version passed in is not reassigned or shared with the walk.
		PersistentStorageVersion currentVersion = new PersistentStorageVersion(initialVersion);

		// The walk ends only on exact equality with the required version. Each step follows the
		// upgrader registered for the current version, and a missing one throws.
		while (!currentVersion.equals(requiredVersion)) {
			IUpgrader upgrader = getUpgrader(currentVersion);
			if (upgrader == null) {
				LOGGER.error("Detected invalid upgrade path. Failed to locate upgrader capable of upgrading from version: " + currentVersion);
				throw new IllegalStateException("Detected invalid upgrade path. Failed to locate upgrader capable of upgrading from version: "
						+ currentVersion);
			}
			currentVersion = upgrader.getUpgradesTo();
		}
	}
}
