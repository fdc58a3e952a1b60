/*
 * Extracts zip content into destDir from one source picked by the constructor: a single file path,
 * a list of file paths, or an InputStream. Every constructor creates destDir first. For file
 * sources, extract indexes each entry's uncompressed and compressed size with ZipFile before
 * streaming entries through ZipInputStream. It writes each file under destDir and skips entries
 * that resolve outside it. It reports progress in compressed-byte units against the sum of the
 * sources' available() counts. Failure paths call setEnabled(true) on the ToggleState singleton
 * before rethrowing; the success path leaves it unchanged.
 */
package com.dorritec.polnav.mobile.comm;

import com.dorritec.polnav.mobile.manager.ToggleState;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipExtractor
{
    private String zipPath = null;
    private List<String> zipPaths = null;
    private InputStream inputStream = null;
    private final String destDir;
    /**
     * One copy buffer is shared by every extract call on this instance, so two calls must not run
     * at the same time.
     */
    private final byte[] buffer = new byte[2048];
    /**
     * Keyed by entry name. When archives in a list share a name, the later archive's size replaces
     * the earlier one. These tables are filled only for file sources and are never cleared between
     * calls.
     */
    private final Hashtable<String, Long> entrySizes = new Hashtable<>();
    private final Hashtable<String, Long> compressedSizes = new Hashtable<>();
    
    public interface ProgressListener2
    {
        void onProgress(long progress, long total);
    }
    
    public ZipExtractor(String zipPath, String destDir)
    {
        this.zipPath = zipPath;
        this.destDir = destDir;
        this.createDirectory("");
    }
    
    private void createDirectory(String path)
    {
        // The path is appended with no separator, so destDir must end with one. For example,
        // "/data/out" plus "maps/" yields "/data/outmaps/".
        File file = new File(this.destDir + path);
        if (!file.exists() || !file.isDirectory())
        {
            file.mkdirs();
        }
    }
    
    /**
     * Canonical paths resolve ".." and symlinks, so an entry like "../x" resolves above destDir
     * and is rejected. The added trailing separator stops "/data/out2/x" from passing as inside
     * "/data/out".
     */
    private boolean isInsideDestDir(File file) throws IOException
    {
        String base = new File(this.destDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
    
    /**
     * Does nothing for null and ignores any failure to close.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c == null) {
            return;
        }
        try {
            c.close();
        }
        catch (IOException ignored) {
        }
    }
    
    public boolean extractAll() throws Exception {
		return extract(null);
	}
    
    /**
     * A null progressListener turns off all progress callbacks.
     */
    public boolean extract(ProgressListener2 progressListener) throws Exception
    {
    	ToggleState ts = ToggleState.getInstance();

        ZipInputStream zis = null;
        Iterator<FileInputStream> fisIter = null;
        long totalBytes;
        long bytesRead;
        try {
            if (this.zipPath != null) {
                // ZipFile reads the central directory, which gives sizes that ZipInputStream may
                // report as -1 when an entry stores them after its data.
                ZipFile zipFile = new ZipFile(this.zipPath);
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();
                    this.entrySizes.put(entry.getName(), entry.getSize());
                    this.compressedSizes.put(entry.getName(), entry.getCompressedSize());
                }
                zipFile.close();
                FileInputStream fileInStream = new FileInputStream(this.zipPath);
                // The total is the archive's byte count as reported by available().
                totalBytes = fileInStream.available();
                zis = new ZipInputStream(fileInStream);
            }
            else {
                if (this.zipPaths != null) {
                    final List<FileInputStream> fisList = new ArrayList<FileInputStream>();
                    totalBytes = 0L;
                    final Iterator<String> iter = this.zipPaths.iterator();
                    while (iter.hasNext()) {
                        final String zipPath = iter.next();
                        ZipFile zipFile2 = null;
                        try {
                            zipFile2 = new ZipFile(zipPath);
                            final Enumeration<? extends ZipEntry> entries2 = zipFile2.entries();
                            while (entries2.hasMoreElements()) {
                                final ZipEntry entry2 = entries2.nextElement();
                                this.entrySizes.put(entry2.getName(), entry2.getSize());
                                this.compressedSizes.put(entry2.getName(), entry2.getCompressedSize());
                            }
                            zipFile2.close();
                            final FileInputStream fis = new FileInputStream(zipPath);
                            fisList.add(fis);
                            totalBytes += fis.available();
                        }
                        catch (Exception e) {
                            // Closes this archive and every stream opened so far before
                            // rethrowing.
                            closeQuietly(zipFile2);
                            for (FileInputStream opened : fisList) {
                                closeQuietly(opened);
                            }
                            ts.setEnabled(true);
                            throw e;
                        }
                    }
                    // The archives are read one after another, in list order, each through its own ZipInputStream.
                    fisIter = fisList.iterator();
                    // The SequenceInputStream is used only when the list is empty; it reads
                    // nothing, so the loop ends at once.
                    zis = new ZipInputStream(fisIter.hasNext() ? fisIter.next() : new SequenceInputStream(Collections.enumeration(fisList)));
                }
                else if (this.inputStream != null) {
                    // For a generic stream, available() is only an estimate of the bytes readable
                    // without blocking, so the total can differ from the archive size.
                    totalBytes = this.inputStream.available();
                    zis = new ZipInputStream(this.inputStream);
                }
                else {
                    totalBytes = 0L;
                }
            }
            bytesRead = 0L;
            FileOutputStream fileOutputStream = null;
            BufferedOutputStream bos = null;
            ZipEntry ze;
            // The loop keeps going while the current stream yields entries or more archives
            // remain. A null entry with archives left switches to the next stream.
            while ((ze = zis.getNextEntry()) != null || (fisIter != null && fisIter.hasNext())) {
                if (ze == null) {
                    // Closing the ZipInputStream also closes its FileInputStream.
                    zis.close();
                    zis = new ZipInputStream(fisIter.next());
                    continue;
                }
                if (ze.isDirectory()) {
                    // skip entries that would land outside the destination directory
                    if (this.isInsideDestDir(new File(this.destDir + ze.getName()))) {
                        this.createDirectory(ze.getName());
                    }
                }
                else {
                    try {
                        final File file = new File(this.destDir + ze.getName());
                        // skip entries that would land outside the destination directory
                        if (!this.isInsideDestDir(file)) {
                            // This continue still runs the finally block, so skipped entries are
                            // closed and progress is reported.
                            continue;
                        }
                        // The parent directories are created because a file entry can come before
                        // its directory entry.
                        if (!file.exists()) {
                            new File(file.getParent()).mkdirs();
                            file.createNewFile();
                        }
                        // FileOutputStream truncates a file that already exists, so earlier
                        // content is overwritten.
                        fileOutputStream = new FileOutputStream(file);
                        bos = new BufferedOutputStream(fileOutputStream, this.buffer.length);
                        
                        long entrySize = ze.getSize();
                        long compressedSize = ze.getCompressedSize();
                        
                        // Sizes unknown in the local header (-1) are looked up by name in the
                        // index. A stream source has an empty index, so -1 stays.
                        if (entrySize == -1L && !this.entrySizes.isEmpty()) {
                            entrySize = this.entrySizes.get(ze.getName());
                        }
                        if (compressedSize == -1L && !this.compressedSizes.isEmpty()) {
                            compressedSize = this.compressedSizes.get(ze.getName());
                        }
                        
                        int len;
                        while ((len = zis.read(this.buffer)) != -1) {
                            bos.write(this.buffer, 0, len);
                            if (progressListener != null) {
                                // progress is counted in compressed bytes, scaled from the bytes written
                                bytesRead = (long) (bytesRead + (float) len / entrySize * compressedSize);
                                progressListener.onProgress(bytesRead, totalBytes);
                            }
                        }
                    }
                    catch (Exception e) {
                        ts.setEnabled(true);
                        throw e;
                    }
                    finally {
                        // Runs after each file entry, including skipped ones. It closes the
                        // output, then closeEntry moves the stream past any unread data of the
                        // entry, and a progress update follows.
                        try {
                            if (bos != null) {
                                bos.flush();
                                bos.close();
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.flush();
                                fileOutputStream.close();
                            }
                            zis.closeEntry();
                            if (progressListener != null) {
                                progressListener.onProgress(bytesRead, totalBytes);
                            }
                        }
                        catch (IOException e) {
                            ts.setEnabled(true);
                            throw e;
                        }
                    }
                }
            }
            // A final report is sent even when there were no entries.
            if (progressListener != null) {
                progressListener.onProgress(bytesRead, totalBytes);
            }
            return true;
        }
        catch (Exception e) {
            ts.setEnabled(true);
            throw e;
        }
        finally {
            // Closes the streams of archives never reached, e.g. after a failure partway through
            // the list.
            while (fisIter != null && fisIter.hasNext()) {
                closeQuietly(fisIter.next());
            }
            // Closing zis also closes the current source stream. An IOException here propagates
            // even after a successful extraction and replaces the return value.
            if (zis != null) {
                try {
                    zis.close();
                }
                catch (IOException e2) {
                    ts.setEnabled(true);
                    throw e2;
                }
            }
        }
    }

	public ZipExtractor(InputStream is, String destDir) {
		this.inputStream = is;
		this.destDir = destDir;
        this.createDirectory("");
	}

	/**
	 * Keeps the list reference as given. List order sets extraction order, so a later archive
	 * overwrites files of the same name from an earlier one.
	 */
	public ZipExtractor(List<String> zipPaths2, String destDir) {
		this.zipPaths = zipPaths2;
		this.destDir = destDir;
        this.createDirectory("");
	}
}
