/*
 * Carries out the command in one of two modes, chosen by whether the context has a key. With a
 * key, it treats the key as a runtime version and refuses it if a tomcat-<version> directory
 * already exists in the runtime directory. Otherwise it downloads the matching archive for the
 * current server major.minor into the temp directory, expands it into the runtime directory and
 * deletes the archive. Without a key, it lists the repository's runtimes for that major.minor,
 * newest first and marked when installed, and says when the repository holds runtimes for a newer
 * major.minor. The server version comes from the tcs.version system property.
 */
package com.velrerix.tcruntime.instance.internal.getruntime;

import com.amazonaws.AmazonClientException;
import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.util.DirectoryUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.util.Unzip;
import com.velrerix.tcruntime.instance.internal.util.VersionComparator;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Executes logic to gets a runtime from tc Server's runtime repository.
 */
final class GetRuntimeCommandExecutor implements CommandExecutor<GetRuntimeContext> {
	
	private final static String TOMCAT_STRING = "tomcat-";
	/**
	 * Suffix added to a listed version whose tomcat-<version> directory already exists.
	 */
	private final static String INSTALLED = " - installed ";
	
	private final IndentingPrintStream out;
	/**
	 * Not final, so setDownloader can replace the S3-backed default.
	 */
	private RuntimeDownloader downloader;
	
	GetRuntimeCommandExecutor(IndentingPrintStream out) {
		this.out = out;
		downloader = new S3RuntimeDownloader();
	}

	@Override
	public File execute(GetRuntimeContext context) throws CommandExecutionFailedException {
		
		File targetDir = DirectoryUtils.getRuntimeDirectory();
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		
		if(context.hasKey()) {
			final String version = context.getKey();
			
			// check to make sure the runtime is not already installed
			if(isRuntimeInstalled(version)) {
				// Checked before downloading, so an existing directory stops the command with no
				// network traffic.
				throw new CommandExecutionFailedException(String.format("Runtime version %s has been detected as already being installed.", version));
			}
			
			out.println("Downloading " + version);
			
			// get the archive
			File download = null;
			try {
				// The downloader matches the version together with the server major.minor, for
				// example version 8.5.4 with server 3.0. A missing match arrives as
				// RuntimeNotFoundException and is rethrown with its message.
				download = downloader.getRuntimeFromVersionString(version, getTcsMajorMinorVersion(), tmpDir);
			}
			catch (RuntimeNotFoundException e) {
				throw new CommandExecutionFailedException(e.getMessage());
			}
			
			if(!download.exists()) {
				throw new CommandExecutionFailedException("Error downloading runtime");
			}
			
			//
			// unzip
			//
			try {
				Unzip unzip = new Unzip(download.toString());
				// Expands into the runtime directory, the same directory that isRuntimeInstalled
				// checks.
				unzip.unzip(targetDir);
				out.println("Expanded " + version);
			}
			catch (Exception e) {
				throw new CommandExecutionFailedException(String.format("An error occurred while expanding the zip archive: %s", e.getMessage()));
			}
			
			// cleanup
			if(!download.delete()) {
				out.println("INFO: Unable to cleanup " + download.toString());
			}
		}
		else {
			out.println("Retrieving Available Runtimes (this may take a moment)");
			
			// flag to indicate that there is a newer tc server version
			boolean newVersionAvailable = false;
			
			// get the listing of available runtimes
			String tcsVersion = getTcsMajorMinorVersion();
			List<String> runtimes = null;
			// AmazonClientException is caught before the broader Exception clause, which would
			// otherwise absorb it. Both become a connection-related failure.
			try {
				runtimes = downloader.getAvailableRuntimes();
			}
			catch (AmazonClientException e) {
				throw new CommandExecutionFailedException("Unable to resolve repository host. Check Internet connection. ");
			}
			catch (Exception e) {
				throw new CommandExecutionFailedException("An exception occurred while attempting to download archive. Check Internet connection.");
			}
			
			out.println();
			out.indent();
			out.println("Available Runtimes for tc Server " + tcsVersion + ".x:");
			out.println();
			out.indent();
			List<String> rtVersions = new LinkedList<String>();
			for(String runtime : runtimes) {
				// Entries have the form majorMinor:runtimeVersion, as built by getRuntimeVersion.
				// The prefix test therefore picks this server line, and index 1 is the runtime
				// version.
				if(runtime.startsWith(tcsVersion)) {
					String rtV = runtime.split(":")[1];
					// The whole entry is passed here, because isRuntimeInstalled strips the part
					// before the colon itself.
					if(isRuntimeInstalled(runtime)) {
						rtV = rtV + INSTALLED;
					}
					rtVersions.add(rtV);
				}
				else {
					// check to see if there is a newer tc Server version.
					if(isNewerThan(runtime, tcsVersion)) {
						newVersionAvailable = true;
					}
				}
			}
			// VersionComparator sorts in ascending order, and reversing the list prints the newest
			// first. Entries are sorted with any installed suffix already attached.
			Collections.sort(rtVersions, new VersionComparator());
			Collections.reverse(rtVersions);
			for(String rtVersion : rtVersions) {
				out.println(rtVersion);
			}
			if(rtVersions.size() == 0) {
				out.println("No runtimes found for download");
			}
			// potentially print there is an updated version of tc Server
			if(newVersionAvailable) {
				// This is reached only when at least one entry was newer, so the list is not
				// empty.
				String newestTcsVersion = findNewestTcsVersion(runtimes);
				// Removes one indent level, so the notice sits at the heading's indent rather than
				// the version list's.
				out.outdent();
				out.println();
				out.println("There is a newer tc Server version available: " + newestTcsVersion);
				out.println("Please visit https://downloads.vendor.example/ for latest version.");
			}
			out.println();
		}
		
		// Always null, because both modes report only through the output stream.
		return null;
	}
	
	public void setDownloader(RuntimeDownloader downloader) {
		this.downloader = downloader;
	}
	
	/**
	 * Sorts the caller's list in place as plain strings in descending order, then takes the part
	 * before the colon in the first entry.
	 */
	private String findNewestTcsVersion(List<String> runtimes) {
		Collections.sort(runtimes);
		Collections.reverse(runtimes);
		String newestVersion = runtimes.get(0).split(":")[0];
		return newestVersion;
	}
	
	private boolean isRuntimeInstalled(String version) {
		return this.isRuntimeInstalled(version, DirectoryUtils.getRuntimeDirectory());
	}
	
	/**
	 * Accepts either a bare version or a majorMinor:version entry. For example, 3.0:8.5.4 checks
	 * <dir>/tomcat-8.5.4.
	 */
	private boolean isRuntimeInstalled(String version, File dir) {
		if(version.contains(":")) {
			version = version.split(":")[1];
		}
		File tomcat = new File(dir.getAbsolutePath() + File.separator + TOMCAT_STRING + version);
		return tomcat.exists();
	}
	
	private String getTcsVersion() throws CommandExecutionFailedException {
		String tcsVersion = System.getProperty("tcs.version");
		if(tcsVersion == null) {
			throw new CommandExecutionFailedException("Unable to determine tc Server Version");
		}
		return tcsVersion;
	}
	
	private String getTcsMajorMinorVersion() throws CommandExecutionFailedException {
		// For example, tcs.version 3.2.1.RELEASE gives 3.2, and a value with no dot is rejected.
		String[] tcsVersionArray = getTcsVersion().split("\\.");
		if(tcsVersionArray.length < 2) {
			throw new CommandExecutionFailedException("Unable to determine tc Server Major and Minor version");
		}
		return tcsVersionArray[0] + "." + tcsVersionArray[1];
	}
	
	/**
	 * Does runtimeVersion start with a newer tc Server version than tcsVersion
	 */
	private boolean isNewerThan(String runtimeVersion, String tcsVersion) {
		// Compares the majors first, and the minors only when the majors are equal. Any part that
		// isn't an integer makes the result false.
		String[] runtimeVersionArray = runtimeVersion.split("\\.");
		String[] tcsVersionArray = tcsVersion.split("\\.");
		try {
			int runtimeVersionMajor = Integer.parseInt(runtimeVersionArray[0]);
			int runtimeVersionMinor = Integer.parseInt(runtimeVersionArray[1]);
			int tcsVersionMajor = Integer.parseInt(tcsVersionArray[0]);
			int tcsVersionMinor = Integer.parseInt(tcsVersionArray[1]);
			if(runtimeVersionMajor > tcsVersionMajor) {
				return true;
			}
			else if(runtimeVersionMajor == tcsVersionMajor && runtimeVersionMinor > tcsVersionMinor) {
				return true;
			}
		}
		catch(NumberFormatException nfe) {
			return false;
		}
		return false;
	}

}
