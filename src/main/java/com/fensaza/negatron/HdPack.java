package com.fensaza.negatron;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installer for HD texture packs.
 *
 * Only {@code omt/<database>/<id>.png}, {@code png/<name>.png} and
 * {@code grn/<model>_<n>.png} pictures are taken from the zip; every other
 * file is left out. Everything lands in {@code <data>/hd}. The zip is first
 * unpacked into {@code hd.import} and only then swapped in by renames, with
 * the old pack kept in {@code hd.previous} until the new one is in place.
 */
final class HdPack {

	/**
	 * Folder name under the data directory; the ".import" and ".previous" work folders are built
	 * from it.
	 */
	static final String DIR = "hd";

	interface Progress {
		/** 0..1000. */
		void at(int permille);
	}

	static final class Result {
		int omt;
		int png;
		/** GRN replacements ({@code grn/<model>_<n>.png}). */
		int grn;
		/** Entries left out: files that aren't pack pictures, or that would land outside the pack folder. */
		int skipped;
		/** When set, nothing was installed and this is why. */
		String error;

		String message() {
			if (error != null) return error;
			return "HD texture pack installed: " + omt + " omt, " + png + " png and "
				+ grn + " model pictures"
				+ (skipped > 0 ? " (" + skipped + " other files left out)" : "") + ".";
		}
	}

	/** Number of installed pictures. */
	static int count(File data) {
		// A null data directory counts as an empty pack.
		if (data == null) return 0;
		// If another operation holds the lock, count the current folder without recovery, which
		// may miss a pack that is mid-swap.
		if (!operation.tryLock()) return countPng(new File(data, DIR), 0);
		try {
			// A failed restore still yields a count of whatever is in place.
			try { recover(data); } catch (IOException e) { /* count anyway */ }
			return countPng(new File(data, DIR), 0);
		} finally {
			operation.unlock();
		}
	}

	/**
	 * Returns false, doing nothing, while an install or another removal holds the lock.
	 */
	static boolean remove(File data) {
		if (data == null || !operation.tryLock()) return false;
		try {
			// The backup goes first so recovery can't later rename it back into "hd".
			return deleteTree(new File(data, DIR + ".previous")) && deleteTree(new File(data, DIR));
		} finally {
			operation.unlock();
		}
	}

	/** Serializes installs, removals and recovery so their renames don't interleave. */
	private static final ReentrantLock operation = new ReentrantLock();

	/**
	 * @param total size of the zip in bytes, for the progress bar
	 */
	static Result install(Context ctx, Uri pack, File data, long total, Progress progress) {
		try {
			InputStream in = ctx.getContentResolver().openInputStream(pack);
			if (in == null) throw new IOException("can't open the file");
			return install(in, data, total, progress);
		} catch (IOException | SecurityException e) {
			Result r = new Result();
			r.error = "Couldn't install the pack: " + e.getMessage();
			return r;
		}
	}

	/** Per-picture size limit. */
	private static final long MAX_ENTRY = 256L * 1024 * 1024;
	/** Don't start an entry unless this much space remains after it lands. */
	private static final long SPACE_MARGIN = 64L * 1024 * 1024;

	static Result install(InputStream in, File data, long total, Progress progress) {
		Result r = new Result();
		File tmp = new File(data, DIR + ".import");
		File dst = new File(data, DIR);
		long[] done = {0};
		long[] last = {0};
		// Locked before the try, so the finally never unlocks a lock that was not taken.
		operation.lock();
		try (InputStream source = in) {
			// Restores an interrupted swap first, so the backup below is the real previous pack.
			recover(data);
			if (!deleteTree(tmp)) throw new IOException("could not clear the temporary pack");
			InputStream counted = new FilterInputStream(source) {
				@Override public int read() throws IOException {
					int b = super.read();
					if (b >= 0) tick(1);
					return b;
				}
				@Override public int read(byte[] buffer, int off, int len) throws IOException {
					int n = super.read(buffer, off, len);
					if (n > 0) tick(n);
					return n;
				}
				private void tick(long n) {
					done[0] += n;
					// Reports at most once per MiB read and never 1000 before the end; 5 MB read
					// of a 10 MB zip gives 500.
					if (total > 0 && done[0] - last[0] > (1 << 20)) {
						last[0] = done[0];
						progress.at((int) Math.min(999, done[0] * 1000 / total));
					}
				}
			};
			Set<String> seen = new HashSet<>();
			byte[] buf = new byte[256 * 1024];
			// The trailing separator keeps a sibling such as "hd.import2" from passing the prefix
			// test.
			String tmpRoot = tmp.getCanonicalPath() + File.separator;
			try (ZipInputStream zip = new ZipInputStream(counted)) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
					if (e.isDirectory()) continue;
					String rel = packPath(e.getName());
					if (rel == null) { r.skipped++; continue; }
					/* names differing only by case would collide on
					 * case-insensitive storage, so compare them lowercased */
					if (!seen.add(rel.toLowerCase(Locale.ROOT))) {
						throw new IOException("duplicate picture: " + rel);
					}
					File f = new File(tmp, rel);
					/* never write above .import (a crafted name like sub/../../x) */
					if (!f.getCanonicalPath().startsWith(tmpRoot)) { r.skipped++; continue; }
					File parent = f.getParentFile();
					if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
						throw new IOException("could not create the pack folder");
					}
					long written = 0;
					try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f), 256 * 1024)) {
						for (int n; (n = zip.read(buf)) != -1; ) {
							written += n;
							// Counted before writing, so an oversized picture leaves a partial
							// file that the final cleanup removes.
							if (written > MAX_ENTRY) throw new IOException("picture exceeds 256 MB: " + rel);
							/* keep a margin of free space on the data volume */
							if (data.getUsableSpace() < n + SPACE_MARGIN) {
								throw new IOException("not enough free space for the expanded pack");
							}
							out.write(buf, 0, n);
						}
					}
					if (rel.startsWith("omt/")) r.omt++;
					else if (rel.startsWith("png/")) r.png++;
					else r.grn++;
				}
			}
			// An empty result leaves the installed pack untouched; the import folder is still
			// cleared.
			if (r.omt + r.png + r.grn == 0) {
				r.error = "That zip isn't an HD texture pack: no omt/<database>/<id>.png, png/<name>.png or grn/<model>_<n>.png pictures in it.";
			} else {
				publish(tmp, dst, new File(data, DIR + ".previous"));
			}
		} catch (IOException | SecurityException e) {
			r.error = "Couldn't install the pack: " + e.getMessage();
		} finally {
			try {
				// Always runs, so a failed or rejected install never leaves "hd.import" behind.
				deleteTree(tmp);
			} finally {
				operation.unlock();
			}
		}
		// Sent even on error, so a progress bar always finishes.
		progress.at(1000);
		return r;
	}

	/**
	 * Map a zip entry to its path inside the pack. Null for entries that
	 * aren't pack pictures or whose names are unsafe.
	 */
	static String packPath(String entry) {
		if (entry == null || entry.isEmpty()) return null;
		entry = entry.replace('\\', '/');
		if (entry.startsWith("/") || entry.endsWith("/")) return null;
		// The -1 limit keeps empty segments, so "a//b.png" is rejected below.
		String[] part = entry.split("/", -1);
		for (String s : part) {
			if (s.isEmpty() || s.equals(".") || s.equals("..") || s.indexOf(':') >= 0) return null;
		}
		String name = part[part.length - 1];
		String lower = name.toLowerCase(Locale.ROOT);
		if (!lower.endsWith(".png") || lower.length() <= 4) return null;
		String stem = name.substring(0, name.length() - 4);
		// Only the last folders count, so "Pack/OMT/Foo/12.PNG" becomes "omt/foo/12.png".
		if (part.length >= 3 && part[part.length - 3].equalsIgnoreCase("omt")
			&& stem.matches("\\d+") && !part[part.length - 2].isEmpty()) {
			return "omt/" + part[part.length - 2].toLowerCase(Locale.ROOT) + "/" + stem + ".png";
		}
		if (part.length >= 2 && part[part.length - 2].equalsIgnoreCase("png")) {
			return "png/" + stem + ".png";
		}
		/* GRN pictures are named <model>_<n> */
		if (part.length >= 2 && part[part.length - 2].equalsIgnoreCase("grn")
			&& stem.matches(".+_\\d+")) {
			return "grn/" + stem + ".png";
		}
		return null;
	}

	/** Restore the previous pack if an interrupted swap left only the backup. */
	private static void recover(File data) throws IOException {
		File dst = new File(data, DIR);
		File prev = new File(data, DIR + ".previous");
		// Only when the backup exists and "hd" is missing; otherwise the backup is left alone.
		if (prev.exists() && !dst.exists() && !prev.renameTo(dst)) {
			throw new IOException("could not restore the previous pack");
		}
	}

	/** Replace the installed pack only once the zip read back clean. */
	static void publish(File tmp, File dst, File prev) throws IOException {
		// Order matters: clear the backup, move the old pack aside, move the new one in, and only
		// then drop the backup.
		if (!deleteTree(prev)) {
			throw new IOException("could not clear the previous pack backup");
		}
		boolean hadPack = dst.exists();
		if (hadPack && !dst.renameTo(prev)) {
			throw new IOException("could not back up the installed pack");
		}
		if (!tmp.renameTo(dst)) {
			if (hadPack && !prev.renameTo(dst)) {
				throw new IOException("could not restore the old pack; it is kept in hd.previous");
			}
			throw new IOException("could not move the pictures into place; old pack kept");
		}
		// A failure here is ignored; "hd" is already in place, so recovery leaves the leftover
		// backup alone.
		deleteTree(prev);
	}

	private static int countPng(File dir, int depth) {
		File[] files = dir.listFiles();
		if (files == null) return 0;
		int n = 0;
		for (File f : files) {
			if (f.isDirectory()) {
				/* depth is capped so a directory loop can't recurse forever */
				if (depth < 3) n += countPng(f, depth + 1);
			} else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".png")) n++;
		}
		return n;
	}

	/** Delete f and everything under it. Returns whether f is gone. */
	static boolean deleteTree(File f) {
		if (!f.exists()) return true;
		File[] c = f.listFiles();
		if (c != null) for (File k : c) {
			// Stops at the first failure and leaves the rest in place.
			if (!deleteTree(k)) return false;
		}
		return f.delete();
	}
}
