/*
 * Reads and writes files in a folder named after the app at the root of external storage. The
 * constructor builds that folder's path. Only when storage is mounted does it create the folder
 * and enable the byte read and write methods. The string methods wrap those byte methods with
 * UTF-8 encoding. Listing, getFile, delete and loadBitmap use the path without checking the mount
 * flag.
 */
package jp.eldeza.apli.simplespectralanalysis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AccessSDCard
{
	String rootPath = null;
	private boolean SDCardUseFlag = false;

	public AccessSDCard(Context ctx)
	{
		// The path ends with a separator, so callers' file names are appended to it directly.
		rootPath = Environment.getExternalStorageDirectory()
				+ File.separator + ctx.getString(R.string.app_name)
				+ File.separator;

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File applicationDir = new File(rootPath);
			if(!applicationDir.exists()){
				// mkdir creates only the last directory level, and its result is not checked
				// before the flag is set.
				applicationDir.mkdir();
			}
			SDCardUseFlag = true;
		}else{
			SDCardUseFlag = false;
		}
	}

	public boolean writeBytesToSD(byte[] data, String filename, boolean append)
	{
		FileOutputStream fos = null;
		boolean ret = false;

		try
		{
			if(SDCardUseFlag == false)
			{
				return false;
			}
			
			String filepath = rootPath + filename;

			// With append false the file is truncated; with true the bytes go after its current
			// end.
			fos = new FileOutputStream(filepath, append);
			fos.write(data);
			fos.close();
			ret = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		return ret;
	}

	public byte[] readBytesToSD(String filename)
	{
		// Returns the whole file. When storage is not mounted, a 1024-byte buffer of zeros comes back.
		int len = 1024;
		byte[] data = new byte[len];
		FileInputStream fis = null;

		try
		{
			if(SDCardUseFlag == false)
			{
				return data;
			}
			
			String filepath = rootPath + filename;

			// The buffer is sized from the file's length, which File reports as 0 for a missing
			// file, so the opening step then throws and an empty array is returned.
			data = new byte[(int) new File(filepath).length()];
			fis = new FileInputStream(filepath);
			new DataInputStream(fis).readFully(data);
			fis.close();
		}catch (IOException e){
			e.printStackTrace();
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		return data;
	}
	
	public boolean writeStrToSD(String str, String filename, boolean append)
	{
		boolean ret = false;

		try {
			ret = writeBytesToSD(str.getBytes("UTF-8"), filename, append);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}
	
	public String readStrToSD(String filename)
	{
		String str = null;
		// When storage is unmounted, the zero buffer decodes to a string of 1024 NUL characters
		// rather than null.
		byte[] data = readBytesToSD(filename);

		try {
			str = new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	
	public ArrayList<String> getFileList()
	{
		ArrayList<String> str2 = new ArrayList<String>();
		
		ArrayList<String> s = new ArrayList<String>();
		File[] file = new File(rootPath).listFiles();
		// listFiles gives null when the folder is missing or unreadable, so an empty list is
		// returned.
		if(file == null){
			return str2;
		}
		for(int i = 0; i < file.length; i++){
			if(!file[i].isHidden()){
				s.add(file[i].getName());
			}
		}
		int n = s.toArray().length;
		String str[] = new String[n];
		for(int i = 0; i < n; i++){
			str[i] = s.toArray()[i].toString();
		}
		// Names are ordered by String.compareTo, which compares UTF-16 code units, so "B.txt"
		// sorts before "a.txt".
		class StringComparator implements Comparator{
            public int compare(Object a, Object b){
                return ((String) a).compareTo((String) b);
            }
        }
        Arrays.sort(str, new StringComparator());
        for(int i = 0 ; i < n; i++){
        	str2.add(str[i]);
        }

		return str2;
	}
	
	/**
	 * ファイルを取得する
	 */
	public File getFile(String fname){

		File f = null;

		f = new File(rootPath, fname);

		return f;

	}

	public void delete(String fname){
		String path = rootPath + fname;
		File f = new File(path);
		f.delete();
	}
	
	/**
	 * SDカードから画像を読み込む
	 */
	public Bitmap loadBitmap(String filename) throws Exception
    {
        String filepath = rootPath + filename;
        // decodeFile returns null rather than throwing when the file is absent or not a decodable
        // image.
        Bitmap bmp = BitmapFactory.decodeFile(filepath);

        return bmp;
    }
}
