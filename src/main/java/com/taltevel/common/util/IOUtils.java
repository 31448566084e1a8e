/*
 * Static helpers for file, stream, bitmap and private-storage I/O on Android. Reads go from a file
 * or stream through inputStream2Bytes and bytes2String, or through a reader, and come back as
 * bytes, a String or a JSONObject. Writes go to files through several writeFile overloads that
 * append or overwrite. Many methods catch exceptions, print them, and return null, "", 0 or false
 * instead of throwing. The static synchronized methods all lock IOUtils.class, so deletes and
 * makeDIRAndCreateFile never run at the same time as each other.
 */
package com.taltevel.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IOUtils {
	/**
	 * Chunk size for readFile, inputStream2String(InputStream) and inputStreamToString; the other
	 * copy loops use 1024-byte buffers.
	 */
	static final int BUFFER_SIZE = 4096;

	/**
	 * A read-only mount reports a different state, so it gives false.
	 */
	public static boolean isSDcardAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean hasFile(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * A null or empty path gives false, and so does a path that names a directory.
	 */
	public static boolean isFileExist(String filePath) {
		boolean isExist = false;
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			isExist = file.isFile() && file.exists();
		}
		return isExist;
	}

	/**
	 * A null or empty path gives false, and so does a path that names a regular file.
	 */
	public static boolean isDirectoryExist(String filePath) {
		boolean isExist = false;
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			isExist = file.isDirectory() && file.exists();
		}
		return isExist;
	}

	/**
	 * mkdirs also creates missing parents; its result is ignored, so a failure is silent.
	 */
	public static void makeDir(String dir) {
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * The folder is joined by plain concatenation, so it needs a trailing separator. Example:
	 * folder "/a/", name "log", type ".txt" with /a/log.txt and /a/log(1).txt present returns
	 * "log(2)". The returned name leaves out the type.
	 */
	public static String genFileNameWithSuffix(String folderName, String fileName, String type) {
		String wholeFileName = fileName;
		int index = 1;
		File file = new File(folderName + wholeFileName + type);
		while (file.exists()) {
			wholeFileName = fileName + "(" + index + ")";
			file = new File(folderName + wholeFileName + type);
			index++;
		}
		return wholeFileName;
	}

	/**
	 * Four blocks are held back as a margin: 1000 free blocks of 4096 bytes give 996 * 4096 =
	 * 4,079,616. Fewer than four free blocks give a negative result, and any Throwable gives 0.
	 */
	public static long getAvailableBytes() {
		try {
			String storageDirectory = Environment.getExternalStorageDirectory().getPath();
			if (storageDirectory != null) {
				StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
				long usableBlocks = statFs.getAvailableBlocks() - 4L;
				long blockSize = statFs.getBlockSize();
				return blockSize * usableBlocks;
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return 0L;
	}

	/**
	 * Always appends, and always returns 0; failures are only printed.
	 */
	public static int writeFile(File path, String filename, byte[] data) {
		FileOutputStream fos = null;
		File file = new File(path, filename);
		try {
			fos = new FileOutputStream(file, true);
			if (fos != null) {
				fos.write(data);
				fos.flush();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return 0;
	}

	public static int writeFile(File path, String filename, String data) {
		return writeFile(path, filename, data, true);

	}
	/**
	 * isAppend false truncates the file first. The result is 0 whatever happens.
	 */
	public static int writeFile(File path, String filename, String data, boolean isAppend) {
		FileOutputStream fos = null;
		OutputStreamWriter os = null;
		File file = new File(path, filename);
		try {
			fos = new FileOutputStream(file, isAppend);
			os = new OutputStreamWriter(fos, "UTF-8");

			if ((fos != null) && (os != null)) {
				os.write(data);
				fos.flush();
				// The writer's flush pushes its encoded bytes into the file stream; only the file
				// stream is closed afterwards.
				os.flush();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;

	}

	/**
	 * Returns null when the file is missing or reading fails, and an empty array for an empty
	 * file.
	 */
	public static byte[] readFile(File path, String filename) {
		File file = new File(path, filename);
		byte[] data = null;
		if (!file.exists()) {
			return data;
		}
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		byte[] buff = new byte[BUFFER_SIZE];

		try {
			fis = new FileInputStream(file);
			baos = new ByteArrayOutputStream();

			int count;
			while ((count = fis.read(buff)) > 0) {
				baos.write(buff, 0, count);
			}

			if (baos != null) {
				data = baos.toByteArray();
				try {
					baos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				// Nulling it stops the finally block from closing it a second time.
				baos = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return data;
	}

	public static String readFile2String(File path, String filename, String charsetName) {
		return readFile2String(new File(path, filename), charsetName);
	}

	/**
	 * A missing or unopenable file gives "", but an empty or unreadable one gives null, because
	 * inputStream2Bytes returns null when it collects no bytes.
	 */
	public static String readFile2String(File file, String charsetName) {
		if (!file.exists()) {
			return "";
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		}
		try {
			return inputStream2String(in, charsetName);
		} finally {
			close(in);
		}
	}

	/**
	 * Being static synchronized, the recursive calls re-enter the same class lock held by the
	 * outer call.
	 */
	public static synchronized void deleteDir(String dir) {
		if (!TextUtils.isEmpty(dir)) {
			File file = new File(dir);
			if (file.exists()) {
				// Children are removed depth first, since File.delete does not remove non-empty
				// directories, and then the directory itself. A plain file gives a null listFiles.
				File fList[] = file.listFiles();
				if (fList == null) {
					file.delete();
				} else {
					for (File temp : fList) {
						deleteDir(temp.getPath());
					}
					file.delete();
				}
			}
		}
	}

	/**
	 * File.delete also removes an empty directory here; its result is ignored.
	 */
	public static synchronized void deleteFile(String fileNameWithPathName) {
		if (!TextUtils.isEmpty(fileNameWithPathName)) {
			File file = new File(fileNameWithPathName);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public static synchronized void deleteFile(String dir, String fileName) {
		if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(fileName)) {
			File dirObj = new File(dir);
			File file = new File(dirObj, fileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * The size check happens only before writing. Example: with maxSize 1024 and a 1023-byte file,
	 * the whole content is still written, so the file can end up larger than the cap.
	 */
	public static void writeFile(String fileNameWithPathName, String content, boolean append, long maxSize) {
		if (!TextUtils.isEmpty(fileNameWithPathName)) {
			File file = new File(fileNameWithPathName);
			if (!file.exists() || (file.length() < maxSize)) {
				writeFile(fileNameWithPathName, content, append);
			}
		}
	}

	/**
	 * FileWriter uses the platform default charset, unlike the UTF-8 overload. If either argument
	 * is null, nothing happens. createNewFile needs the parent directory to exist, or the printed
	 * exception ends the call.
	 */
	public static void writeFile(String fileNameWithPathName, String content, boolean append) {
		if (fileNameWithPathName != null && content != null) {
			FileWriter fr = null;
			File file = new File(fileNameWithPathName);
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				fr = new FileWriter(file, append);
				fr.write(content);
				fr.flush();
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Gives null for an empty or unreadable stream, or for an unknown charset. The stream is not
	 * closed here.
	 */
	public static String inputStream2String(InputStream inStream, String charsetName) {
		byte[] in2b = inputStream2Bytes(inStream);
		return in2b == null ? null : bytes2String(in2b, charsetName);
	}

	/**
	 * The caller owns the stream and must close it. The whole content is decoded at once with
	 * the default charset, so a character split between reads stays whole.
	 */
	public static String inputStream2String(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[BUFFER_SIZE];
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		return out.toString();
	}

	/**
	 * Unlike inputStream2String, this closes the stream itself. It decodes with the default
	 * charset and returns null if reading fails.
	 */
	public static String convertInputStreamToString(InputStream is) {
		String returnString = null;
		try {
			byte[] readBytes = new byte[1024];
			int readBytessz = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((readBytessz = is.read(readBytes)) != -1) {
				bos.write(readBytes, 0, readBytessz);
			}
			returnString = new String(bos.toByteArray());
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return returnString;
	}

	/**
	 * The loop ends when read returns -1, since a 1024-byte request returns 0 only at the end.
	 * Zero bytes read gives null rather than an empty array. The caller's stream is left open.
	 */
	public static byte[] inputStream2Bytes(InputStream inStream) {
		byte[] readBuf = new byte[1024];
		byte[] retBuf = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int count;
			while ((count = inStream.read(readBuf, 0, 1024)) > 0) {
				baos.write(readBuf, 0, count);
			}
			if (baos.size() > 0) {
				retBuf = baos.toByteArray();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return retBuf;
	}

	/**
	 * An unsupported charset name gives null after the exception is printed.
	 */
	public static String bytes2String(byte[] inBuf, String charsetName) {
		String retStr = null;
		try {
			retStr = new String(inBuf, charsetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * Gives null for an empty stream, an unknown charset, or text that does not parse as a JSON
	 * object.
	 */
	public static JSONObject inputStream2Json(InputStream inStream, String charsetName) {
		byte[] in2b = inputStream2Bytes(inStream);

		JSONObject obj = null;
		if (in2b != null) {
			try {
				String str = new String(in2b, charsetName);
				obj = new JSONObject(str);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
		return obj;
	}

	/**
	 * Descends depth first into readable directories only, and returns an empty list, never null,
	 * when listFiles fails or the path is not a directory. Matching files are added in listing
	 * order.
	 */
	public static List<File> searchFiles(String prefix, String suffix, File filepath) {
		List<File> result = new ArrayList<File>();
		File[] files = filepath.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isDirectory()) {
					if (file.getName().startsWith("downloads")) {
					}
					if (file.canRead()) {
						List<File> subResult = searchFiles(prefix, suffix, file);
						if (subResult == null || subResult.size() == 0) {
							continue;
						}
						result.addAll(subResult);
					}
				} else {
					try {
						if (file.getName().startsWith(prefix) && file.getName().endsWith(suffix)) {
							result.add(file);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Picks the largest lastModified; on a tie the file found first is kept. Returns null when
	 * nothing matches.
	 */
	public static File searchLastFile(String prefix, String suffix, File filepath) {
		List<File> files = searchFiles(prefix, suffix, filepath);
		File lastFile = null;
		for (File file : files) {
			if (lastFile == null || file.lastModified() > lastFile.lastModified()) {
				lastFile = file;
			}
		}
		return lastFile;
	}

	/**
	 * If the file exists and autoDelete is false, nothing is written and false is returned. Parent
	 * directories are created first. Both streams, including the caller's input, are always
	 * closed. Any exception yields false, possibly leaving a partial file.
	 */
	public static boolean writeFile(InputStream is, String path, boolean autoDelete) {
		boolean isSuccess = false;

		File f = new File(path);

		FileOutputStream fos = null;
		try {
			if (autoDelete && f.exists()) {
				f.delete();
			}

			if (!f.exists() && is != null) {
				File p = new File(f.getParent());
				p.mkdirs();
				byte[] buffer = new byte[1024];
				int count;
				fos = new FileOutputStream(f);
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}
				isSuccess = true;
			}
		} catch (Exception e) {
		} finally {
			close(fos);
			close(is);
		}

		return isSuccess;
	}

	/**
	 * The destination is overwritten, and each chunk is flushed as it is written. A missing source
	 * gives false. A failure mid-copy can leave a partial destination.
	 */
	public static boolean copy(String src, String des, boolean del) {
		boolean hasOK = false;
		File srcFile = new File(src);
		if (srcFile.exists()) {
			File df = new File(des);
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(srcFile);
				out = new FileOutputStream(df);
				byte[] buffer = new byte[1024];
				int cnt;
				while ((cnt = in.read(buffer)) != -1) {
					out.write(buffer, 0, cnt);
					out.flush();
				}
				hasOK = true;
			} catch (Exception e) {
			} finally {
				close(in);
				close(out);
			}

			// the source is only removed after a successful copy
			if (hasOK && del) {
				srcFile.delete();
			}

		}
		return hasOK;
	}

	/**
	 * IOException from close is swallowed, so the result is true in every case.
	 */
	public static boolean close(Closeable io) {
		try {
			if (io != null) {
				io.close();
			}
		} catch (IOException e) {}
		return true;
	}
	
    /**
     * Blocks on the network; on the Android main thread the connection fails and the caught
     * exception leaves the result null. A decode failure also gives null.
     */
    public static final Bitmap returnBitMap(String url) {
    	URL myFileUrl;
    	Bitmap bitmap = null;
    	HttpURLConnection conn = null;
    	InputStream is = null;
    	try {
    		myFileUrl = new URL(url);

    		conn = (HttpURLConnection) myFileUrl.openConnection();
    		conn.setDoInput(true);
    		conn.connect();
    		is = conn.getInputStream();
    		bitmap = BitmapFactory.decodeStream(is);

    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		close(is);
    		if (conn != null) {
    			conn.disconnect();
    		}
    	}
    	return bitmap;
    }
    
    /**
     * The result reflects only whether an exception occurred while creating, compressing into,
     * flushing or closing the file. The return value of compress is not checked. A null bitmap or
     * a null or empty path gives false.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath, int quality) {
		boolean flag = true;
		if ((bitmap != null) && (filePath != null) && (!filePath.equals(""))) {
			BufferedOutputStream ostream = null;
			try {
				File file = makeDIRAndCreateFile(filePath);
				ostream = new BufferedOutputStream(new FileOutputStream(file));
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, ostream);
			} catch (FileNotFoundException fnfe) {
				flag = false;
			} catch (Exception e) {
				flag = false;
			} finally {
				if (ostream != null) {
					try {
						ostream.flush();
						ostream.close();
					} catch (IOException e) {
						flag = false;
					}
				}
			}
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Creates the parent directories and an empty file, leaving an existing file as it is. The
	 * second existence check retries mkdirs once and throws IOException if the directory still
	 * does not exist.
	 */
	public synchronized static File makeDIRAndCreateFile(String filePath) throws Exception {
		File file = new File(filePath);
		String filedir = file.getParent();
		File fileDir = new File(filedir);
		if (!fileDir.exists()) {

			makeDir(filedir);
			if (!fileDir.exists()) {
				if (!fileDir.mkdirs()) {
					throw new IOException("创建目录失败！");
				} else {
					file.createNewFile();
				}
			} else {
				file.createNewFile();
			}
		} else {
			if (!file.exists()) {

				file.createNewFile();
			}
		}
		return file;

	}
	

	/**
	 * Decodes with the default charset. A missing file gives "", and the stream is closed by
	 * inputStreamToString.
	 */
	public static String readStringFromFile(String filePath){
		String result = "";
		FileInputStream fis;
		try {
			fis = new FileInputStream(filePath);
			result = inputStreamToString(fis);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Closing the reader also closes the stream passed in. Read errors are printed, and the text
	 * gathered so far is returned.
	 */
	private static String inputStreamToString(InputStream in){
		StringBuilder sb = new StringBuilder();
		InputStreamReader reader=null;
		try{
			reader=new InputStreamReader(in);
			char[] data = new char[BUFFER_SIZE];
			for(;;){
				int count = reader.read(data,0,data.length);
				if (count==-1)
					break;
				sb.append(data,0,count);
			}
		}catch(Throwable t){
			t.printStackTrace();
		}finally{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Matches the exact name against the app's private files list; any exception gives false.
	 */
	public static boolean checkPrivateExist(Context mContext, String fileName){
		boolean isOk = false;
		try {
			String[] fileNameArray = mContext.fileList();
			if (fileNameArray != null){
				for (int i = 0; i < fileNameArray.length; i++){
					if (fileNameArray[i].equals(fileName)){
						isOk = true;
						break;
					}
				}
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return isOk;
	}
	
	
	/**
	 * Returns -1 when the name is not in the private files list; otherwise returns the length of
	 * that file inside getFilesDir.
	 */
	public static long getPrivateFileLength(Context mContext, String fileName){
		if (checkPrivateExist(mContext, fileName)){
			File f = new File(mContext.getFilesDir().getAbsolutePath() + "/" +fileName);
			return f.length();
		} else {
			return -1;
		}
	}
}
