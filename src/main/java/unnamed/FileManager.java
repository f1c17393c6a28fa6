package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Class for managing file contents and file handling.
 */
public final class FileManager {
	/** Next file handle ID in sequence */
	private static int       nextId        = 0;
	/** Hashtable containing all current file handles */
	private static Hashtable openFiles     = new Hashtable(4);
	/** Minimum free space requirement (used when listing) */
	private static long      requiredSize = -1;

	/**
	 * Splits a file name at the last '.' delimiter to obtain discrete prefix and type. A file
	 * without a type returns an empty string.
	 * 
	 * @return String array with two elements. First is file name with trailing delimiter removed,
	 *         Second is the file type (or "")
	 */
	public static String[] splitFileName(String f) {
		// out[0], out[1]
		String[] out = new String[2];

		int dot;
		// A leading dot (index 0) counts as no extension, so ".profile" stays whole with an empty
		// type.
		if ((dot = f.lastIndexOf('.')) > 0) {
			out[0] = f.substring(0, dot);
			// A trailing dot such as "name." gives prefix "name" and an empty type.
			if (dot + 1 < f.length()) {
				out[1] = f.substring(dot + 1);
			} else {
				out[1] = "";
			}
		} else {
			out[0] = f;
			out[1] = "";
		}
		out[1] = out[1].toLowerCase();
		return out;
	}

	/**
	 * Search the hash table for a file handle
	 */
	private static OpenFile findHandle(int handle) {
		// -1 is the failure value returned by createFile, so it never matches a handle.
		if (handle == -1) {
			return null;
		}
		return (OpenFile) openFiles.get(String.valueOf(handle));
	}

	/**
	 * Delete a file handle and remove it from the file system
	 */
	public static boolean deleteHandle(int handle) {
		// The file is deleted before its handle is closed and removed; if delete throws, the
		// handle stays open and registered.
		OpenFile file = findHandle(handle);
		if (file != null) {
			try {
				// delete the file
				file.connection.delete();
				file.close();

				// remove the handle
				openFiles.remove(String.valueOf(handle));
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Method for creating a new disc-based file.
	 */
	public static int createFile(String filename, String path, int mode) {
		// the file's absolute path
		String absolute = resolvePath(filename, path);

		// both name and path empty: nothing to create
		boolean success;
		// Checked before the null test below, so a null filename or path throws here rather than
		// returning -1.
		if (filename.length() == 0 && path.length() == 0) {
			success = false;
		} else {
			// At most 4 files may be open at once; a fifth request returns -1.
			success = openFiles.size() < 4;

			// check if the file is already open, if so we cant proceed
			if (success) {
				for (Enumeration openFileList = openFiles.elements() ; openFileList.hasMoreElements() ;) {
					OpenFile openFile = (OpenFile) openFileList.nextElement();
					// Compared on the resolved URL, so the same file reached through different
					// name/path splits counts once.
					if (openFile.name.equals(absolute)) {
						success = false;
						break;
					}
				}
			}
		}

		// was there a problem?
		if (!success) {
			return -1;
		}

		absolute = resolvePath(filename, path);

		// open the file
		FileConnection connection = null;
		try {
			connection = (FileConnection) Connector.open(absolute, mode);

			// if the file doesnt exist, we have to create it.
			if (!connection.exists()) {
				// check if file or folder
				if (filename == null || filename.equals("")) {
					connection.mkdir();
				} else {
					connection.create();
				}
			}
		} catch (Exception e) {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception f) {
					// thrown by close()
				}
			}
			return -1;
		}

		// was there a problem opening the file?
		if (connection == null) {
			return -1;
		}

		// create a new handle for the file
		nextId++;
		OpenFile openFile = new OpenFile(nextId, absolute, connection);

		openFiles.put(String.valueOf(openFile.id), openFile);

		return openFile.id;
	}

	/**
	 * Open a file handle's inputstream for reading.
	 */
	public static DataInputStream openInputStream(int handle) {
		OpenFile file = findHandle(handle);

		if (file != null) {
			return file.openStream();
		} else {
			return null;
		}
	}

	/**
	 * Get file size for this handle's file.
	 */
	public static long fileSize(int handle) {
		OpenFile file = findHandle(handle);

		if (file != null) {
			try {
				return file.connection.fileSize();
			} catch (IOException f) {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Close the connection of a file handle.
	 */
	public static void closeHandle(int handle) {
		try {
			// find the open file
			OpenFile file = findHandle(handle);

			if (file != null) {
				// close the file
				file.close();

				// remove the handle
				openFiles.remove(String.valueOf(handle));
			}
		} catch (Exception e) {
			// thrown by close()
		}
	}

	/**
	 * List all files in a folder. No filter will be applied on the file name or type.
	 * 
	 * @return <b>Enumeration</b> list of files; otherwise <i>null</i> when error
	 */
	public static Enumeration listFiles(String root, boolean readAccess) {
		// an empty root lists the file system roots
		if (root.equals("")) {
			try {
				return FileSystemRegistry.listRoots();
			} catch (SecurityException e) {
				return null;
			} catch (Exception e) {
				return null;
			}
		}

		FileConnection connection = null;
		String fullPath = FileManager.resolvePath("", root);
		try {
			connection = (FileConnection) Connector.open(
					fullPath,
					Connector.READ);

			// Only runs when makeUniqueNameWithSize set a size; result 4 means the folder is
			// missing, 3 means too little room.
			if (requiredSize != -1) {
				int result = 0;

				if (!connection.exists()) {
					result = 4;
				} else {
					// check file size
					long maxSize = connection.availableSize();

					// keep 512K of free space in reserve
					if (requiredSize + 512 * 1024 > maxSize) {
						result = 3;
					}
				}
				BrowserController2.historyCount = result;
			}

			// The enumeration is taken before closing so it remains usable afterwards.
			Enumeration files = connection.list("*", true);

			connection.close();
			connection = null;

			return files;
		} catch (SecurityException se) {
			// no access to this folder
		} catch (Exception e) {
			// listing failed
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					// thrown by close()
				}
			}
		}

		return null;
	}

	/**
	 * Work out the URL of a file in a specific path by appending the
	 * file name to the path and adding the file:/// prefix if missing.
	 * 
	 * @param file the filename
	 * @param path the path
	 */
	public static String resolvePath(String file, String path) {
		// The file name is appended without a separator, so path must end in '/' when both parts
		// are given.
		path = path + file;
		if (!path.startsWith("file:///")) {
			path = "file:///" + path;
		}

		return path;
	}

	/**
	 * Method for deleting a file / folder from disc.
	 */
	public static boolean deleteFile(String filename, String path) {
		// full path to the file
		String absolute = resolvePath(filename, path);

		Connection connection = null;
		try {
			FileConnection fc = (FileConnection) Connector.open(absolute);
			connection = fc;

			// now we can delete it
			fc.delete();
			connection.close();

			connection = null;

			return true;
		} catch (Exception e) {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e1) {
					// throw by close()
				}
			}
			return false;
		}
	}

	/**
	 * Method for renaming a file / folder on disc.
	 */
	public static boolean renameFile(String filename, String path, String newName) {
		// full path to the file
		String absolute = resolvePath(filename, path);

		FileConnection connection = null;
		try {
			connection = (FileConnection) Connector.open(absolute);

			// rename it if it exists
			if (connection.exists()) {
				connection.rename(newName);
			} else {
				try {
					connection.close();
				} catch (IOException e1) {
					// thrown by close()
				}
				return false;
			}
			connection.close();
		} catch (Exception e) {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e1) {
					// thrown by close()
				}
			}
			return false;
		}
		// Reached only after close on the success path, so this is a second close of the same
		// connection.
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				// thrown by close()
			}
		}

		return true;
	}

	/**
	 * Generates a unique file name by checking all files in the
	 * current directory.
	 * 
	 * @return the original name, or if the same exists, 'name(1)', 'name(2)', etc
	 */
	public static String makeUniqueName(String oName, String path) {
		return makeUniqueNameWithSize(oName, path, -1);
	}

	/**
	 * Generates a unique file name by checking all files in the
	 * current directory.
	 * 
	 * @param newSize min. file size wanted for access check
	 * @return the original name, or if the same exists, 'name(1)', 'name(2)', etc
	 */
	public static String makeUniqueNameWithSize(String oName, String path, long newSize) {
		// split the name from the type
		String mainName;
		String fileType;
		String[] parts = splitFileName(oName);
		mainName = parts[0];
		fileType = parts[1];

		// all files in the local path are listed with this size requirement
		requiredSize = newSize;

		// test if it's jar or jad filetype
		boolean copyFileAlt = false;
		// On platform 1, jar and jad names get '_' instead of '.', e.g. "app.v2.jar" becomes
		// "app_v2_jar".
		boolean copyFileCondition = AppConfig.getPlatform() == 1;
		if (copyFileCondition) {
			if ("jar".equalsIgnoreCase(fileType) || "jad".equalsIgnoreCase(fileType)) {
				copyFileAlt = true;
				mainName = mainName.replace('.', '_');

				// create an alternative filename
				oName = mainName + "_" + fileType;
			}
		}

		// This listing also runs the free-space check with requiredSize, even when newSize is -1.
		Enumeration entries = FileManager.listFiles(path, true);
		if (entries == null) {
			return oName;
		}

		// collect all names in the folder
		Vector names = new Vector();
		while (entries.hasMoreElements()) {
			names.addElement(entries.nextElement());
		}

		// create unique name: name(1).ext, name(2).ext
		int tries = 1;
		StringBuffer buf = new StringBuffer(100);
		search: for (int i = 0; i < names.size(); i++) {
			// Case-insensitive; on a match the next candidate is built and the scan restarts from
			// the first name, so "a.txt" taken with "a(1).txt" gives "a(2).txt".
			if (oName.equalsIgnoreCase((String) names.elementAt(i))) {
				// create new tryname and re-check if its also existing
				buf.setLength(0);
				buf.append(mainName).append('(').append(tries).append(')');
				if (fileType != null && fileType.length() != 0) {
					if (copyFileAlt) {
						buf.append('_');
					} else {
						buf.append('.');
					}
					buf.append(fileType);
				}
				oName = buf.toString();
				tries++;
				i = -1;
				continue search;
			} // if
		} // for

		return oName;
	}
	
	public static boolean isValidFileName(String f) {
		if (f == null || f.trim().equals("")) {
			return false;
		}
		
		// check if the file name is valid
		String disAllowedChars = "<>\\:/*?|\"";
		char[] dChars = disAllowedChars.toCharArray();

		for (int i = 0; i < f.length(); i++) {
			char c = f.charAt(i);
			for (int j = 0; j < dChars.length; j++) {
				if (c == dChars[j]) {
					return false;
				}
			}
		}

		// filenames with . are blocked, but extensions are allowed
		String[] parts = splitFileName(f);
		// Rejects names that are only an extension, such as ".txt", but allows "a.txt".
		if (parts[0].startsWith(".")) {
			// does this start with an extension?
			if (parts[0].equalsIgnoreCase(f)) {
				return false;
			}
		}
		return true;
	}
}
