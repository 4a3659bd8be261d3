package com.alsadex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies files and directory trees. Each kind of copy keeps its last error code in a field that
 * can be read after the call, even after an exception.
 */
public class UtilCopy {
	// error constants for binCopy function
	public static final int BC_ERROR_NO_ERROR = 0;
	public static final int BC_ERROR_INPUT = 1;
	public static final int BC_ERROR_OUTPUT = 2;
	public static final int BC_ERROR_READ = 3;
	public static final int BC_ERROR_WRITE = 4;
	public static final int BC_ERROR_OVERWRITE = 5;
	public static final int BC_ERROR_MAKEDIR = 6;

	// constants for TreeCopy function
	public static final int TC_ERROR_NO_ERROR = 0;
	public static final int TC_ERROR_FROM_NOT_FOUND = 1;
	public static final int TC_ERROR_CANT_MAKE_TO = 2;
	public static final int TC_ERROR_FROM_IS_NOT_A_DIR = 3;
	public static final int TC_ERROR_ENDLESS_COPY= 4;
	// constante for Xcopy function
	public static final int XC_ERROR_NO_ERROR = 0;
	public static final int XC_ERROR_TC_ERROR = 1;
	public static final int XC_ERROR_FROM_CANNOT_BE_NULL = 2;
	public static final int XC_ERROR_CANT_BUILD_FILE_LIST = 3;
	public static final int XC_ERROR_REGEX_SYNTAX_ERROR = 4;
	public static final int XC_ERROR_UNKNOWNED_ERROR = 5;
	public static final int XC_ERROR_FROM_IS_NOT_A_DIR = 6;
	public static final int XC_ERROR_TO_IS_NOT_A_DIR = 7;
	//contantes to build the list of files to copy
	public static final int XC_OPTION_RECURSE = 0x0001; // Recurse all subdirectory
	
	//variables
	private int bcError=BC_ERROR_NO_ERROR;
	private int xcError;
	private int tcError;
	private boolean bcOverwrite = true;
	private boolean bcMakeDir = false;
	private boolean xcStopOnException=true;
	
	public void setXCStopOnExceptionMode(){
		this.xcStopOnException = true;
	}
	public void unsetXCStopOnExceptionMode(){
		this.xcStopOnException = false;
	}
	// allow binCopy to always overwrite destination
	public void setOverwriteMode(){
		this.bcOverwrite = true;
	}
	//deny binCopy if destination file exists
	public void unsetOverwriteMode(){
		this.bcOverwrite = false;
	}
	public void setMakeDirMode(){
		this.bcMakeDir = true;
	}
	public void unsetMakeDirMode(){
		this.bcMakeDir = false;
	}
	/**
	 * return last error for binCopy function
	 * @return last error
	 */
	public int getLastBCError(){
		return this.bcError;
	}

	/**
	 * copy a file to a new one
	 * @param name of destination
	 * @param name of source
	 * @return BC_ERROR_NO_ERROR
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws Exception
	 */
	public int binCopy(String to, String from) throws FileNotFoundException,IOException, Exception{
		File f;
		f=new File(to);
		if(f.exists() == true){
			// When the destination is an existing directory, the source file name is appended: to
			// "out", from "src/a.txt" with '/' as separator gives "out/a.txt". A source with no
			// separator keeps its whole name.
			if(f.isDirectory() == true){
				int n=0;
				n=from.lastIndexOf(File.separatorChar);
				if (to.endsWith(File.separator) == false) to += File.separator;
				to = to.concat(from.substring(n+1));
			}
			// Overwrite mode is checked when the destination names an existing file, or a directory
			// that already holds a file of the source's name.
			if(new File(to).exists()){
				if(!this.bcOverwrite){
					this.bcError=BC_ERROR_OVERWRITE;
					throw new Exception("destination file still exists : " +to);
				}
			}

		}
		// Missing parent directories are created only in make-dir mode; otherwise opening the
		// output fails.
		int n = to.lastIndexOf(File.separatorChar);
		if(n != -1){
			f = new File(to.substring(0, n));
			if(!f.exists() && this.bcMakeDir){
				f.mkdirs();
			}
		}
		// A file copied onto itself would be emptied when the output is opened.
		if(new File(to).getCanonicalPath().equals(new File(from).getCanonicalPath())){
			this.bcError=BC_ERROR_OUTPUT;
			throw new Exception("source and destination are the same file : " +to);
		}
		// The error code is set before each step, so after an exception getLastBCError tells which
		// step failed.
		this.bcError=BC_ERROR_INPUT;
		FileInputStream fis = new FileInputStream(from);
		FileOutputStream fos = null;
		try{
			this.bcError=BC_ERROR_OUTPUT;
			fos = new FileOutputStream(to);
			int lg=fis.available();
			// An empty source gives an empty destination file.
			if(lg != 0){
				byte[] buf = new byte[lg];
				int nb;
				this.bcError=BC_ERROR_READ;
				while((nb = fis.read(buf))!=-1){
					this.bcError=BC_ERROR_WRITE;
					fos.write(buf, 0, nb);
				}
			}
		}finally{
			fis.close();
			if(fos != null) fos.close();
		}
		this.bcError=BC_ERROR_NO_ERROR;
		return this.bcError;
	}
	
	/**
	 * return last error for treeCopy function
	 * @return last error
	 */
	public int getLastTCError(){
		return this.tcError;
	}
	
	/**
	 * Creates directories only, no files. It goes down into existing destination subdirectories
	 * too, so a destination that already holds part of the tree is completed.
	 */
	private void buildTree(String to,String from){
		File fFrom = new File(from);
		File[] lf = fFrom.listFiles();
		for(int i = 0; i < lf.length; i++){
			if(lf[i].isDirectory()){
				File fTo = new File(to + lf[i].getName());
				if(fTo.isDirectory() || fTo.mkdirs()){
					this.buildTree(to + lf[i].getName() + File.separator, from + lf[i].getName() + File.separator);
				}
			}
		}
	}
	
	/**
	 * recopy a directories tree to a new location
	 * @param name of destination
	 * @param name of source
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	public int treeCopy(String to,String from)throws FileNotFoundException,Exception{
		this.tcError = TC_ERROR_NO_ERROR;
		File fFrom  = new File(from);
		if(!fFrom.exists()){
			this.tcError = TC_ERROR_FROM_NOT_FOUND;
			throw new FileNotFoundException("can't find " + from);
		}
		if(!fFrom.isDirectory()){
			this.tcError = TC_ERROR_FROM_IS_NOT_A_DIR;
			throw new Exception("this is not a directory :" + from);
		}
		// refuse to copy a tree into itself: the destination may not be the source or lie inside
		// it. This is checked before the destination is created.
		File fTo = new File(to);
		String absFrom = fFrom.getAbsolutePath() + File.separator;
		if((fTo.getAbsolutePath() + File.separator).regionMatches(true, 0, absFrom, 0, absFrom.length())){
			this.tcError = TC_ERROR_ENDLESS_COPY;
			throw new Exception("copy of a tree in itself not allowed");
		}
		if(!fTo.exists()){
			if(!fTo.mkdirs()){
				this.tcError = TC_ERROR_CANT_MAKE_TO;
				throw new Exception("can't make dest rep :" + to);
			}
		}
		// Trailing separators let child names be appended directly.
		if(!to.endsWith(File.separator)) to += File.separator;
		if(!from.endsWith(File.separator)) from += File.separator;
		this.buildTree(to, from);
		return this.tcError;
	}
	
	/**
	 * return the last error for Xcopy function
	 * @return last error
	 */
	public int getLastXCError(){
		return this.xcError;
	}
	
	/**
	 * Returns the number of files copied. With stop mode off, failed files are skipped and not
	 * counted.
	 */
	private int recFileCopy( String to,String from)throws Exception{
		int cpt = 0;
		File[] fl = new File(from).listFiles();
		for(int i = 0; i < fl.length; i++){
			String str = to + fl[i].getName();
			if(fl[i].isDirectory()){
				cpt += this.recFileCopy(str + File.separator, from + fl[i].getName() + File.separator);
			}
			else{
				try{
					this.binCopy(str, from + fl[i].getName());
					cpt++;
				}catch(Exception e){
					if(this.xcStopOnException){
						throw e;
					}
				}
			}
		}
		return cpt;
	}
	
	/**
	 * recopy all file of a tree to a new location
	 * @param to name of destination
	 * @param from name of source
	 * @return 0
	 * @throws FileNotFoundException if any error occur
	 */
	public int xCopy(String to, String from)throws FileNotFoundException, Exception{
		this.xcError = XC_ERROR_NO_ERROR;
		try{
			// Building the tree first means every destination folder exists before the files are
			// copied, whatever the make-dir mode.
			this.treeCopy(to, from);
		}catch(FileNotFoundException e){
			this.xcError = XC_ERROR_TC_ERROR;
			throw e;
		}catch(Exception e){
			this.xcError = XC_ERROR_TC_ERROR;
			throw e;
		}
		if(!to.endsWith(File.separator)) to += File.separator;
		if(!from.endsWith(File.separator)) from += File.separator;
		// The file count is dropped; the result is the error code, 0 on success.
		this.recFileCopy(to, from);
		return this.xcError;
	}
	
	/**
	 * Make the list of all the files to copy and then copy this files to a new location
	 * @param to new location
	 * @param from root directory to recopy from it
	 * @param mask filter mask
	 * @param options Options to build the list of file
	 * @return 0 if no error occurs
	 * @throws Exception if any error occur
	 */
	public int xCopy(String to, String from, String mask, int options) throws Exception{
		this.xcError = XC_ERROR_NO_ERROR;
		if(from == null) this.xcError = XC_ERROR_FROM_CANNOT_BE_NULL;
		File fTo = new File(to);
		if(fTo.exists() && fTo.isDirectory()==false){
			this.xcError=XC_ERROR_TO_IS_NOT_A_DIR;
			throw new Exception("to is not a dirrectory:"+to);
		}
		// No exclusion masks. Options go straight to makeFileList, where XC_OPTION_RECURSE has the
		// same value as MFL_OPTION_RECURSE_SUBDIR.
		makeFileList fl = new makeFileList(from, mask, null, options);
		if(fl.getStatus() == false){
			switch(fl.getLastError()){
				case makeFileList.MFL_ERROR_NO_MASK:
					this.xcError=XC_ERROR_CANT_BUILD_FILE_LIST;
					break;
				case makeFileList.MFL_ERROR_NO_VALID_MASK:
					this.xcError=XC_ERROR_REGEX_SYNTAX_ERROR;
					break;
				case makeFileList.MFL_ERROR_BASE_REP_DOESNT_EXIST:
					this.xcError=XC_ERROR_FROM_IS_NOT_A_DIR;
					break;
				case makeFileList.MFL_ERROR_BASE_REP_IS_NOT_DIR:
					this.xcError=XC_ERROR_FROM_IS_NOT_A_DIR;
					break;
				default:
					this.xcError=XC_ERROR_UNKNOWNED_ERROR;
					break;
			}
			throw new Exception("makeFileList ERROR");
		}
		if(!to.endsWith(File.separator)) to += File.separator;
		String str = fl.getFirstFile();
		// Make-dir mode is forced on so binCopy creates the destination subfolders; the caller's
		// setting is restored on both exits.
		boolean mem = this.bcMakeDir;
		this.setMakeDirMode();
		// The length is taken before the loop because from is reused for each source path.
		int lg = from.length();
		while(str != null){
			from = str;
			// Each listed path starts with the base directory, so cutting it off leaves the
			// relative part: from "/src", listed "/src/sub/a.txt", to "/dst/" gives
			// "/dst/sub/a.txt".
			str = str.substring(lg);
			if(str.startsWith(File.separator)) str = str.substring(1);
			str = to + str;
			System.out.println(str);
			try{
				this.binCopy(str, from);
			}catch(Exception e){
				if(this.xcStopOnException){
					this.bcMakeDir = mem;
					fl.close();
					throw e;
				}
			}
			str = fl.getNextFile();
		}
		this.bcMakeDir = mem;
		fl.close();
		return 0;
	}
}
