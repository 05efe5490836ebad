/*
 * Manages files under StorageConfig.cloudWindowDir, each addressed as a type subfolder plus a file
 * name, and unpacks zip archives. readFile, deleteFile and renameFile build paths as
 * cloudWindowDir/fileType/fileName, while fileExists also tries a .png suffix. deleteRecursively
 * and clearDirectory call each other to empty and remove a tree. unzip scans an archive once to
 * set an overwrite flag, then reopens it and hands the stream to extractZip, which skips entries
 * with spaces or paths outside the target folder.
 */
package com.ixritec.machtalk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    /**
     * 计算文件夹下所有文件的个数
     * @param path 文件夹路径
     * @param includeDirectories 是否把子文件夹本身计入数量
     * @return 文件或文件夹的数量总和
     */
    public static long countFiles(File path, boolean includeDirectories) {
        // listFiles returns null for a plain file or an unreadable folder, so that case counts as
        // 0.
        File[] files = path.listFiles();
        if(files == null) {
            return 0;
        }

        // Starts with every direct entry, folders included. For each folder the recursion adds its
        // contents and, when folders are not wanted, subtracts the one already counted. Example: 2
        // files plus a subfolder of 3 files gives 3 + 3 = 6, or 5 without folders.
        long count = files.length;
        for(File f : files) {
            if(f.isDirectory()) {
                count+=countFiles(f, includeDirectories);
                if (!includeDirectories) {
                    count--;
                }
            }
        }

        return count;
    }

    public static String readFile(String fileType, String fileName) {
        String result = "";
        // Returns null when the file is not found. Any exception while reading leaves the empty
        // string as the result.
        if (!fileExists(fileType, fileName)) {
            return null;
        }
        try {
            FileInputStream fis = new FileInputStream(StorageConfig.cloudWindowDir 
                    + File.separator + fileType + File.separator + fileName);
            // available() is taken as the file size and read is called once; the bytes are then
            // decoded as UTF-8.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            result = new String(buffer, "UTF-8");
            fis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static boolean fileExists(String fileType, String fileName) {
        String dir = StorageConfig.cloudWindowDir;
        
        if (fileName == null) {
            return false;
        }
        
        // With a null fileType the first lookup is made directly in cloudWindowDir.
        if (fileType != null) {
            dir += File.separator + fileType;
        }
        
        File file = new File(dir, fileName);
        if (file.exists()) {
            return true;
        }
        
        // This lookup always appends fileType, so it only differs from the first when fileType is
        // null.
        file = new File(StorageConfig.cloudWindowDir + File.separator + fileType, fileName);
        if (file.exists()) {
            return true;
        }
        
        // 未带.png后缀时再按.png文件查找
        if (!fileName.contains(".png")) {
            // For example, "icon" is also found as icon.png. Names already containing ".png"
            // anywhere skip this step.
            file = new File(StorageConfig.cloudWindowDir + File.separator + fileType, fileName + ".png");
            if (file.exists()) {
                return true;
            }
        }
        
        return false;
    }

    public static void deleteFile(String fileType, String fileName) {
        // Does nothing when the entry is missing. deleteRecursively handles both a single file and
        // a folder tree.
        File file = new File(StorageConfig.cloudWindowDir + File.separator + fileType, fileName);
        if(file.exists()) {
            deleteRecursively(StorageConfig.cloudWindowDir  + File.separator + fileType  
                    + File.separator +fileName);
        }
    }
    
    public static void renameFile(String fileType, String srcFileName, String destFileName) {

        File file = new File(StorageConfig.cloudWindowDir + File.separator + fileType, srcFileName);

        if(file.exists()) {
            File newFile = new File(StorageConfig.cloudWindowDir + File.separator + fileType, destFileName);
            // The source path is deleted only after renameTo succeeded, so a failed rename keeps
            // the source and its data.
            if (file.renameTo(newFile)) {
                deleteRecursively(StorageConfig.cloudWindowDir  + File.separator + fileType  
                        + File.separator +srcFileName);
            }
        }
    }
    
    public static void deleteRecursively(String filePath) {
        try {
            // The folder is emptied first because File.delete cannot remove a non-empty directory.
            // For a plain file clearDirectory returns false and delete removes the file.
            clearDirectory(filePath);
            File file = new File(filePath);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns false for a missing path or a plain file. Otherwise it returns true only if at least
     * one subfolder was found.
     */
    public static boolean clearDirectory(String filePath) {
        File directory = new File(filePath);

        if (!directory.exists()) {
            return false;
        }

        if (!directory.isDirectory()) {
            return false;
        }

        boolean flag = false;
        String[] listFiles = directory.list();
        for (String listFile : listFiles) {
            File retFile;
            // Avoids doubling the separator when the caller passed a trailing one.
            if (filePath.endsWith(File.separator)) {
                retFile = new File(filePath + listFile);
            } else {
                retFile = new File(filePath + File.separator + listFile);
            }
            if (retFile.isFile()) {
                retFile.delete();
            }
            if (retFile.isDirectory()) {
                // deleteRecursively clears the subfolder again before deleting it, so the subtree
                // is walked twice with the same outcome.
                clearDirectory(filePath + "/" + listFile);
                deleteRecursively(filePath + "/" + listFile);
                flag = true;
            }
        }
        return flag;
    }
    
    public static void unzip(String zipFile, String targetDir) throws IOException {
    	LogUtil.info("unzip file:"+zipFile);
    	InputStream input = new FileInputStream(zipFile);
    	ZipInputStream zipInput = new ZipInputStream(input);
		ZipEntry ze;
		// overwrite stays true unless some entry name contains index.html outside a help/ path. In
		// that case the scan stops at the first match. The scan's stream is closed either way.
		boolean overwrite = true;
		try {
			while ((ze = zipInput.getNextEntry()) != null) {
				String filename = ze.getName();
				if (filename != null && filename.contains("index.html") && !filename.contains("help/")) {
					overwrite = false;
					break;
				}
			}
		} finally {
			zipInput.close();
		}
		// Reopens the archive from the start, since the first stream was consumed by the scan.
		extractZip(new FileInputStream(zipFile), targetDir, overwrite);
    }

    private static boolean isInsideDir(String dir, File file) throws IOException {
        // Both paths are made canonical so ".." segments and links are resolved before the prefix
        // test. Adding the separator keeps /out2/x from passing as inside /out.
        String base = new File(dir + File.separator).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    public static void extractZip(InputStream input, String targetDir, boolean overwrite) {
        long time=System.currentTimeMillis();
        File targetDirFile = new File(targetDir);

        if (!targetDirFile.exists()) {
        	 // The mkdirs result is only logged; if the folder could not be made, later file
        	 // creation fails per entry.
        	 boolean isDir = targetDirFile.mkdirs();
        	 LogUtil.warn("create zip output folder["+targetDir+"]:"+isDir);
        }

        ZipInputStream zipInput = null;

        try {
            zipInput = new ZipInputStream(input);

            ZipEntry zipEntry = null;

            while( (zipEntry = zipInput.getNextEntry()) != null) {
                String filename = zipEntry.getName();
            
                // Entries whose names contain a space are skipped, not extracted.
                if (filename.contains(" ")) {
                    LogUtil.warn(filename+" is forbidden for file name. White space should not in file name.");
                    continue;
                }
                // An entry such as ../x resolves outside targetDir and is skipped.
                if (!isInsideDir(targetDir, new File(targetDir + File.separator + filename))) {
                    LogUtil.warn(filename+" is forbidden for file name. Entry must stay inside the output folder.");
                    continue;
                }
                if (filename.contains(File.separator)) {  // 创建文件夹
                    // Creates every folder on the path: a/b/c.txt makes targetDir/a/b, so entries
                    // need no directory entries of their own.
                    String dirName = filename.substring(0, filename.lastIndexOf(File.separator));
                    File dirFile = new File(targetDir + File.separator + dirName);
                    dirFile.mkdirs();
                }
                if (zipEntry.isDirectory()) {
                    // Directory entry names end with a slash, which is cut off before mkdirs.
                    String dirName = filename.substring(0, filename.length() - 1);                
                    File dirFile = new File(targetDir + File.separator + dirName);
                    dirFile.mkdirs();
                } else {
                	File file = new File(targetDir + File.separator + filename);
                	if (!overwrite && file.exists()) {
                	    continue;
                	}
                	try {
                		// An existing file is kept when overwrite is false; otherwise it is deleted
                		// and recreated so the output starts empty. A failure to create the file
                		// skips the entry.
                		if (!file.createNewFile()) {
                			file.delete();
                			file.createNewFile();
                		}
                	} catch (IOException e) {
                	    LogUtil.warn(filename+" can not unzip from zip file, please check!");
                	    continue;
                    }
                	
                    FileOutputStream output = new FileOutputStream(file);
                    int count = 0;
                    byte[] buffer = new byte[1024];

                    // read returns only bytes of the current entry and ends at its end, so this
                    // loop copies one entry in chunks of 1024 bytes.
                    try {
                        while ( (count = zipInput.read(buffer)) > 0) {
                            output.write(buffer, 0, count);
                            output.flush();
                        }
                    } finally {
                        output.close();
                    }
                }
            }
            LogUtil.info("unzip consume time:" + (System.currentTimeMillis() - time) + "ms");
        } catch (FileNotFoundException e) {
            LogUtil.warn("file unzip failure:file not found");
            e.printStackTrace();
        } catch (IOException e) {
            LogUtil.warn("file unzip failure:file io exception");
            e.printStackTrace();
        } finally {
            // Closing zipInput also closes the input stream passed in by the caller.
            if (zipInput != null) {
                try {
                    zipInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
