/*
 * Lists and fetches runtime archives from a fixed S3 bucket under a fixed key prefix, using the
 * base class's pattern helpers to recognise runtime archive names. Listing turns each matching key
 * into a majorMinor:version entry. Fetching scans the same listing for the first key that starts
 * with the prefix, the runtime name, the version and the server major.minor, then downloads that
 * key into the target directory. Amazon client errors during fetching become
 * RuntimeNotFoundException.
 */
package com.velrerix.tcruntime.instance.internal.getruntime;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class S3RuntimeDownloader extends RuntimeDownloader {

	private static final String S3_BUCKET_NAME = "downloads.vendor.example";
	private static final String S3_PREFIX = "tcserver/runtimes";
	private static final String RUNTIME_STRING = "pivotal-tc-runtime-";
	AmazonS3Client s3Client = new AmazonS3Client();
	
	/** The tcruntime.s3.endpoint system property, when set, points the client at that endpoint, path-style. */
	S3RuntimeDownloader() {
		String endpoint = System.getProperty("tcruntime.s3.endpoint");
		if (endpoint != null) {
			s3Client.setEndpoint(endpoint);
			// Path-style access puts the bucket name in the URL path instead of the host name.
			s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		}
	}
	
	@Override
    public List<String> getAvailableRuntimes() throws Exception {
		List<String> ret = new ArrayList<String>();
    	final ListObjectsRequest req = new ListObjectsRequest().withBucketName(S3_BUCKET_NAME).withPrefix(S3_PREFIX);
    	ObjectListing runtimes = s3Client.listObjects(req);
    	List<S3ObjectSummary> list = runtimes.getObjectSummaries();
    	for(S3ObjectSummary runtime : list) {
    		// Keys that don't match the archive pattern give null and are skipped. A key ending in
    		// runtime-8.5.4-3.0.zip yields 3.0:8.5.4.
    		String runtimeVersion = getRuntimeVersion(runtime.getKey());
    		if(runtimeVersion != null) {
    			ret.add(runtimeVersion);
    		}
    	}
    	return ret;
    }
	
	public String findFullRuntimePath(final String runtimeVersion, final String tcsVersion) throws AmazonClientException {
		final ListObjectsRequest req = new ListObjectsRequest().withBucketName(S3_BUCKET_NAME).withPrefix(S3_PREFIX);
    	ObjectListing runtimes = s3Client.listObjects(req);
    	for(S3ObjectSummary runtime : runtimes.getObjectSummaries()) {
    		String runtimeKey = runtime.getKey();
    		// Returns the first matching key in listing order. Null means no key matched.
    		if(isRuntimeMatch(runtimeVersion, runtimeKey, tcsVersion)) {
    			return runtimeKey;
    		}
    	}
    	return null;
	}
	
	private boolean isRuntimeMatch(final String runtimeVersion, final String availableVersion, final String tcsVersion) {
		// This is a prefix test: version 8.5.4 with server 3.0 matches any key that begins with
		// S3_PREFIX, a slash, RUNTIME_STRING and then 8.5.4-3.0.
		return availableVersion.startsWith(S3_PREFIX + "/" + RUNTIME_STRING + runtimeVersion + "-" + tcsVersion);
	}
	
	@Override
	public File getRuntimeFromVersionString(final String version, final String tcsMajorMinor, final File targetDir) throws RuntimeNotFoundException {
		try {
			// need to get the full path
			String path = findFullRuntimePath(version, tcsMajorMinor);		
			if(path == null) {
				throw new RuntimeNotFoundException("Unable to locate runtime version " + version);
			}
			return getRuntime(path, targetDir);
		}
		catch (AmazonClientException e) {
			throw new RuntimeNotFoundException("An error occurred while attempting to contact remote server. Check Internet connection.");
		}
	}
	
	@Override
	public File getRuntime(final String name, final File targetDir) {
		final GetObjectRequest req = new GetObjectRequest(S3_BUCKET_NAME, name);
		// The local file is named only by the last path segment of the key, inside targetDir.
		final File targetFile = new File(targetDir.getAbsoluteFile() + File.separator + getBaseName(name));
		s3Client.getObject(req, targetFile);
		return targetFile;
	}

}
