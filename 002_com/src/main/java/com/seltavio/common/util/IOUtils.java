/*
 * Copies a class path resource, byte for byte, into a file on disk.
 */
package com.seltavio.common.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.File;
import java.nio.file.Files;

public final class IOUtils
{
	private IOUtils() {}

	/**
	 * Writes a class path resource into a file, creating or replacing it.
	 */
	public static void createTextFileFromResource(final String pResource, final File pFile) throws IOException
	{
		try (InputStream _in = IOUtils.class.getClassLoader().getResourceAsStream(pResource))
		{
			// try-with-resources accepts a null resource and just skips closing it, so the check
			// can sit inside the block.
			if (_in == null)
			{
				throw new FileNotFoundException("Resource not found: " + pResource);
			}
			// With no open options, Files.write creates the file or truncates an existing one.
			Files.write(pFile.toPath(), _in.readAllBytes());
		}
	}
}
