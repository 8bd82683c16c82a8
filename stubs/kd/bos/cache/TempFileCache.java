// Stand-in for the host platform: temporary files offered for download; the stand-in writes them to a temporary
// directory and gives their file URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TempFileCache {

	private Path directory;

	/** Keeps the file (the stand-in keeps it past the timeout, in seconds) and gives the URL to download it. */
	public String saveAsUrl(String fileName, InputStream in, int timeout) {
		try {
			if (directory == null) {
				directory = Files.createTempDirectory("tempfile");
			}
			Path file = directory.resolve(fileName);
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			return file.toUri().toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
