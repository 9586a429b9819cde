import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Generic resource loading utility, using zip as resource containers.
 * Uses a cache which keeps track of containers.
 * Keeps track of the last paths that were used for a specific media type.
 */
class ResourceLoader {
	protected static ADGview view;
	protected static Hashtable cache = new Hashtable();
	protected static Hashtable typePaths = new Hashtable();

	/** 
	 * Return the byte array for the named resource, loaded relative to the document base,
	 * and update the image type path for script resources.
	 * Loaded files are kept in an in-memory cache, zip containers under each of their entries.
	 * If the resource cannot be loaded, return null.
	 */
	public static byte[] loadBytes(String path, String type) {
		if ("".equals(path)) return null;
		InputStream target = null; URL url = null;
		String error=""; int length = 0;
		String withVersion = resolvePath(path,type);
		String stripped = stripVersion(withVersion);
		// cache key, with the main.xql entry added for .adg paths; an entry keeps its path, a
		// versioned file is kept under its path without the version
		String key = toEntryPath(withVersion.startsWith(stripped+"/") ? withVersion : stripped);
		// check if this file is cached
		byte[] bytes = (byte[])cache.get(key);
		// Retry only for image paths whose file part holds two dots, with the path placed under
		// the last image directory instead.
		if (bytes==null && "image".equals(type) && hasDot(withVersion)) {
			// retry relative to the last image path
			String atlas = getTypePath("image");
			withVersion = getPath(atlas)+path;
			stripped = stripVersion(withVersion);
			key = toEntryPath(withVersion.startsWith(stripped+"/") ? withVersion : stripped);
			bytes = (byte[])cache.get(key);
		}
		if (bytes == null) {
			// cache failed, we need to load data
			view.setProgress(0f);
			view.setProgress(.001f);
			try { // load relative to the document base
				// A failed open leaves target null so the encoded retry below can run.
				url = new URL(view.getDocumentBase(),stripped);
				target = url.openStream();
			} catch (Exception e) {
				target = null;
			}
			try {
				// The encoded retry happens only when a space is past the first character.
				if (target==null && stripped.indexOf(' ')>0) {
					// spaces in url: try encoding the url
					url = new URL(view.getDocumentBase(),encode(stripped));
					target = url.openStream();
				}
				// Without a known positive content length nothing is read and null is returned.
				length = url.openConnection().getContentLength();
				logStatus("XLoader open : "+url+" "+length);
				if (length > 0) {
					// we know the size, load and report progress
					bytes = new byte[length];
					int available, read, loaded = 0;
					// loop until the buffer is filled or the stream ends
					while (loaded < length) {
						available = target.available();
						if (available > 0) {
							// Reading at most what is available keeps the call from blocking;
							// progress is the ratio loaded so far, from 0 to below 1.
							read = target.read(bytes, loaded, available);
							view.setProgress(loaded/((float)length));
							if (read < 0) { // -1, we're done
								break;
							} else loaded += read;
						} else if ((read = target.read()) < 0) { // waits for a byte, or the end of the stream
							throw new java.io.EOFException();
						} else bytes[loaded++] = (byte) read;
					}
				} else {
					System.out.println("XLoader warning: can't detect file size...");
					return null;
				}
			} catch (Exception ex) {
				// A failure after the length is known drops the partly filled buffer.
				if (length <= 0) {
					System.out.println("XLoader can't open : "+url);
				}
				length = 0;
			}
			target = null;
			System.gc();
			// A zero length here means the open failed or the size was unknown.
			if (length <= 0) return null;
			if (!isZip(bytes)) {
				// plain file: cache it under its key
				cache.put(key, bytes);
			} else { // cache the zip for later use
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					ZipInputStream zin = new ZipInputStream(bais);
					ZipEntry entry;
					while ((entry = zin.getNextEntry()) != null) {
						// Every entry is keyed as the container path plus slash plus entry name,
						// so a later request for any entry hits the cache with the whole zip.
						String entryPath = stripped+"/"+entry.getName();
						// all entries point to the same zip bytes
						cache.put(entryPath, bytes);
					}
				} catch (Exception ex) {
					error = ex.toString();
					bytes = null;
				}
			}
		}
		// Loading a script sets the image directory, so images named by the script resolve next to
		// it.
		if (bytes != null && isScript(key)) { // determined type by extension
			// update type path for resolving relative paths with the resource directory
			setTypePath(isZip(bytes)?key:withVersion,"image");
		}
		// read only one file from a zip
		if (bytes != null && isZip(bytes)) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				ZipInputStream zin = new ZipInputStream(bais);
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					// Only the entry whose full key matches is unpacked; the others are skipped.
					if (key.equals(stripped+"/"+entry.getName())) {
						// found the right entry
						// load the entry from the container, to its end: its size may be unknown (-1)
						bytes = zin.readAllBytes();
						logStatus("XLoader entry : "+key+" "+bytes.length);
						break;
					}
				}
				// A zip with no entry matching the key yields null.
				if (entry==null) bytes = null; // not found
			} catch (Exception ex) {
				error = ex.toString();
				bytes = null;
			}
		}
		if (bytes == null) {
			System.out.println("XLoader error: "+error);
		}
		return bytes;
	}

	/**
	 * Return the stream that corresponds to the named resource, or null if no such resource was found.
	 */
	public static InputStream load(String path) {
		return load(path,"");
	}
	public static InputStream load(String path, String type) {
		byte[] bytes = loadBytes(path,type);
		return (bytes==null)?null:new ByteArrayInputStream(bytes);
	}

	/** 
	 * Check if this chunk of bytes can be unzipped, by checking for the special PK ZIP prefix. 
	 */
	public static boolean isZip(byte[] bytes) {
		// Bytes need more than two elements and must start with P then K.
		return (bytes!=null && bytes.length>2 && bytes[0]=='P' && bytes[1]=='K')?true:false;
	}

	/**
	 * Check if the file part of the path, resolved against the document base,
	 * contains more than one dot.
	 */
	public static boolean hasDot(String path) {
		try {
			path = new URL(view.getDocumentBase(),path).getFile();
		} catch (Exception e) {}
		// True when the first and last dot differ, so at least two dots; a path with no dot or one
		// dot gives false.
		return path.indexOf(".") != path.lastIndexOf(".");
	}

	/** 
	 * Append the main.xql entry to .adg paths, return other paths as is.
	 */
	public static String toEntryPath(String path) {
		if (hasExtension(path,".adg")) {
			// An .adg container is read through its main.xql entry, which is the cache key used
			// for it.
			return path+"/main.xql";
		}
		return path;
	}

	/**
	 * Check if the path has the given extension.
	 */
	public static boolean hasExtension(String path, String extension) {
		return (path!=null && getExtension(path).equals(extension))?true:false;
	}
	public static String getPath(String file) {
		int i = file.lastIndexOf("/");
		// A trailing slash is removed and the search repeats, so "a/b/" gives "a/"; a path without
		// slash gives "".
		if (i>=0 && i==file.length()-1) {
			return getPath(file.substring(0,i));
		} else return file.substring(0,i+1);
	}

	/**
	 * Encode names that contain spaces
	 */
	public static String encode(String name) {
		String encoded = "";
		char c;
		for (int i=0; i<name.length(); i++) {
			c = name.charAt(i); 
			switch (c) { // keep separators, encode everything else
				case ' ':
					encoded += "%20";
					break;
				case '/':
				case '\\':
					encoded += c;
					break;
				default:
					// This uses the platform default encoding for each character.
					encoded += URLEncoder.encode(""+c);
			}
		}
		return encoded;
	}

	/**
	 * Output short status message to the console and the applet panel.
	 */
	static void logStatus(String text) {
		System.out.println(text);
		view.showStatus(text);
	}

	/**
	 *  Return the lowercase extension of an URL (with the initial dot), if any.
	 */
	public static String getExtension(String url) {
		int i = url.lastIndexOf(".");
		if (i < 0) return "";
		return url.substring(i,url.length()).toLowerCase();
	}

	/**
	 *  Return the file name (without the directory, the dot and extension).
	 */
	public static String getName(String file) {
		int i = file.lastIndexOf(".");
		if (i < 0) i = file.length();
		return file.substring(file.lastIndexOf("/")+1,i);
	}

	/** 
	 * Check if this file has a extension known to be a ADG script. 
	 */
	public static boolean isScript(String path) {
		return hasExtension(path,".adg") || hasExtension(path,".xql");
	}

	/** 
	 * Remember the directory of this resource for the given type. 
	 */
	public static void setTypePath(String path, String type) {
		typePaths.put(type,getPath(path));
	}

	/**
	 * Prefix the path with the last directory used for this type.
	 */
	public static String resolvePath(String path, String type) {
		return getTypePath(type)+path;
	}

	/** 
	 * Return the last directory used for this type, or an empty string if none was set.
	 */
	public static String getTypePath(String type) {
		String path = (String)typePaths.get(type);
		if (path == null) return ""; 
		return path;
	}

	/**
	 * Cut the path after the first dot and the extension following it.
	 */
	public static String stripVersion(String name) {
		// Keeps the first dot and the extension after it, up to the next dot or slash, so "x.adg.2"
		// and "x.adg/a.png" become "x.adg" and "x.js.2" becomes "x.js"; a name with no dot stays.
		if (hasDot(name)) return name.replaceFirst("^([^.]*\\.[^./]*)[./].*", "$1");
		return name;
	}
}
