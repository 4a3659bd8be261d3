/*
 * Extends FileOutputStream with write(String), which writes each char of the string as one byte
 * and returns how many were written, or 0 for null.
 */
package com.alsadex.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOutputString extends FileOutputStream {
	private FileOutputStream fos;
	private boolean status = true;

	public FileOutputString(File file) throws FileNotFoundException{
		super(file);
	}
	public FileOutputString(String name) throws FileNotFoundException{
		super(name);
	}
	public int write(String s) throws IOException{
		int n=0;
		if(this.status && s!=null){
			char[] str = s.toCharArray();
			byte[] bt = new byte[str.length];
			for(n=0;n<str.length;n++){
				// The cast keeps only the low 8 bits, so chars above U+00FF lose their high byte.
				bt[n] = (byte) str[n];
			}
			try{
				this.write(bt);
			}catch(IOException e){
				throw e;
			}
		}
		return n;
	}
}
