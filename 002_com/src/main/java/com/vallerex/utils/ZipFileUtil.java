/*
 * Extracts zip archives into a folder and builds zip archives from files and folders. unzipFile is
 * synchronized, checks each entry's target with checkInside before creating it, and deletes the
 * archive afterwards whether or not extraction worked. toZip opens the output and hands each
 * listed item to compress, which recurses through folders and copies file bytes through a buffer
 * of its own for each file. Failures are reported as false rather than thrown.
 */
package com.vallerex.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

public class ZipFileUtil {

    /**
     * Not used by compress, which gives each file copy a buffer of the same size of its own.
     */
    public static final byte buf[]=new byte[1024];

    /**
     * 解压缩文件 ！该方法中会删除源文件
     */
    public synchronized static boolean unzipFile(String zipPath, String descDir) {
        boolean flag = false;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            // Set true once the archive opens; any later exception sets it back to false.
            flag = true;
            Enumeration<?> entries = zipFile.entries();
            File outFile = null;
            byte[] buffer = new byte[1024 * 1024];
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) { //创建文件夹
                    String entryDir = descDir + File.separator + entry.getName();
                    File dir = new File(entryDir.trim());
                    // Checked against descDir before mkdirs, so a name containing .. cannot create
                    // folders outside it.
                    checkInside(descDir, dir);
                    dir.mkdirs();
                    continue;
                } else {   //复制文件
                    // Parent folders are not created here, so a file's folder must already exist
                    // or come as an earlier directory entry. Otherwise the stream constructor
                    // throws and the whole unzip returns false.
                    outFile = new File(descDir, entry.getName());
                    checkInside(descDir, outFile);
                    OutputStream out = new FileOutputStream(outFile);
                    OutputStream bos = new BufferedOutputStream(out);
                    BufferedInputStream bis = null;
                    try {
                        bis = new BufferedInputStream(zipFile.getInputStream(entry));
                        int readCount = 0;
                        int cur = 0;
                        // Each pass reads at most 1024 bytes into the start of the buffer and writes
                        // exactly that many.
                        while ((cur = bis.read(buffer, readCount, 1024)) != -1) {
                            bos.write(buffer, readCount, cur);
                        }
                    } finally {
                        if (bis != null) {
                            bis.close();
                        }
                        bos.close();
                    }
                }
            }
            zipFile.close();
        } catch (Exception e) {
            LogUtils.INSTANCE.e("", zipPath + "文件解压失败：" + e.getMessage());
            flag=false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
            // Runs even when the archive could not be opened, so the source file is removed in
            // every case.
            File file = new File(zipPath);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
        return flag;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. Example: with descDir
     * /data/out, entry ../x resolves to /data/x and is rejected. The trailing separator in prefix
     * also rejects /data/outside/x, which a bare prefix of /data/out would accept.
     */
    private static void checkInside(String descDir, File target) throws IOException {
        String basePath = new File(descDir, "").getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("文件路径超出解压目录：" + target.getPath());
        }
    }


    /**
     * 将多个文件压缩成一个zip文件
     * 压缩多个文件或者文件夹成一个zip
     * @param fileList 需要压缩的多个文件或者多个文件夹的集合
     */
    public static boolean toZip( String zipFile,List<File> fileList) {
        FileOutputStream fos1 = null;
        ZipOutputStream zipOut =null;
        boolean ret=false;

        try {
            fos1 = new FileOutputStream(zipFile);
            zipOut = new ZipOutputStream(fos1);
            for (File fileOrDirectory : fileList) {
                LogUtils.INSTANCE.i("zip","压缩文件夹-> "+fileOrDirectory.getName());
                // Each listed item goes in at the archive root under its own name, with full paths
                // kept beneath it.
                compress(fileOrDirectory,  zipOut,fileOrDirectory.getName(), true);
            }
            ret=true;
        } catch (Exception e) {
            ret=false;
        } finally {
            try {
                if (zipOut != null) {
                    // Closing the zip stream writes the archive's central directory and also
                    // closes fos1.
                    zipOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * 压缩文件到输出流
     *
     * @param fileOrDirectory ：压缩源文件
     * @param out：压缩输出流
     * @param rootName：压缩的根路径
     * @param isAllPath：是否是完全路径
     */
    @SneakyThrows
    public static void compress(File fileOrDirectory, ZipOutputStream out, String rootName, boolean isAllPath) {
        // @SneakyThrows lets IOException escape unchecked, and toZip's catch turns it into false.
        if (fileOrDirectory.isFile()) {
            LogUtils.INSTANCE.i("zip","添加压缩文件-> "+fileOrDirectory.getName());
            out.putNextEntry(new ZipEntry(rootName));
            FileInputStream in = new FileInputStream(fileOrDirectory);
            byte[] buffer = new byte[buf.length];
            try {
                int len;
                // 读入文件的内容，打包到zip文件
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.closeEntry();
            } finally {
                in.close();
            }
        } else {
            // listFiles returns null for a missing or unreadable path, which is handled like an
            // empty folder: with isAllPath it becomes a lone "name/" entry, otherwise nothing is
            // written.
            File[] files = fileOrDirectory.listFiles();
            if (files == null || files.length == 0) {
                if (isAllPath) {
                    out.putNextEntry(new ZipEntry(rootName + "/"));
                    out.closeEntry();
                }
            } else {
                for (File file : files) {
                    // With isAllPath, a folder logs holding sub/b.txt yields logs/sub/b.txt.
                    // Without it the entry is just b.txt, so equal names in different folders
                    // collide and ZipOutputStream throws on the duplicate.
                    if (isAllPath) {
                        compress(file, out, rootName + "/" + file.getName(), isAllPath);
                    } else {
                        compress(file, out, file.getName(), isAllPath);
                    }
                }
            }
        }
    }

}
