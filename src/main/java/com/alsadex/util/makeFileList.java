/*
 * The constructor checks the base directory, compiles the include and exclude masks, and creates
 * the list file. It then fills the list through build, and may rewrite it in sorted order. Only
 * when every step succeeds does status become true. After that, getFirstFile opens or rewinds the
 * shared reader lfIn, and getNextFile continues from it. getNextFile returns null until
 * getFirstFile has run. close releases the reader and deletes the file, after which both readers
 * return null.
 */
package com.alsadex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Lists the files of a directory whose names match regex masks into fileList_<millis>.txt in the
 * working directory, one full UTF-8 path per CRLF line. Read it with getFirstFile and
 * getNextFile; close deletes it.
 */
public class makeFileList {
	private int options;
	private String rep;
	/**
	 * Entries that failed to compile are null and are skipped when names are tested.
	 */
	private Pattern[] mask;
	/**
	 * Null when no exclude mask was given or none compiled, so nothing is excluded.
	 */
	private Pattern[] exMask;
	private File listeFile;
	private int nbFiles;
	private boolean status;
	private FileOutputString lfOut;
	private BufferedReader lfIn;
	private int mflError = MFL_ERROR_NO_ERROR;
	
	public static final int MFL_OPTION_RECURSE_SUBDIR = 0x0001;
	// options for the way the list is ordered
	public static final int MFL_OPTION_ORDER_AZ = 0x0002;
	public static final int MFL_OPTION_ORDER_ZA = 0x0004;
	//list creation errors
	public static final int MFL_ERROR_NO_ERROR = 0;
	public static final int MFL_ERROR_BASE_REP_DOESNT_EXIST = 1;
	public static final int MFL_ERROR_BASE_REP_IS_NOT_DIR = 2;
	public static final int MFL_ERROR_NO_MASK = 3;
	public static final int MFL_ERROR_NO_VALID_MASK = 4;
	public static final int MFL_ERROR_CANT_CREATE_LIST_FILE = 5;
	public static final int MFL_ERROR_CANT_INIT_READER = 6;
		
	/**
	 * Returns the number of matching files under d. d must end with a separator because names are
	 * appended to it directly.
	 */
	private int build(String d){
		int n=0;
		File f;
		File[] lf;
		f=new File(d);
		this.lfIn=null;
		lf= f.listFiles();
		// An unreadable directory gives no listing and adds no file.
		if(lf == null) return 0;
		for(int i0=0; i0<lf.length;i0++){
			// Subdirectories are entered only with the recurse option, and never when their name
			// starts with "."; a directory is never listed itself.
			if(lf[i0].isDirectory()){
				if ((this.options & MFL_OPTION_RECURSE_SUBDIR) != 0 && !lf[i0].getName().startsWith(".")){
					n += this.build(d + lf[i0].getName() + File.separator);
				}

			}
			else{
				String nomFic = lf[i0].getName();
				boolean bMatches = false;
				// Stops at the first include mask that matches the whole name and is not excluded.
				// With mask ".*\.txt;.*\.log" and exMask "old.*", "old.txt" matches and is then
				// excluded, and the ".*\.log" test fails, so it is not listed. "a.log" is listed.
				for(int i1 = 0; i1 < this.mask.length && !bMatches; i1++){
					if(this.mask[i1] != null){
						Matcher mch = mask[i1].matcher(nomFic);
						if(mch.matches() == true){
							if(this.exMask != null){
								bMatches = true;
								for(int i2 =0; i2 < this.exMask.length && bMatches; i2++){
									if(this.exMask[i2] != null){
										mch = this.exMask[i2].matcher(nomFic);
										if(mch.matches() == true){
											bMatches = false;
										}
									}
								}
							}
							else	bMatches = true;
						}
					}
					else{
						continue;
					}
				}
				if(bMatches == true){
					n++;
					try {
						// FileOutputString keeps one byte per char, so the path goes in as its UTF-8 bytes.
						this.lfOut.write(new String((d + lf[i0].getName() + "\r\n").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
					} catch (IOException e) {
						// n was already incremented, so the file stays counted in nbFiles.
						continue;
					}
				}
			}
		}
		return n;
	}
	
	public boolean getStatus(){
		return this.status;
	}
	
	public int getLastError(){
		return this.mflError;
	}
	
	/**
	 * Each early return leaves status false, with mflError naming the failed check.
	 */
	public makeFileList(String rep, String mask, String exMask, int options){
		this.status=false;
		File f = new File(rep);
		if(!f.exists()){
			this.mflError = MFL_ERROR_BASE_REP_DOESNT_EXIST;
			return;
		}
		if(!f.isDirectory()){
			this.mflError = MFL_ERROR_BASE_REP_IS_NOT_DIR;
			return;
		}
		this.rep=rep;
		if (rep.endsWith(File.separator)==false)	this.rep=this.rep.concat(File.separator);
		this.options=options;
		this.nbFiles=0;
		if(mask != null){
			// Masks are split on ";". "a;b[" compiles "a", leaves a null entry for "b[", and goes
			// on because one mask is valid.
			String[] lMask = mask.split(";");
			this.mask = new Pattern[lMask.length];
			int nbV = 0;
			for(int i0 = 0; i0 < this.mask.length; i0++){
				try{
					this.mask[i0] = Pattern.compile(lMask[i0]);
					nbV++;
				}catch(PatternSyntaxException e){
					this.mask[i0] = null;
				}
			}
			if(nbV == 0){
				this.mflError = MFL_ERROR_NO_VALID_MASK;
				return;
			}
		}
		else{
			this.mflError = MFL_ERROR_NO_MASK;
			return;
		}
		if(exMask != null){
			String[] lExMask = exMask.split(";");
			this.exMask = new Pattern[lExMask.length];
			int nbV = 0;
			for(int i0 = 0; i0 < this.exMask.length; i0++){
				try{
					this.exMask[i0] = Pattern.compile(lExMask[i0]);
					nbV++;
				}catch(PatternSyntaxException e){
					this.exMask[i0]=null;
				}
			}
			if(nbV==0) this.exMask = null;
		}
		else this.exMask = null;
		// The list file is created in the working directory, under a name built from the current
		// time in milliseconds.
		this.listeFile = new File("fileList_" + System.currentTimeMillis() + ".txt");
		try {
			this.lfOut = new FileOutputString(this.listeFile);
		} catch (FileNotFoundException e) {
			this.mflError = MFL_ERROR_CANT_CREATE_LIST_FILE;
			return;
		}
		// this.rep already ends with a separator, as build requires.
		this.nbFiles = this.build(this.rep);
		try {
			// The writer is closed here so the sort below can read the finished file.
			this.lfOut.close();
		} catch (IOException e) {
		}
		// Sorting reads the list back as ISO-8859-1, one char per UTF-8 byte, bubble-sorts it by
		// String.compareTo, which is case-sensitive, and rewrites the same bytes. With both order
		// options set, ZA runs last and wins.
		if(((this.options & (MFL_OPTION_ORDER_AZ | MFL_OPTION_ORDER_ZA)) != 0) && (this.nbFiles > 1)){
			String[] li = new String[this.nbFiles];
			try {
				FileReader flr = new FileReader(this.listeFile, StandardCharsets.ISO_8859_1);
				BufferedReader brd = new BufferedReader(flr);
				for(int i0 =0; i0 < this.nbFiles; i0++){
					li[i0] = brd.readLine();
				}
				brd.close();
				flr.close();
			} catch (IOException e) {
				this.mflError = MFL_ERROR_CANT_INIT_READER;
			}
			if((this.options & MFL_OPTION_ORDER_AZ) != 0){
				boolean bInv = true;
				while(bInv){
					bInv = false;
					// Passes repeat until one makes no swap. ["b","a","c"] becomes ["a","b","c"]
					// in the first pass, and the second pass ends the loop.
					for(int i0 = 0; i0 < (this.nbFiles - 1); i0++){
						if(li[i0].compareTo(li[i0 + 1]) > 0){
							String s = li[i0];
							li[i0] = li[i0 + 1];
							li[i0 +1 ] = s;
							bInv = true;
						}
					}
				}
			}
			if((this.options & MFL_OPTION_ORDER_ZA) != 0){
				boolean bInv = true;
				while(bInv){
					bInv = false;
					for(int i0 = 0; i0 < (this.nbFiles - 1); i0++){
						if(li[i0].compareTo(li[i0 + 1]) < 0){
							String s = li[i0];
							li[i0] = li[i0 + 1];
							li[i0 +1 ] = s;
							bInv = true;
						}
					}
				}

			}
			try {
				// Reopening truncates the file before the sorted lines are written. A failure here
				// returns with status still false.
				this.lfOut = new FileOutputString(this.listeFile);
			} catch (FileNotFoundException e) {
				return;
			}

			for(int i0 = 0; i0 < this.nbFiles; i0++){
				try {
					// Each ISO-8859-1 char writes back as one byte, restoring the original UTF-8
					// bytes.
					this.lfOut.write(li[i0] + "\r\n");
				} catch (IOException e) {
					return;
				}
				
			}

			try {
				this.lfOut.close();
			} catch (Exception e) {
			}
		}
		this.status=true;
		return;
	}
	public String getFirstFile(){
		if(this.status==false){
			return null;
		}
		String s=null;
		try {
			if(this.lfIn == null){
				// The reader is opened once, in UTF-8. Its mark limit exceeds the char count, so
				// later calls can reset to the start even after the whole list has been read.
				FileReader flr = new FileReader(this.listeFile, StandardCharsets.UTF_8);
				this.lfIn= new BufferedReader(flr);
				this.lfIn.mark((int) this.listeFile.length() + 10);
			}
			else	this.lfIn.reset();
			s=this.lfIn.readLine();
		} catch (FileNotFoundException e) {
			// lfIn is set to null so that getNextFile also returns null.
			this.lfIn=null;
			return null;
		} catch (IOException e) {
			this.lfIn=null;
			return null;
		}
		return s;
	}
	public String getNextFile(){
		// Requires an earlier getFirstFile to have opened lfIn.
		if(this.status==false || this.lfIn==null){
			return null;
		}
		String s;
		try {
			s = this.lfIn.readLine();
		} catch (IOException e) {
			return null;
		}
		return s;
	}
	
	public int getNbFiles(){
		return this.nbFiles;
	}
	public void close(){
		if(this.status==false){
			return;
		}
		try {
			if(this.lfIn != null) this.lfIn.close();
		} catch (IOException e1) {
		}
		if(this.listeFile != null ){
			// The result of delete is ignored, so a file that cannot be deleted stays in the
			// working directory.
			if(this.listeFile.delete() == false){

			}
		}
		// From here on, getFirstFile, getNextFile and close return immediately.
		this.status=false;
	}
}
