/*
 * Keeps one open note in static state, stored as a tar-style archive under notesDir, with its xml,
 * images and pdf extracted to tmpDir and a map from each entry name to its tar entry and data
 * offset. openNoteFull lists the archive, loads or rebuilds the note, repairs audio and extracts
 * everything except audio. saveNote cuts the archive back to its audio entries and appends images
 * and xml again. Recording runs on another thread: writeRecordingFile streams a growing tmp file
 * into a new entry, coordinated with startRecording, finishRecording and createAudioFile through
 * `lock` and the class lock. initStorage must run first because it sets context, prefs and the
 * metadata index that most other methods use. Folder and file operations keep that index and the
 * media store in step with the files.
 */
package com.prilalio.audionote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.prilalio.audionote.bookmarks.Bookmark;
import com.prilalio.audionote.bookmarks.Note;
import com.prilalio.audionote.lite.R;
import com.prilalio.audionote.media.AudioFormatInfo;
import com.prilalio.audionote.media.Mp4Faststart;
import com.prilalio.util.AudioEntry;
import com.prilalio.util.FileExtensions;
import com.prilalio.util.RecordFile;
import com.prilalio.util.SectionTimer;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NoteManager {
	/**
	 * Archive of the open note; null for a new note that has not been saved yet.
	 */
	public static File noteFile;
	/**
	 * Working copy of the note's xml in tmpDir; saveNote appends it to the archive under its own
	 * file name.
	 */
	public static File xmlFile;
	public static Note note;
	/**
	 * One entry per name in note.audioFiles, in the same order, each pointing at the audio bytes
	 * inside noteFile by offset and size.
	 */
	public static List<AudioEntry> audioFiles = new ArrayList<AudioEntry>();
	/**
	 * Matched to note.images by index: saveNote appends the file of the i-th URI under the i-th
	 * image's file name.
	 */
	public static List<Uri> imageUris = new ArrayList<Uri>();
	public static Uri pdfUri = null;
	public static NoteMetadataCache noteIndex;
	/**
	 * Entry name to Pair of tar entry and data offset, as returned by RecordFile;
	 * trimTrailingAudio replaces it with a map holding only the audio entries.
	 */
	public static Map fileMap;
	private static Context context;
	private static File currentDir;
	private static SharedPreferences prefs;
	/**
	 * Title at open or at the last save; saveNote renames the archive when the current title
	 * differs.
	 */
	private static String originalTitle;
	/**
	 * Baseline for change detection: the note counts as modified only if its modified date is
	 * later than this.
	 */
	private static Date openedTime;
	/**
	 * Created on first use and shared by every copyStream call.
	 */
	private static byte[] copyBuffer;
	private static RecordingWrittenListener listener;
	/**
	 * True while recoverNote runs: openNoteFull then keeps the tmp folder, and writeRecordingFile
	 * does not notify the listener.
	 */
	private static boolean loading = false;
	/**
	 * uniqueNoteName replaces each of these with '_' before using a title as a file name.
	 */
	public static final char[] INVALID_FILENAME_CHARS = new char[] { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
	/**
	 * Guards the recording flags; where both are taken, this is acquired before the class lock.
	 */
	private static Object lock = new Object();
	public static String tmpDir;
	public static String notesDir;

	static {
		// Both paths are computed once at class load; any Throwable is swallowed and leaves them
		// null.
		try {
			// directory for temporary files
			tmpDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.prilalio.audionote/tmp/";

			// directory for note files
			notesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioNote/";
			currentDir = new File(notesDir);
		}
		catch (Throwable e) {}
	}

	/**
	 * Copies until read gives 0 or end of stream and returns the byte count; neither stream is
	 * closed here.
	 */
	private static long copyStream(InputStream is, OutputStream os) throws IOException {
		if (copyBuffer == null)
			copyBuffer = new byte[16 * 1024];
			
		long count = 0;

		int n;
		while ((n = is.read(copyBuffer)) > 0) {
			os.write(copyBuffer, 0, n);
			count += n;
		}
		
		return count;
	}

	/**
	 * Turns a folder note into one archive and returns its path relative to notesDir. It loads the
	 * first xml found in the folder, fills audioFiles with whole files at offset 0 and imageUris
	 * with the images, then runs saveNote with copyAudio so each file is appended. Every missing
	 * audio or image file aborts with an IOException before anything is written. The folder's
	 * files are then deleted and the archive takes the folder's old name.
	 */
	private static String flattenFolderNote(String pathName) throws IOException {
		File newFile, folder = new File(notesDir, pathName);
		if (!folder.exists()) throw new FileNotFoundException("tarFolderNote: " + pathName);
		if (!folder.isDirectory()) throw new IOException("tarFolderNote: note not folder");
		// With noteFile null, saveNote picks a fresh unique name through safeFileName instead of
		// reusing an existing archive.
		noteFile = null;

		// load metadata from the first xml file in the folder
		for (File f : folder.listFiles())
			if (f.getName().toLowerCase(Locale.US).endsWith(".xml")) {
				note = Note.loadFromFile(f);
				break;
			}
		if (note == null)
			throw new IOException("tarFolderNote: xml not found or invalid");
		for (String name : note.audioFiles) {
			File f = new File(folder, name);
			if (!f.exists()) throw new IOException("tarFolderNote: audio file missing: " + name);
			// Offset 0 and the full length make the entry cover the standalone file, which
			// saveNote copies in when copyAudio is set.
			audioFiles.add(new AudioEntry(f.getAbsolutePath(), 0, f.length(), f.getName()));
		}

		for (Bookmark b : note.images) {
			File f = new File(folder, b.filename);
			if (!f.exists()) throw new IOException("tarFolderNote: image file missing: " + b.filename);
			imageUris.add(Uri.fromFile(f));
		}
		originalTitle = note.title;

		try {
			// override forces the write even though the note is unmodified; copyAudio appends each
			// audio file in full.
			saveNote(true, true);
			newFile = noteFile;
		} catch (IOException e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				throw new IOException("tarFolderNote: save/tar failed", e);
			else throw new IOException("tarFolderNote: save/tar failed");
		} finally {
			// State and tmp folder are cleared whether the save worked or not; newFile was
			// captured first.
			resetState();
		}

		for (File f : folder.listFiles())
			f.delete();
		// If the folder cannot be removed, for example because something in it was not deleted,
		// the index and media store are left alone.
		if (folder.delete()) {
			noteIndex.deleteNote(newFile.getAbsolutePath().replace(notesDir, ""));
			MediaScannerHelper.deleteFolderFromMediaStore(context, folder);
		}
		
		// Taking the folder's old name keeps the caller's path valid; if the rename fails, the
		// archive's own generated name is returned instead.
		if (newFile.renameTo(folder)) {
			MediaScannerHelper.scanFile(context, folder);
			MediaScannerHelper.deleteFromMediaStore(context, newFile);
			return folder.getAbsolutePath().replace(notesDir, "");
		} else {
			System.err.println("tarFolderNote: failed to replace folder note with note file");
			return newFile.getAbsolutePath().replace(notesDir, "");
		}
	}

	/**
	 * Reads only metadata, for listings, without touching the open-note state. A folder yields its
	 * first xml in listing order, matched case-insensitively; an archive yields its first entry
	 * ending in ".xml", matched case-sensitively. Either returns null when no xml is found.
	 */
	public static synchronized Note loadNote(File f) throws IOException {
		if (f.isDirectory()) {
			for (File sub : f.listFiles())
				if (sub.getName().toLowerCase(Locale.US).endsWith(".xml"))
					return Note.loadMeta(sub);
			return null;
		} else {
			List<Pair<TarArchiveEntry,Long>> fileList = RecordFile.list(f);
			for (Pair<TarArchiveEntry,Long> p : fileList) {
				TarArchiveEntry entry = p.first;
				long offset = p.second;
				
				if (entry.getName().endsWith(".xml"))
					return Note.loadMetaRange(f, offset, entry.getSize());
			}
			return null;
		}
	}

	/**
	 * Gives currentDir relative to notesDir. The root folder's absolute path has no trailing
	 * slash, so it is one character shorter than notesDir and yields "": for ".../AudioNote"
	 * against ".../AudioNote/" the check fails. For ".../AudioNote/Work" the result is "Work".
	 */
	public static String getCurrentPath() {
		return ((currentDir != null) && (currentDir.getAbsolutePath().length() >= notesDir.length()))?
			currentDir.getAbsolutePath().replace(notesDir, "") : "";
	}

	/**
	 * Builds a free archive name from a title: it is trimmed, a blank one becomes the localized
	 * untitled string (or "test title" when no index exists), and it is cut to 20 characters with
	 * invalid characters replaced by '_'. The name is then tried as is, then with " (2)", " (3)"
	 * and so on: "Lecture" gives "Lecture.audionote", and if that exists, "Lecture (2).audionote".
	 */
	private static synchronized String uniqueNoteName(String title, File folder) {
		title = title.trim();
		if (title.equals(""))
			title = (noteIndex == null)? "test title" : context.getString(R.string.untitled);
		if (title.length() > 20)
			title = title.substring(0, 20);
		for (char c : INVALID_FILENAME_CHARS)
			title = title.replace(c, '_');
		File f = new File(folder, title + ".audionote");
		for (int i = 1; f.exists(); i++)
			f = new File(folder, title + " (" + (i + 1) + ")" + ".audionote");
		return f.getName();
	}

	/**
	 * Moves a note file into another folder and returns its new file name, or null when it is
	 * already there. The name comes from the cached title, or the file name without its extension,
	 * made unique in the target folder.
	 */
	public static String moveNote(String oldName, String newPath) throws IOException {
		File oldFile = new File(notesDir, oldName);
		File newDir = new File(notesDir, newPath);
		if (oldFile.getParentFile().equals(newDir))
			return null;
		
		// The index is keyed by the path relative to notesDir.
		String title = noteIndex.getTitle(oldFile.getAbsolutePath().replace(notesDir, ""));
		if (title == null)
			title = oldFile.getName().replace(".audionote", "");
		title = uniqueNoteName(title, newDir);

		File newFile = new File(newDir, title);
		if (oldFile.renameTo(newFile)) {
			noteIndex.renameNote(oldFile.getAbsolutePath().replace(notesDir, ""), newFile.getAbsolutePath().replace(notesDir, ""));
			MediaScannerHelper.deleteFromMediaStore(context, oldFile);
			MediaScannerHelper.scanFile(context, newFile);
		} else throw new IOException("moveNote failed to rename file");
		return title;
	}

	public static void setListener(RecordingWrittenListener lis) {
		listener = lis;
	}

	/**
	 * Copies a photo into tmpDir under a name no image of the note uses, then adds a bookmark and
	 * its URI at matching indexes and marks the note modified. An empty copy throws, leaving the
	 * zero-length file in tmp.
	 */
	public static synchronized void importPhoto(InputStream photoStream, String filename)
	throws IOException {
		filename = uniqueImageName(filename);
		String tmpPath = tmpDir + filename;

		OutputStream photoOut = new FileOutputStream(new File(tmpPath));
		try {
			if (copyStream(photoStream, photoOut) == 0)
				throw new IOException("Photo imported of size 0");
		} finally {
			photoOut.close();
		}
		Bookmark image = new Bookmark(filename, new Rect(), -1000L, false);
		note.images.add(image);
		// Parsed from a bare path, so getPath() in saveNote gives this file path back.
		imageUris.add(Uri.parse(tmpPath));
		note.markModified();
	}

	/**
	 * Relative to notesDir; saveNote names new archives inside this folder.
	 */
	public static void setCurrentFolder(String path) {
		currentDir = new File(notesDir, path);
	}

	public static synchronized void openNote(String path, boolean tolerant)
	throws IOException {
		openNoteFull(path, tolerant, false);
	}
	
	/**
	 * Saves the current note if modified, drops it, then opens the archive at path, or starts a
	 * blank note when path is null. All entries are indexed in fileMap, the note comes from the
	 * last xml entry, and audio entries are checked and repaired. Images and the first pdf are
	 * extracted to tmpDir. With tolerant, missing files are dropped and a bad xml is rebuilt;
	 * without it they throw. Any IOException resets state before it is rethrown.
	 */
	public static synchronized void openNoteFull(String path, boolean tolerant,
	boolean deepScan) throws IOException {
		try {
			// "Save and close" current note
			if (note != null)
				try {
					// saveCurrent writes only if the note changed; on any failure state is still
					// reset before the rethrow.
					saveCurrent();
					resetState();
				} catch (Exception e) { resetState(); throw e; }
			// During recovery the tmp folder holds the unsaved xml and recordings, so it is kept.
			if (!loading)
				clearTmpDir();

			note = null;
			noteFile = null;
			fileMap = new HashMap();
			// Default location, replaced at extraction by the real xml entry name.
			xmlFile = new File(tmpDir, "note.xml");
			
			if (path != null) {
				File notePath = new File(notesDir, path);
				// A folder note is converted to an archive first, then opened through the returned
				// path.
				if (notePath.isDirectory()) {
					path = flattenFolderNote(path);
					openNoteFull(path, tolerant, deepScan);
					return;
				}

				String filename = path;
				noteFile = new File(notesDir, filename);
				currentDir = noteFile.getParentFile();
				
				List<Pair<TarArchiveEntry,Long>> fileList = RecordFile.list(noteFile);

				// locate and load metadata from xml
				for (int i = 0; i < fileList.size(); i++) {
					TarArchiveEntry entry = fileList.get(i).first;
					// Every entry's name must resolve inside tmpDir before it is used as an
					// extraction path. One that escapes aborts the open with a ProtocolException.
					if (!isInsideDir(new File(tmpDir), entry.getName()))
						throw new ProtocolException("invalid entry name: " + entry.getName());
					// Every entry is recorded so audio and image lookups below can find their
					// offsets by name.
					fileMap.put(entry.getName(), fileList.get(i));
					
					if (!entry.getName().endsWith(".xml"))
						continue;
					try {
						// Parsed straight from the archive's byte range. If the archive holds
						// several xml entries, the last one decides note, and in tolerant mode a
						// failed parse leaves it null.
						note = Note.loadFromFileRange(noteFile, fileList.get(i).second, entry.getSize());
					} catch (IOException ex) {
						if (!tolerant)
							throw ex;
						else note = null;
					}
					// Extraction is skipped when the xml is already in tmp, so a copy kept from an
					// unclean close is not overwritten; recoverNote relies on this.
					if (!xmlFile.exists()) {
						if (!RecordFile.extract(noteFile, entry, new File(tmpDir)))
							{resetState(); throw new IOException();}
						xmlFile = new File(tmpDir, entry.getName());
					}
				}
				// With tolerant set, a missing or bad xml is rebuilt from the archive listing,
				// with the title taken from the file's own name and an unknown duration.
				if (note == null) {
					boolean loaded = false;
					// rebuild the note from the archive's file list
					if (tolerant) {
						note = new Note();
						// The archive is listed again here; every entry is sorted by extension
						// into audio, image or pdf.
						for (Pair<TarArchiveEntry,Long> entry : RecordFile.list(noteFile)) {
							String name = entry.first.getName();
							if (FileExtensions.isAudioFile(name))
								note.audioFiles.add(name);
							else if (FileExtensions.isImageFile(name))
								note.images.add(new Bookmark(name, new Rect(), -1000L, false));
							else if (name.endsWith(".pdf"))
								note.pdfName = name;
						}
						note.title = noteFile.getName().replace(".audionote", "");
						note.recordDuration = -1000L;
						note.setModifiedDate(new Date(noteFile.lastModified()));
						note.creationDate = note.getModifiedDate();
						loaded = true;
					}
					// Without tolerant, a missing or unreadable xml fails the open.
					if (!loaded) {
						resetState();
						throw new ProtocolException();
					}
				}

				// locate audio files in the note and repair damaged ones
				for (int i = 0; i < note.audioFiles.size(); i++) {
					// For each listed audio name: a missing entry is dropped in tolerant mode (i--
					// keeps the index on the next name), and an entry with a bad length is
					// repaired.
					String name = note.audioFiles.get(i);
					Pair<TarArchiveEntry,Long> entry = (Pair<TarArchiveEntry,Long>)fileMap.get(name);
					
					if (entry == null) {
						if (!tolerant)
							throw new ProtocolException("missing audio file: " + name);
						// The exception is thrown and caught only to print its stack trace; the
						// open goes on.
						try {
							throw new ProtocolException("missing audio file: " + name);
						} catch (Exception ex) { ex.printStackTrace(); }
						note.audioFiles.remove(i);
						i--;
						continue;
					} else if ((entry.first.getSize() <= 0) ||
					((entry.first.getSize() + entry.second) > noteFile.length())) {
						// Extract to tmp file and append to note file
						if (!tolerant
						|| (!entry.first.getName().endsWith(".3gp")
						&& !entry.first.getName().endsWith(".mp4")
						&& !entry.first.getName().endsWith(".wav")))
							throw new ProtocolException("bad-length audio file: " + name);

						// Only .3gp, .mp4 and .wav are repaired, and only in tolerant mode. The
						// declared size is replaced by everything from the data offset to the file
						// end. Example: a 10,000-byte file, offset 2,048 and declared size 0 give
						// a size of 7,952.
						TarArchiveEntry p = entry.first;
						p.setSize(noteFile.length() - entry.second);
						File working = new File(tmpDir, p.getName());
						// An existing tmp copy (for example one kept through recovery) is repaired
						// instead of being extracted again.
						if (!working.exists() && !RecordFile.extract(noteFile, p, new File(tmpDir)))
							throw new IOException("error writing recovered audio file: " + p.getName());
						if (entry.first.getName().endsWith(".wav")) {
							if (!AudioFormatInfo.processFile(working, true))
								throw new ProtocolException("Unable to repair Wav audio: " + working);
						} else if (!Mp4Faststart.processFile(working, true))
							throw new ProtocolException("Unable to repair Mpeg4 audio: " + working);

						// remove bad audio and then add it back
						{long offset = entry.second;
						// Cutting at offset − 512 removes the entry's 512-byte header block, its
						// data and anything after it, before the repaired file is appended as a
						// new entry.
						RandomAccessFile raf = null;
						try {
							raf = new RandomAccessFile(noteFile, "rw");
							raf.getChannel().truncate(offset - 512L);
						} finally {
							if (raf != null)
								raf.close();
						}}
						Pair<TarArchiveEntry,Long> e = RecordFile.append(noteFile, working, p.getName());
						// fileMap gets the new offset so later trims and saves use the appended
						// copy.
						fileMap.put(name, e);
						
						audioFiles.add(new AudioEntry(noteFile.getAbsolutePath(), e.second, e.first.getSize(), name));
						continue;
					}

					AudioEntry audio = new AudioEntry(noteFile.getAbsolutePath(), entry.second, entry.first.getSize(), name);
					// The deep scan checks each audio segment in place inside the archive without
					// extracting it.
					if (tolerant && deepScan) {
						if (entry.first.getName().endsWith(".3gp") || entry.first.getName().endsWith(".mp4")) {
							if (!Mp4Faststart.processSegment(audio, tolerant))
								throw new ProtocolException("Invalid Mpeg4 audio: " + name);
						} else if (entry.first.getName().endsWith(".wav")) {
							if (!AudioFormatInfo.processSegment(audio, tolerant))
								throw new ProtocolException("Invalid WavFile audio: " + name);
						}
					}
					audioFiles.add(audio);
				}
				
				// Confirms one AudioEntry per listed name, the index pairing the rest of the class
				// relies on.
				if (note.audioFiles.size() != audioFiles.size())
					throw new ProtocolException("Ah shit, audio file count wrong");
			
				// regenerate xml from note if missing
				if (!xmlFile.exists())
					note.saveToFile(xmlFile);

				// load metadata and extract image files from note
				for (int i = 0; i < note.images.size(); i++) {
					// Missing images are dropped in tolerant mode. Each remaining one is extracted
					// unless already in tmp, and its URI is added so imageUris stays index-matched
					// to note.images.
					String name = note.images.get(i).filename;
					Pair<TarArchiveEntry,Long> entry = (Pair<TarArchiveEntry,Long>)fileMap.get(name);
					
					if (entry == null) {
						if (!tolerant)
							throw new ProtocolException("missing image file: " + name);
						try {
							throw new ProtocolException("missing image file: " + name);
						} catch (Exception ex) { ex.printStackTrace(); }
						note.images.remove(i);
						i--;
						continue;
					}

					// extract to file
					if (!(new File(tmpDir, entry.first.getName()).exists())
						&& !RecordFile.extract(noteFile, entry.first, new File(tmpDir)))
							throw new IOException("error opening note: failed writing image to tmp dir");
					imageUris.add(Uri.fromFile(new File(tmpDir, name)));
				}

				// extract pdf file
				if (note.pdfName != null) for (Pair<TarArchiveEntry,Long> entry : fileList) {
					TarArchiveEntry s = entry.first;
					if (!s.getName().endsWith(".pdf"))
						continue;
					if (!(new File(tmpDir, s.getName()).exists())
						&& !RecordFile.extract(noteFile, s, new File(tmpDir)))
							throw new IOException("error opening note: failed writing pdf to tmp dir");
					pdfUri = Uri.fromFile(new File(tmpDir, s.getName()));
					break;
				}
				
				// update metadata
				if (noteIndex != null)
					note.playbackPosition = noteIndex.getPlaybackTimecode(noteFile.getName());
			} else {
				// create new note
				note = new Note();
			}
			// Sets the baselines saveNote compares against and remembers the note for the next
			// start; for a blank note the stored path is null.
			if (note != null) {
				openedTime = new Date();
				originalTitle = note.title;
				prefs.edit().putString("lastNote", (noteFile != null) ?
					noteFile.getAbsolutePath().replace(notesDir, "")
				: null).commit();
			}
		} catch(IOException e) {
			// ProtocolException is an IOException too, so every failure above leaves no half-open
			// note and an empty tmp folder.
			resetState();
			throw e;
		}
	}

	public static void save(boolean override) throws IOException {
		// Writes even if unmodified when override is set.
		saveNote(override, false);
	}
	
	/**
	 * Writes the open note to its archive. Under the note's monitor it checks for changes, writes
	 * the xml to tmp, stops there while recording, picks or renames the archive and snapshots the
	 * image names. It then trims the archive to its audio entries, appends audio (only with
	 * copyAudio), images and xml, and updates the index, prefs and media store.
	 */
	public static synchronized void saveNote(boolean override, boolean copyAudio) throws IOException {
		String[] imagesFileNames;
		
		SectionTimer timer;
		synchronized (note) {
			timer = new SectionTimer("save");
		
			timer.start("init");
			
			// check for modifications
			long modified = note.getModifiedDate().getTime();
			System.out.format("***SAVE: force = %b, noteFile = %s, exists = %b, opened = %d, modified = %d, orig. title = %s, title = %s\n", override, (noteFile != null)? noteFile.getName() : "(null)", (noteFile != null)? Boolean.valueOf(noteFile.exists()) : "false", openedTime.getTime(), modified, originalTitle, note.title);
			// Strictly later than the open or last save counts as modified.
			boolean modifyFlag = modified > openedTime.getTime();
			// A rename is needed only when an archive already exists and the title differs from
			// the baseline.
			boolean titleChanged = ((noteFile != null) && noteFile.exists() && !originalTitle.equals(note.title));
			System.out.format("force = %b, modified = %b, titleChanged = %b\n", override, modifyFlag, titleChanged);
			System.out.format("opened, modified = %d, %d\n", openedTime.getTime(), modified);
			// Without override an unchanged note writes nothing, not even the tmp xml.
			if (!override && !modifyFlag) {
				Log.i("Save", "Save->Abort->Unmodified");
				return;
			}
			
			timer.start("writeToXml");

			// The tmp xml is written even while recording, so recoverNote can find the latest
			// edits after a crash.
			note.saveToFile(xmlFile);

			// The recording thread is appending to the archive, so it is left alone until the
			// recording ends.
			if (recording) {
				Log.i("Save", "Save->Abort->Recording");
				return;
			}
			Log.i("Save", "Save");
			// Later saves count only edits made after this point.
			openedTime = new Date();
			
			// save file
			timer.start("noteFile");
			
			// check new filename
			if ((noteFile == null) || !noteFile.exists())
			 	noteFile = new File(currentDir, safeFileName(note.title));

			if (titleChanged) {
				File newFile = new File(currentDir, safeFileName(note.title));
				// AudioEntry paths name the archive, so entries that named the old file are
				// pointed at the new one.
				if (noteFile.renameTo(newFile)) {
					for (AudioEntry a : audioFiles) if (a.path.equalsIgnoreCase(noteFile.getAbsolutePath()))
						a.path = newFile.getAbsolutePath();
					MediaScannerHelper.deleteFromMediaStore(context, noteFile);
					noteFile = newFile;
				} else
					throw new IOException("File failed to rename!");
			}
			
			originalTitle = note.title;
			
			// collect image file names
			imagesFileNames = new String[note.images.size()];
			try {
				for (int i = 0; i < imagesFileNames.length; i++)
					imagesFileNames[i] = note.images.get(i).filename;
			} catch (IndexOutOfBoundsException e) {
				throw new IndexOutOfBoundsException(e.getMessage() + ": file: imagesFileNames.len = " + imagesFileNames.length);
			}
		}
		timer.start("stripNonAudio");
		
		// An existing archive is cut back to its audio; images and xml are appended again on each
		// save.
		if (noteFile.exists()) {
			trimTrailingAudio();
		} else {
			try {
				noteFile.createNewFile();
			} catch (IOException e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					throw new IOException("save->createNewFile failed: title = '" + note.title + "', noteFile = '" + noteFile.getAbsolutePath() + "'", e);
				} else throw e;
			}
		}
		
		// create note contents and write to archive
		timer.start("tar");

		if (copyAudio) {
			// Used when converting a folder note: each audio file is appended whole from its own
			// path.
			for (AudioEntry e : audioFiles)
				fileMap.put(e.name, RecordFile.append(noteFile, new File(e.path), e.name));
		}
		// add images
		try {
			// Pairs imageUris[i] with imagesFileNames[i]; a shorter URI list throws with both
			// lengths in the message.
			for (int i = 0; i < imagesFileNames.length; i++)
				fileMap.put(imagesFileNames[i], RecordFile.append(noteFile,
					new File(imageUris.get(i).getPath()), imagesFileNames[i]));
		} catch (IndexOutOfBoundsException e) {
			throw new IndexOutOfBoundsException(e.getMessage() + ": URI: imagesFileNames.len = " + imagesFileNames.length + ", imageURI.len = " + imageUris.size());
		}

		if (note.pdfName != null) {
		}

		// pack xml
		fileMap.put(xmlFile.getName(), RecordFile.append(noteFile, xmlFile, xmlFile.getName()));

		// generate metadata
		timer.start("metadata");
		// The index stores metadata under the path relative to notesDir; it is null in list mode.
		if (noteIndex != null)
			noteIndex.writeMetadata(note, noteFile.getAbsolutePath().replace(notesDir, ""));
		
		// update settings
		timer.start("settings");
		// commit() writes the preference synchronously, before the media scan.
		prefs.edit().putString("lastNote", noteFile.getAbsolutePath().replace(notesDir, "")).commit();

		MediaScannerHelper.scanFile(context, noteFile);
	}
	
	/**
	 * Full initialization, with the metadata index.
	 */
	public static boolean initialize(Context context) throws IOException {
		return initStorage(context, false);
	}

	/**
	 * Runs once per process: a later call returns false without doing anything. It checks storage,
	 * creates both folders, loads prefs and (unless in list mode) the index, and tries recovery.
	 * It then clears tmp and reopens the recovered or last note, strictly first and tolerantly
	 * second, falling back to a blank note. Every path that returns gives false.
	 */
	public static boolean initStorage(Context appContext, boolean notesListMode)
	throws IOException {
		if (NoteManager.context != null) return false;
		NoteManager.context = appContext;

		// check if sdcard is available
		if (!isStorageWritable()) throw new IOException();

		try {
			new File("/mnt/sdcard/AudioNote/shit.csv").delete();
		} catch (Exception e) {}

		// create path where note files will be stored
		File dir1 = new File(tmpDir);
		File dir2 = new File(notesDir);
		if (!dir1.exists()) dir1.mkdirs();
		if (!dir2.exists()) dir2.mkdirs();

		String filename = null;
		prefs = NoteManager.context.getSharedPreferences("NotePrefs", Context.MODE_PRIVATE);
		// In list mode noteIndex stays null; callers here check for that, and uniqueNoteName then
		// uses "test title".
		if (!notesListMode) noteIndex = new NoteMetadataCache(NoteManager.context);
		
		// check for unattempted opening or crash
		try {
			filename = recoverNote();
		} catch (Exception ex) {
			AudioNoteApplication.postError("recover", ex);
		}
		// Recovery has saved what it could by now, so the tmp folder is emptied.
		clearTmpDir();

		// reopen last open note on initialize
		if (filename == null)
			filename = prefs.getString("lastNote", null);
		File file = (filename != null)? new File(notesDir, filename) : null;
		if ((file != null) && file.exists()) {
			try {
				try {
					// try to REALLY open the file to make sure it isn't corrupt
					openNoteQuietly(filename);
				} catch (Exception ex) {
					// The tolerant open repairs the note; marking it modified makes saveCurrent
					// rewrite the archive.
					openNote(filename, true);
					note.markModified();
					saveCurrent();
				}
			} catch (FileNotFoundException e) {
			} catch (Exception e) {
				AudioNoteApplication.postError("open lastFile", e);
			}
		}
		// No note came from recovery or prefs, so a blank one is opened.
		if (note == null)
			openEmptyNote();
		if (note == null) throw new IOException("WTF?");
		return false;
	}

	/**
	 * An xml left in tmpDir means a note was open when the app last stopped. The last note is
	 * reopened tolerantly with the tmp folder kept, and the tmp xml is compared with the archived
	 * one; if they match, null is returned. Otherwise the tmp version wins, unlisted audio in tmp
	 * that passes repair is added, recordings not yet in the archive are copied in, and images
	 * still in tmp are kept. The note is then saved and its file name returned. Any exception is
	 * printed and gives null.
	 */
	public static synchronized String recoverNote() {
		// open last unsaved note
		File tmpDirF = new File(tmpDir);
		File lastTmp = null;
		for (File f : tmpDirF.listFiles())
			if ((f.getName() != null) && f.getName().endsWith(".xml"))
				lastTmp = f;
		if ((lastTmp != null) && lastTmp.exists()) {
			try {
				// Keeps openNote from clearing tmp and stops the recording listener from firing.
				loading = true;
				
				// open note file
				openNote(prefs.getString("lastNote", null), true);
				
				// open XML from tmp file
				if ((noteFile == null) || !noteFile.exists())
				 	noteFile = new File(currentDir, safeFileName(note.title));
				// xmlFile is the tmp copy that openNoteFull left in place, holding the unsaved
				// edits.
				Note n = Note.loadFromFile(xmlFile);
				if (note.toXmlString().equals(n.toXmlString()))
					return null;
				note = n;
				
				// get audio files not included in xml
				for (String s : new File(tmpDir).list())
					if (!FileExtensions.isAudioFile(s)
					|| note.audioFiles.contains(s))
						continue;
					else if (((s.toLowerCase(Locale.US).endsWith(".3gp")
							|| s.toLowerCase(Locale.US).endsWith(".mp4"))
							&& Mp4Faststart.processFile(new File(tmpDir, s), true))
						|| (s.toLowerCase(Locale.US).endsWith(".wav")
							&& AudioFormatInfo.processFile(new File(tmpDir, s), true)))
						note.audioFiles.add(s);
				// append recording to save file, after the audio already there
				trimTrailingAudio();
				// Iterates over a copy because names are removed inside the loop.
				for (String s : new ArrayList<String>(note.audioFiles))
					if (!fileMap.containsKey(s)) {
						// The copy adds the name back once the recording is in the note file.
						note.audioFiles.remove(s);
						// Flags are set as writeRecordingFile expects for a finished recording:
						// recordStopped makes its copy loop end once the whole tmp file is copied.
						recording = true;
						recordFile = new File(tmpDir, s);
						recordStopped = true;
						recordError = false;
						new Thread(new WriteRecordingTask()).start();
						Thread.yield();
						// Waits at most 60 × 500 ms = 30 s for the copy thread to clear recording,
						// letting go of the class lock that the copy needs at its end.
						for (int j = 0; (j < 60) && recording; j++)
							NoteManager.class.wait(500);
						// Set by writeRecordingFile when the copy throws.
						if (recordError)
							throw new Exception("recovery failed: recordCopy");
					}
				
				// images
				imageUris.clear();
				// Only images whose files survive in tmp are kept, and imageUris is rebuilt in the
				// same order.
				for (int i = 0; i < note.images.size(); i++) {
					Bookmark b = note.images.get(i);
					File f = new File(tmpDir, b.filename);
					if (f.exists())
						imageUris.add(Uri.fromFile(f));
					else {
						note.images.remove(i);
						i--;
					}
				}
				// Needed so saveCurrent, which skips unmodified notes, actually writes.
				note.markModified();
				
				// save to file
				saveCurrent();
				return noteFile.getName();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				loading = false;
			}
		}
		return null;
	}

	/**
	 * Copies an incoming .audionote (extension checked case-insensitively) into the notes root
	 * under a free name and returns that name. The 10-character extension is stripped first, so
	 * "Lecture.audionote" becomes "Lecture.audionote" or "Lecture (2).audionote". A failed copy
	 * deletes the partial file.
	 */
	public static String importNoteFile(InputStream noteStream, String filename) throws IOException {
		if (!filename.toLowerCase().endsWith(".audionote"))
			throw new IOException("Invalid File Type");
		filename = filename.substring(0, filename.length() - 10);
		filename = uniqueNoteName(filename, new File(notesDir));
		String path = notesDir + filename;

		// create path where note files will be stored
		if (!new File(notesDir).exists()) new File(notesDir).mkdirs();

		try {
			OutputStream noteOut = new FileOutputStream(new File(path));
			try {
				copyStream(noteStream, noteOut);
			} finally {
				noteOut.close();
			}
			return filename;
		} catch (IOException e) {
			try { new File(path).delete(); }
			catch (Throwable exc) {}
			throw e;
		}
	}

	/**
	 * Strict open: any damage throws instead of being repaired.
	 */
	public static synchronized void openNoteQuietly(String path) throws IOException {
		openNoteFull(path, false, false);
	}
	
	/**
	 * Renames a folder on disk, then updates the index and media store; both paths are relative to
	 * notesDir.
	 */
	public static void renameFolder(String fromPath, String toPath) throws IOException {
		File fromDir = new File(notesDir, fromPath), toDir = new File(notesDir, toPath);
		if (!fromDir.renameTo(toDir)) throw new IOException("renameFolder failed");
		noteIndex.renameFolder(fromPath, toPath);
		MediaScannerHelper.deleteFolderFromMediaStore(context, fromDir);
		MediaScannerHelper.scanFolder(context, toDir);
	}
	
	/**
	 * Creates a folder, adding " 2", " 3"… while the name is taken ("Work" becomes "Work 2"), and
	 * returns its path relative to notesDir.
	 */
	public static String createFolder(String parentPath, String name) throws IOException {
		File parent = new File(notesDir, parentPath), dir = new File(parent, name);
		for (int i = 2; dir.exists(); i++)
			dir = new File(parent, name + " " + i);
		if (!dir.mkdirs()) throw new IOException("createFolder failed");
		String pathName = dir.getAbsolutePath().replace(notesDir, "");
		noteIndex.addFolder(pathName);
		MediaScannerHelper.scanFolder(context, dir);
		return pathName;
	}

	/** True if the note has a title, text, strokes, images or audio. */
	public static boolean hasContent() {
		return (note.title != null && note.title.length() > 0) || (note.fulltext != null && note.fulltext.trim().length() > 0)
			|| !note.strokes.isEmpty() || !note.images.isEmpty() || !note.audioFiles.isEmpty();
	}

	/** Gives up the note being recovered: it is dropped and the temp folder cleared. */
	public static void cancelRecovery() {
		// resetState also deletes the tmp files, including any recovered xml and recordings.
		resetState();
	}

	public static void openEmptyNote() throws IOException {
		// A null path saves the current note if needed and starts a blank one.
		openNoteQuietly(null);
	}

	/**
	 * A URI already inside tmpDir is used directly, with its last path segment as the image name.
	 * Any other file is copied in through importPhoto under a name no image of the note uses.
	 */
	public static synchronized void addImage(String uriString) throws IOException {
		Uri uri = Uri.parse(uriString);
		String name =  uri.getLastPathSegment();
		// create Image Bookmark to display
		if ((uri.getPath().startsWith(tmpDir))) {
			Bookmark image = new Bookmark(name, new Rect(), -1000L, false);
			note.images.add(image);
			imageUris.add(uri);
			note.markModified();
		} else {
			InputStream photoStream = new FileInputStream(new File(uri.getPath()));
			try {
				importPhoto(photoStream, name);
			} catch (IOException e) {
				throw e;
			} finally {
				photoStream.close();
			}
		}
	}

	/**
	 * Prepares an empty tmp file for a new recording and makes it recordFile. Before that the note
	 * is force-saved and cut back to its audio, so the recording lands after the existing audio.
	 * The filename must contain a '.', because the counter is placed before the extension:
	 * "rec.3gp" gives "rec0.3gp", or "rec1.3gp" if that name is in the archive or tmp.
	 */
	public static File createAudioFile(String filename) throws IOException {
		// lock before the class lock, the order in which the recording copy takes them
		synchronized(lock) {
		synchronized(NoteManager.class) {
		saveNote(true, false);
		trimTrailingAudio();

		// generate unused name before adding to archive
		{int i = 0;
		String fName = filename.substring(0, filename.lastIndexOf('.')),
		fSuffix = filename.substring(fName.length());
		while ((fileMap.get(fName + i + fSuffix) != null)
		|| new File(tmpDir, fName + i + fSuffix).exists())
			i++;
		// create recording file
		fName += i + fSuffix;
		File f = new File(tmpDir, fName);
		if (!f.createNewFile())
			throw new IOException("Failed to create audio file: " + f.getName() + ", exists = " + f.exists());
		recordFile = f;
		recordError = false;
		return f;
		}
		}
		}
	}

	/**
	 * Same comparison saveNote uses to decide whether to write.
	 */
	public static boolean hasUnsavedChanges() {
		return note.getModifiedDate().getTime() > openedTime.getTime();
	}

	/**
	 * Only the note's images are checked for the name: "image.png" becomes "image0.png" when
	 * taken; files in tmp are not checked.
	 */
	public static File getImageFile() {
		String filename = uniqueImageName("image.png");
		return new File(tmpDir, filename);
	}

	/**
	 * Moves a note file to a nested path built by reading ';' as '/', and returns the folders from
	 * the top one under notesDir down to the moved item. Example: "a;b;c" becomes notesDir/a/b/c,
	 * returning [a, a/b, a/b/c].
	 */
	public static List unflattenNote(String path) throws IOException {
		File noteFile = new File(notesDir, path);
		File dir = new File(notesDir, path.replace(";", "/"));
		File currentFolder = new File(notesDir);
		// mkdirs returns false when the parent already exists, so that case is let through.
		if (!dir.getParentFile().mkdirs() && !dir.getParentFile().isDirectory())
			throw new IOException("unflatten failed: mkdirs");
		if (!noteFile.renameTo(dir))
			throw new IOException("unflatten failed: renameTo");
		if (dir.isDirectory()) {
			MediaScannerHelper.deleteFolderFromMediaStore(context, noteFile);
			MediaScannerHelper.scanFolder(context, dir);
		}
		else {
			MediaScannerHelper.deleteFromMediaStore(context, noteFile);
			MediaScannerHelper.scanFile(context, dir);
		}
		List<File> folders = new ArrayList<File>();
		for (File parent = dir; (parent != null) && !parent.equals(currentFolder); parent = parent.getParentFile()) {
			folders.add(0, parent);
		}
		return folders;
	}

	/**
	 * recordStopped false keeps the copy thread polling for data until finishRecording is called.
	 */
	public static void startRecording() {
		synchronized(lock) {
		recording = true;
		recordStopped = false;
		recordError = false;
		new Thread(new WriteRecordingTask()).start();
		}
	}

	public static void deleteNote(String path) throws IOException {
		File f = new File(notesDir, path);
		// The index is updated only after the file is really deleted.
		if (f.delete()) {
			noteIndex.deleteNote(f.getAbsolutePath().replace(notesDir, ""));
			MediaScannerHelper.deleteFromMediaStore(context, f);
		} else throw new IOException("deleteNote failed");
	}

	/**
	 * recordStopped is set before taking lock. The copy thread holds lock for its whole run, so
	 * getting it here means the copy has finished. An exact IOException is rethrown as is; any
	 * other type, even an IOException subclass, becomes a new IOException carrying only the class
	 * name.
	 */
	public static void finishRecording() throws IOException {
		recordStopped = true;
		synchronized(lock) {
		if (recordError) {
			recordError = false;
			if (recordException.getClass() == IOException.class)
				throw (IOException)recordException;
			else throw new IOException(recordException.getClass().toString());
		}
		}
	}

	/**
	 * recording: a copy is pending; recordStopped: no more data will arrive; recordError and
	 * recordException: the outcome of the last copy.
	 */
	static boolean recording, recordError, recordStopped = true;
	static Exception recordException = null;
	static File recordFile = null;

	/**
	 * Deletes a folder and its contents depth-first, then removes it from the index and media
	 * store. The root ("") is ignored; a failure in a subfolder throws from the recursive call.
	 */
	public static void deleteFolder(String folderPath) throws IOException {
		if (!folderPath.equals("")) {
			File dir = new File(notesDir, folderPath);
			if (dir.isDirectory()) {
				boolean ok = true;
				for (File child : dir.listFiles())
					if (child.isDirectory())
						deleteFolder(child.getAbsolutePath().replace(notesDir, ""));
					else ok &= child.delete();
				if (!ok)
					throw new IOException("deleteFolder failed to delete files");
				if (dir.delete()) {
					noteIndex.deleteFolder(folderPath);
					MediaScannerHelper.deleteFolderFromMediaStore(context, dir);
				} else  throw new IOException("deleteFolder failed to delete folder");
			} else throw new IOException("deleteFolder failed: not a directory");
		}
	}

	/**
	 * Runs with lock held. First it polls the tmp recording and streams its bytes into a new
	 * archive entry until recording stops and every byte is copied, then pads the entry. The
	 * recorder finalizes its header only after stopping, so the start is then rewritten from the
	 * tmp file. Finally the entry size is corrected and the name is added to the note. Failures
	 * are stored for finishRecording; recording is cleared and the listener called either way.
	 */
	static void writeRecordingFile() {
		synchronized(lock) {
		try {
			RandomAccessFile raf = new RandomAccessFile(noteFile, "rw");
			FileOutputStream out = null;
			byte[] buffer;
			boolean found;
			long originalRecordStart;
			int copied;
			try {
				FileInputStream tmpIn = null;
				try {
					tmpIn = new FileInputStream(recordFile);
					
					// load only a few kb at a time
					buffer = new byte[(int)Math.pow(2, 16)];
					found = false;
					originalRecordStart = Long.MAX_VALUE;
					copied = 0;

					// copy recorded data into the note file until recording has stopped
					while ((copied < recordFile.length()) || !recordStopped) {
						// read an arbitrary amount of bytes from input file
						int len = tmpIn.read(buffer);
						
						// No new data yet: wait 100 ms and poll again.
						if (len <= 0) {
							Thread.sleep(100);
							continue;
						}

						// append a new entry to the archive on the first data
						if (!found) {
							// The entry is created on the first data; its data offset is looked
							// up, and writes go through raf's descriptor starting at that offset.
							Pair<TarArchiveEntry,Long> e = RecordFile.append(noteFile, null, recordFile.getName());
							fileMap.put(recordFile.getName(), e);
							originalRecordStart = RecordFile.find(noteFile, recordFile.getName()).second;
							raf.seek(originalRecordStart);
							out = new FileOutputStream(raf.getFD());
							found = true;
						}
						out.write(buffer, 0, len);
						copied += len;
					}
					
					// pad to 512 byte boundary
					if (out != null) {
						// Pads to a 512-byte block: 1,000 copied bytes give 512 − 488 = 24 zeros.
						// An exact multiple of 512 gets a full block of zeros.
						int i = RecordFile.BLOCK - (copied % RecordFile.BLOCK);
						for (int j = 0; j < i; j++)
							out.write((byte)0);
					}
				} finally {
					if (tmpIn != null)
						tmpIn.close();
					if (out != null) {
						out.getFD().sync();
						out.close();
					}
				}
			} finally {
				raf.close();
			}
				
			if (!found)
				throw new IOException("Recording failed: no data");
				
			// rewrite the beginning of the recording, which was finalized after recording stopped
			boolean mdatFound = false;
			// The tmp file is read again from its start, now with its final header.
			FileInputStream tmpIn = new FileInputStream(recordFile);
			try {
				raf = new RandomAccessFile(noteFile, "rw");
				try {
					raf.seek(originalRecordStart);
					if (!recordFile.getName().endsWith(".wav")) {
						long recordStart = Long.MAX_VALUE;
						int len;
						do {
							int read = tmpIn.read(buffer, 0, buffer.length);
							// copy everything up to the mdat atom
							len = 0;
							// Scans the chunk for the four bytes "mdat". At a match at position
							// len, everything before it is written and recordStart = len − 4, the
							// start of the atom's size field. Example: "mdat" at 28 gives
							// recordStart 24 and writes bytes 0–27. With no match the whole chunk
							// is written.
							while (true) {
								if (len > read) {
									len = read;
									break;
								}
								if ((len + 4) <= buffer.length
								&& new String(buffer, len, 4).equals("mdat")) {
									mdatFound = true;
									recordStart = len - 4;
									break;
								}
								len++;
							}
							if (len > 0)
								raf.write(buffer, 0, len);
						} while (!mdatFound && (len > 0));

						// skip the mdat contents and copy the atoms after it
						if (mdatFound) {
							// Moving the channel also moves tmpIn, since they share a position.
							// The first 4 bytes read there are the big-endian mdat size.
							FileChannel c = tmpIn.getChannel();
							c.position(recordStart);

							// determine size of mdat contents
							ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
							if (c.read(bb) > 0) {
								bb.position(0);
								long mdatSize = Mp4Faststart.toUnsignedLong(bb.order(ByteOrder.BIG_ENDIAN).asIntBuffer().get());
								// Both sides jump past mdat, so the audio samples copied earlier
								// stay and only the trailing atoms are rewritten.
								c.position(recordStart + mdatSize);
								raf.seek(recordStart + originalRecordStart + mdatSize);

								while ((len = tmpIn.read(buffer)) > 0)
									raf.write(buffer, 0, len);
							}
						}
					} else {
						// rewrite the wav header
						tmpIn.read(buffer, 0, AudioFormatInfo.ADPCM_HEADER_SIZE);
						// For wav only the fixed-size header is replaced with its final version.
						raf.write(buffer, 0, AudioFormatInfo.ADPCM_HEADER_SIZE);
					}
				} finally {
					// Synced before closing so the rewritten header is on disk.
					raf.getFD().sync();
					raf.close();
				}
			} finally {
				tmpIn.close();
			}

			// correct size in the entry header
			{Pair<TarArchiveEntry,Long> e = RecordFile.find(noteFile, recordFile.getName());
			// The size is the copied byte count, without the padding.
			e.first.setSize(copied);
			RecordFile.updateHeader(noteFile, recordFile.getName(), e.first);
			
			RecordFile.dump(noteFile);
				
			// Class lock first, then the note's monitor, the same order saveNote takes them; the
			// name enters the note only after its data is complete.
			synchronized (NoteManager.class) {
			synchronized (note) {
				note.audioFiles.add(recordFile.getName());
				audioFiles.add(new AudioEntry(noteFile.getAbsolutePath(), e.second, e.first.getSize(), recordFile.getName()));
			}}}
		} catch (Exception e) {
			// Kept for finishRecording, which reports it once.
			recordException = e;
			recordError = true;
		}
		// recoverNote polls this flag while waiting for the copy.
		recording = false;
		recordFile = null;

		if ((listener != null) && !loading)
			listener.onRecordingWritten(recordError);
		}
	}
	
	public static void saveCurrent() throws IOException {
		// Writes only if the note changed since it was opened or last saved.
		saveNote(false, false);
	}

	// appends a counter to the name until no image of the note uses it
	private static synchronized String uniqueImageName(String filename) {
		// The text up to the last dot is the base and the rest, dot included, the extension. Each
		// clash tries the next counter and rescans: "photo.jpg" becomes "photo0.jpg", then
		// "photo1.jpg".
		String name = filename.replaceFirst("[.][^.]+$", "");
		String ext = filename.substring(name.length());
		boolean loop = false;
		int n = 0;
		while (!loop) {
			loop = true;
			for (Bookmark i : note.images)
				if (i.filename.equals(filename)) {
					loop = false;
					filename = name + n + ext;
					n++;
					break;
				}
		}
		return filename;
	}

	private static synchronized String safeFileName(String filename) {
		// New archives are named uniquely inside the current folder.
		return uniqueNoteName(filename, currentDir);
	}

	// checks that a file name resolves to a location within the given folder
	private static boolean isInsideDir(File dir, String name) throws IOException {
		// A null name is treated as outside.
		if (name == null)
			return false;
		// Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
		// "tmp2" from matching "tmp": "../x" resolves outside and gives false.
		String base = dir.getCanonicalPath() + File.separator;
		return new File(dir, name).getCanonicalPath().startsWith(base);
	}

	/**
	 * Deletes the archive and its index and media store entries, then opens a blank note. After
	 * resetState note is null, so openEmptyNote does not save the deleted note again.
	 */
	public static synchronized void deleteCurrentNote() throws IOException {
		if (noteFile != null) {
			if (noteIndex != null)
				noteIndex.deleteNote(noteFile.getAbsolutePath().replace(notesDir, ""));
			noteFile.delete();
			MediaScannerHelper.deleteFromMediaStore(context, noteFile);
		}
		resetState();
		openEmptyNote();
	}
	
	public static boolean isStorageWritable() {
		boolean mExternalStorageAvailable, mExternalStorageWriteable;
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; a read-only mount or any other state gives false.
		if (Environment.MEDIA_MOUNTED.equals(state))
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { // We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		else // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}

	/**
	 * Cuts the archive back to its audio so images and xml can be appended again. end starts at
	 * the lowest offset of any non-audio entry, then is raised to 512 past the padded end of each
	 * audio entry. Example: audio at offset 512, size 1,000, padded to 1,024, with an image at
	 * 2,048: end is max(2,048, 512 + 1,024 + 512) = 2,048, and the cut at 1,536 falls just after
	 * the audio's data. An empty fileMap leaves the file unchanged.
	 */
	private static synchronized void trimTrailingAudio() throws IOException
	{
		long end = Long.MAX_VALUE;
		Map map = new HashMap();

		// find last bit of important data before audio begins
		for (Object name : fileMap.keySet()) {
			if (FileExtensions.isAudioFile((String)name))
				map.put(name, fileMap.get(name));
			else end = Math.min(end, ((Pair<TarArchiveEntry,Long>)fileMap.get(name)).second);
		}
		
		// move note.tar end to the last characters of consecutive audio data
		for (Object name : map.keySet()) {
			// Raises end past the latest audio entry's padded data (plus the 512 that the cut
			// below takes off), so no audio entry that lies after a non-audio entry is cut off.
			Pair<TarArchiveEntry,Long> audio = (Pair<TarArchiveEntry,Long>)map.get(name);
			end = Math.max(end, audio.second + RecordFile.padded(audio.first.getSize()) + RecordFile.BLOCK);
		}

		// truncate note.tar file after last real audio file
		if (end < Long.MAX_VALUE) {
			RandomAccessFile raf = new RandomAccessFile(noteFile, "rw");
			try {
				// end is a data offset, or 512 past the last audio. Cutting at end - 512 also drops
				// the 512 bytes just before it, so the entry that starts there is removed along
				// with its data.
				raf.getChannel().truncate(end - RecordFile.BLOCK);
				// Flushed to disk before fileMap forgets the cut entries.
				raf.getChannel().force(true);
				// Only audio entries remain in the file, so the map is narrowed to match.
				fileMap = map;
			} finally {
				raf.close();
			}
		}
	}

	/**
	 * Drops the open note and all derived state, then empties tmpDir, ignoring errors. fileMap is
	 * cleared in place, not replaced.
	 */
	private static synchronized void resetState() {
		note = null;
		noteFile = null;
		pdfUri = null;
		xmlFile = null;
		if (fileMap != null)
			fileMap.clear();
		audioFiles.clear();
		imageUris.clear();
		
		try {
			clearTmpDir();
		} catch (Exception e) {}
	}

	/**
	 * Deletes only the files directly inside tmpDir. A missing or unreadable folder makes
	 * listFiles return null, reported as an IOException.
	 */
	private static synchronized void clearTmpDir() throws IOException {
		try {
			for (File f : new File(tmpDir).listFiles())
				f.delete();
		} catch (NullPointerException e) {
			throw new IOException("SD Card Unreadable");
		}
	}
}
