/*
 * Merges pages from one or more PDF inputs into a single output PDF, and can add bookmarks read
 * from a text file. The constructor does all the work: it parses the options, takes inputs first
 * from makeFileList masks and then from a script file, and main then calls close to finish the
 * output. The first input goes through init, which opens the output and sets reader, document,
 * writer and cb. Each later input only replaces reader through setReader, and insertPage copies
 * pages one at a time into the shared output. flushOutlines builds bookmarks only after all pages
 * are in, and the status flag makes the insertion, reader, outline and close methods do nothing
 * until init has run.
 */
package com.alsadex.util.pdf;

import com.alsadex.util.makeFileList;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class jMbtPdfAsm
{
	/**
	 * Error codes that the constructor and runScript store in error just before throwing;
	 * getlastError returns the last one stored.
	 */
	public static final int JMPA_ERROR_NO_ERROR	= 0;
	public static final int JMPA_ERROR_EMPTY_FILE_LISTE	= 1;
	public static final int JMPA_ERROR_NOT_ENOUGH_ARGS	= 2;
	public static final int JMPA_ERROR_SYNTAX_ERROR	= 3;
	public static final int JMPA_ERROR_FILE_LIST_ERROR	= 4;
	public static final int JMPA_ERROR_INSERTALLPAGES	= 5;
	public static final int JMPA_ERROR_INSERTPAGELIST	= 6;
	public static final int JMPA_ERROR_INIT_DOC	= 7;
	public static final int JMPA_ERROR_INIT_IO	= 8;
	private int		error;
	/**
	 * Current input; setReader replaces it, and insertPage reads its page sizes, rotations and
	 * contents by 1-based page number.
	 */
	private PdfReader	reader;
	private Document	document;
	private PdfWriter	writer;
	/**
	 * Direct content of the output writer; imported pages are drawn on it as templates, and
	 * flushOutlines takes the bookmark root from it.
	 */
	private PdfContentByte	cb;

/*
 *	Internal class to hold an outline entry
 */

	class Outline
	{
		private int		id;
		private int		parent;
		private int		rank;
		private int		page;
		private String	titre;

		/**
		 * Parses "id parent rank page title…" split on single spaces; fewer than five tokens or a
		 * non-integer in the first four leaves id 0, which flushOutlines drops, so a line with a
		 * leading space is rejected too.
		 */
		Outline(String str)
		{
			String []	t;

			t	= str.split(" ");
			if (t.length < 5)
			{
				id	= 0;
				return;
			}
			try
			{
				this.id	= Integer.parseInt(t[0]);
				this.parent	= Integer.parseInt(t[1]);
				this.rank	= Integer.parseInt(t[2]);
				this.page	= Integer.parseInt(t[3]);
			}
			catch (NumberFormatException ex)
			{
				this.id	= 0;
				return;
			}
			// Tokens from the fifth on are joined with one space each and trimmed, so "3 1 2 5
			// Chapter  Two" keeps the empty token from the double space and gives the title
			// "Chapter  Two".
			this.titre	= "";
			for (int i = 4 ; i < t.length ; i++)
				this.titre	= this.titre + t[i] + " ";
			this.titre	= this.titre.trim();
		}

		int getId() {return this.id;}
		int getParent() {return this.parent;}
		int getRank() {return this.rank;}
		int getPage() {return this.page;}
		String getTitre() {return this.titre;}
	}
	/**
	 * True from init until close.
	 */
	private boolean status	= false;
	/**
	 * Parsed outline entries in file order, while tPdfOutlines holds the built bookmarks indexed
	 * by entry id, so its size is the largest id plus one.
	 */
	private Outline [] tOutlines;
	private PdfOutline [] tPdfOutlines;
	private PdfOutline	outlineRoot;

// Initialisation 

	private void init(String iFile, String oFile)
		throws IOException, DocumentException
	{
		reader	= new PdfReader(iFile);
		// The first page of the first input sets the initial size, but insertPage sets the size
		// again before each page.
		document	= new Document(reader.getPageSizeWithRotation(1));
		// The writer is bound to the document before open, so everything added after open goes to
		// the output file.
		writer		= PdfWriter.getInstance(document, new FileOutputStream(oFile));
		document.open();
		cb			= writer.getDirectContent();
		status		= true;
	}

// Insertion d'une page
	private void insertPage(int i)
	{
		PdfImportedPage	page;
		Rectangle		size;

		size	= reader.getPageSizeWithRotation(i);
		// The size must be set before newPage, because newPage starts the page with the size set
		// at that moment, so each output page matches its input page.
		document.setPageSize(size);
		document.newPage();
		page	= writer.getImportedPage(reader, i);
		// The imported page is unrotated; each matrix turns it into the rotated box of width w
		// and height h, so that it looks as in its input: for 90 point (x,y) lands at (y, h-x),
		// for 180 at (w-x, h-y), for 270 at (w-y, x).
		switch (reader.getPageRotation(i))
		{
		case 90 :
			cb.addTemplate(page, 0, -1f, 1f, 0, 0, size.height());
			break;
		case 180 :
			cb.addTemplate(page, -1f, 0, 0, -1f, size.width(), size.height());
			break;
		case 270 :
			cb.addTemplate(page, 0, 1f, -1f, 0, size.width(), 0);
			break;
		// Rotation 0, or any value other than 90, 180 and 270, copies the page with the identity
		// matrix.
		default :
			cb.addTemplate(page, 1f, 0, 0, 1f, 0, 0);
		}
	}

//Automatique
	private int insertAllPages()
		throws DocumentException
	{
		int				nb, i;

		// Returns the number of pages inserted, or 0 when init has not run; a 3-page input adds
		// pages 1, 2 and 3 in order.
		if (!status) return 0;
		nb	= reader.getNumberOfPages();
		for (i = 1 ; i <= nb ; i++)
			insertPage(i);
		return nb;
	}

// Insertion selon une liste de pages
	private boolean notNextAtome(char c)
	{
		// Returns true for separator characters, meaning any character other than a digit, '*',
		// '-' or 'L', so spaces, ';' and lowercase 'l' are all skipped between atoms.
		if ((c >= '0') && (c <= '9')) return false;
		if (c == '*') return false;
		if (c == '-') return false;
		if (c == 'L') return false;
		return true;
	}

	/**
	 * Atoms: "*" gives all pages 1..n, "-*" gives all pages n..1, "L" gives the last page, "k"
	 * gives page k, and "a-b", "a-L" give a range. A range with a > b is inserted in descending
	 * order, and one with no end, as "a-", gives page a.
	 */
	private int insertPageList(String script)
		throws DocumentException
	{
		int	begin, end, i, j, nb;
		char	c;

		if (!status) return 0;
		begin	= end	= 0;
		i	= 0;
		// Separators before the first atom are skipped, so the switch below only ever sees '*',
		// '-', 'L' or a digit.
		while ((i < script.length()) && notNextAtome(script.charAt(i)))
			i++;
		while (i < script.length())
		{
			c	= script.charAt(i);
			switch (c)
			{
			case '*':
				i++;
				begin	= 1;
				end	= reader.getNumberOfPages();
				break;
			case '-' :
				i++;
				c	= (i < script.length()) ? script.charAt(i) : ' ';
				// A '-' not followed by '*' sets begin to 0 and inserts nothing; the number after
				// it is read as its own atom on the next pass, so "-5" gives page 5.
				while ((i < script.length()) && (((c < '0') || (c > '9')) && (c != '*')))
				{
					i++;
					c	= (i < script.length()) ? script.charAt(i) : ' ';
				}
				if (c == '*')
				{
					begin	= reader.getNumberOfPages();
					end		= 1;
					i++;
				}
				else
					begin	= 0;
				break;
			case 'L':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				if (c == 'L')
				{
					begin	= reader.getNumberOfPages();
					i++;
				}
				else
				{
					j	= i;
					c	= script.charAt(i);
					// Reads the run of digits starting at i; the break at the end of the string
					// stops i from reading past the last character.
					while ((i < script.length()) && ((c >= '0') && (c <= '9')))
					{
						i++;
						if (i == script.length()) break;
						c	= script.charAt(i);
					}
					// A digit run too long for an int makes parseInt throw NumberFormatException,
					// which both callers record as JMPA_ERROR_INSERTPAGELIST; page 0 leaves begin
					// at 0 and inserts nothing.
					begin	= Integer.parseInt(script.substring(j, i));
				}
				end	= begin;
				while ((i < script.length()) && notNextAtome(script.charAt(i)))
					i++;
				if ((i < script.length()) && (script.charAt(i) == '-'))
				{
					end	= 0;
					i++;
				}
				if (end == 0)
				{
					while ((i < script.length()) && notNextAtome(script.charAt(i)))
						i++;
					c	= (i < script.length()) ? script.charAt(i) : ' ';
					switch (c)
					{
					case '*':
						c	= script.charAt(i);
						// For "a-*" the index walks back to the '-' and only page a is inserted
						// now; the next pass then reads "-*", so "3-*" gives page 3 followed by
						// all pages from last to first.
						while (true)
						{
							if (c == '-') break;
							i--;
							c	= script.charAt(i);
						}
						end	= begin;
						break;
					case 'L':
						i++;
						end		= reader.getNumberOfPages();
						break;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						j	= i;
						c	= script.charAt(i);
						while ((i < script.length()) && ((c >= '0') && (c <= '9')))
						{
							i++;
							if (i == script.length()) break;
							c	= script.charAt(i);
						}
						end	= Integer.parseInt(script.substring(j, i));
						break;
					default :
						// Reached at the end of the script or when another '-' follows, so "a-"
						// gives page a alone.
						end		= begin;
						break;
					}
				}
				break;
			}
			while ((i < script.length()) && notNextAtome(script.charAt(i)))
				i++;
			if (begin != 0)
			{
				// Both ends are clamped to the page count: with 10 pages, "8-20" gives pages 8 to
				// 10, and "15" or "15-20" gives page 10 once.
				nb	= reader.getNumberOfPages();
				if (end > nb) end	= nb;
				if (begin > nb) begin	= nb;
				if (begin <= end)
				{
					for (j = begin ; j <= end ; j++)
						insertPage(j);
				}
				else
				{
					for (j = begin ; j >= end ; j--)
						insertPage(j);
				}
			}
		}
		// Always returns 0.
		return 0;
	}

	public void close()
	{
		if (!status) return;
		// Closing the document finishes the output file; clearing status makes a second call do
		// nothing.
		document.close();
		status	= false;
	}

// Changement de fichier d'entree
	private void setReader(PdfReader reader)
	{
		if (!status) return;
		// Only the input changes; the output document stays open and keeps receiving pages.
		this.reader	= reader;
	}

	public int getlastError()
	{
		return this.error;
	}

	public static void usage()
	{
		System.err.println("usage: java -jar jmbtpdfasm.jar -d<output.pdf> -m<masks> | -s<script> [options]");
		System.err.println("  -d<file>   output PDF (required)");
		System.err.println("  -m<masks>  regex masks of the input file names, separated by ';'");
		System.err.println("  -b<dir>    base folder of the masks (default .)");
		System.err.println("  -a         files in A-Z order (default)");
		System.err.println("  -z         files in Z-A order");
		System.err.println("  -r         recurse into subfolders");
		System.err.println("  -p<list>   pages of each file of the masks, atoms separated by ';': * -* L k a-b a-L");
		System.err.println("  -s<file>   script, one input a line: file.pdf [page list]");
		System.err.println("  -o<file>   outline file, one entry a line: id parent rank page title");
	}

	public static void main(String [] argv)
	{
		try
		{
			// When the constructor throws, close is never reached: the message and usage are
			// printed and the process exits with status 1.
			new jMbtPdfAsm(argv).close();
		}
		catch (Exception ex)
		{
			System.err.println(ex.getMessage());
			usage();
			System.exit(1);
		}
	}

	/**
	 * Builds the bookmark for entry i once; it is stored by id, so a later entry with the same id
	 * is skipped and the first one wins. A parent of 0 hangs the entry under the root. Each
	 * bookmark is created closed and opens its target page fitted to the window.
	 */
	private void insertOutline(int i)
	{
		PdfAction		action;
		PdfDestination	destination;

		if (tPdfOutlines[tOutlines[i].getId()] != null) return;
		if (tOutlines[i].getParent() == 0)
		{
			destination	= new PdfDestination(PdfDestination.FIT);
			action = PdfAction.gotoLocalPage(tOutlines[i].getPage(), destination, writer);
			tPdfOutlines[tOutlines[i].getId()]	= new PdfOutline(outlineRoot, action, tOutlines[i].getTitre(), false);
			return;
		}
		// The parent is made first, through the index of the outline whose id is the parent.
		if (tPdfOutlines[tOutlines[i].getParent()] == null)
			for (int j = 0 ; j < tOutlines.length ; j++)
				if (tOutlines[j].getId() == tOutlines[i].getParent())
					insertOutline(j);
		destination	= new PdfDestination(PdfDestination.FIT);
		action = PdfAction.gotoLocalPage(tOutlines[i].getPage(), destination, writer);
		// For entries "1 0 1 1 Intro", "3 2 1 4 Sub" and "2 0 2 3 Part", entry 3 builds entry 2
		// under the root first and then hangs itself under it.
		tPdfOutlines[tOutlines[i].getId()]	= new PdfOutline(tPdfOutlines[tOutlines[i].getParent()], action, tOutlines[i].getTitre(), false);
	}

// Insert the pages of each input of a script file, one input a line: "file.pdf [page list]"
	private void runScript(String sFile, String oFile)
		throws Exception
	{
		String			line, file, pages;
		BufferedReader	f;
		int				i;

		f	= new BufferedReader(new FileReader(sFile));
		for (line = f.readLine() ; line != null ; line = f.readLine())
		{
			line	= line.trim();
			if (line.length() == 0) continue;
			i		= line.indexOf(' ');
			file	= (i < 0) ? line : line.substring(0, i);
			pages	= (i < 0) ? "" : line.substring(i + 1).trim();
			// The first PDF of the run opens the output; each later one only swaps the reader.
			if (status)
				setReader(new PdfReader(file));
			else
			{
				try
				{
					init(file, oFile);
				}
				catch (DocumentException ex)
				{
					this.error	= JMPA_ERROR_INIT_DOC;
					throw ex;
				}
				catch (IOException ex)
				{
					this.error	= JMPA_ERROR_INIT_IO;
					throw ex;
				}
			}
			try
			{
				if (pages.length() == 0)
					insertAllPages();
				else
					insertPageList(pages);
			}
			catch (Exception ex)
			{
				// The code follows whichever branch failed, and the exception is rethrown
				// unchanged.
				this.error	= (pages.length() == 0) ? JMPA_ERROR_INSERTALLPAGES : JMPA_ERROR_INSERTPAGELIST;
				throw ex;
			}
		}
		f.close();
	}

// Insert all outlines from a List file
// Pre-existant outlines are preserved
	private boolean flushOutlines(String oFile)
		throws IOException
	{
		Outline			outline;
		String			line;
		int				maxId, nbItems;
		ArrayList		al;
		FileReader		fr;
		BufferedReader	f;
		int				i;

		if (!status) return false;
		al	= new ArrayList(50);
		maxId	= 0;
		fr		= new FileReader(oFile);
		f		= new BufferedReader(fr);
		line	= f.readLine();
		while (line != null)
		{
			outline	= new Outline(line);
			if (outline.getId() != 0)
			{
				al.add(outline);
				if (outline.getId() > maxId)
					maxId	= outline.getId();
			}
			line	= f.readLine();
		}
		al.trimToSize();
		f.close();
		fr.close();
		nbItems		= al.size();
		tOutlines	= new Outline [nbItems];
		// The array already has the exact size, so toArray fills it and returns it.
		tOutlines	= (Outline [])al.toArray(tOutlines);
		tPdfOutlines	= new PdfOutline [maxId + 1];
		outlineRoot = cb.getRootOutline();
		for (i = 0 ; i < nbItems ; i++)
		{
			insertOutline(i);
		}
		return true;
	}

	public jMbtPdfAsm(String []argv)
		throws Exception
	{
		int		i, mode;
		String	exMask		= null;
		String	pageList	= null;
		String	dir			= null;
		String	script		= null;
		String	outlines	= null;
		String	mask		= null;
		String	dest		= null;
		makeFileList	makeFL;
	
		// The constructor holds the whole run: pages from the masks, then the script, then the
		// outlines, all into one output left open for close.
		tOutlines	= null;
		this.error	= JMPA_ERROR_NO_ERROR;
		// A-Z order is set by default. -a and -z switch between the two orders and never leave both
		// set, and -r adds the recurse option. The result goes to makeFileList unchanged.
		mode	= makeFileList.MFL_OPTION_ORDER_AZ;
		if (argv.length < 2)
		{
			this.error	= JMPA_ERROR_NOT_ENOUGH_ARGS;
			throw new Exception("argv.length < 2");
		}
	
		for (i = 0 ; i < argv.length ; i++)
		{
			// Every argument must start with '-'; letters with no case below are ignored, an
			// option with nothing after its letter is skipped, and a repeated option keeps its
			// last value.
			if (argv[i].charAt(0) != '-')
			{
				this.error	= JMPA_ERROR_SYNTAX_ERROR;
				throw new Exception("syntax error: " + argv[i]);
			}
			int	argc;
			argc	= argv[i].length();
			switch (argv[i].charAt(1))
			{
			case 'd' :
				if (argc < 3) break;
				dest	= argv[i].substring(2);
				break;
			case 'o' :
				if (argc < 3) break;
				outlines	= argv[i].substring(2);
				break;
			case 's' :
				if (argc < 3) break;
				script	= argv[i].substring(2);
				break;
			case 'm' :
				if (argc < 3) break;
				mask	= argv[i].substring(2);
				break;
			case 'b' :
				if (argc < 3) break;
				dir	= argv[i].substring(2);
				break;
			case 'p' :
				if (argc < 3) break;
				pageList	= argv[i].substring(2).replaceAll(";", " ");
				break;
			case 'a' :
				mode	&= ~makeFileList.MFL_OPTION_ORDER_ZA;
				mode	|= makeFileList.MFL_OPTION_ORDER_AZ;
				break;
			case 'z' :
				mode	&= ~makeFileList.MFL_OPTION_ORDER_AZ;
				mode	|= makeFileList.MFL_OPTION_ORDER_ZA;
				break;
			case 'r' :
				mode	|= makeFileList.MFL_OPTION_RECURSE_SUBDIR;
				break;
			}
		}
		// An output and at least one input source, masks or script, are required.
		if (((mask == null) && (script == null)) || (dest == null))
		{
			this.error	= JMPA_ERROR_NOT_ENOUGH_ARGS;
			throw new Exception("((mask == null) && (script == null)) || (dest == null)");
		}
		if (dir == null) dir	= ".";
		makeFL	= null;
		if (mask != null)
		{
			makeFL	= new makeFileList(dir, mask, exMask, mode);
			if (!makeFL.getStatus())
			{
				this.error	= JMPA_ERROR_FILE_LIST_ERROR;
				throw new Exception("can't build file list");
			}
			// An empty file list is an error only when there is no script; otherwise the run goes
			// on with the script alone.
			if (makeFL.getNbFiles() == 0)
			{
				makeFL.close();
				makeFL	= null;
				if (script == null)
				{
					this.error	= JMPA_ERROR_EMPTY_FILE_LISTE;
					throw new Exception("((nbFiles == 0) && (script == null))");
				}
			}
		}

		if (makeFL != null)
		{
			String	file;
			file	= makeFL.getFirstFile();
			try
			{
				init(file, dest);
			}
			catch (DocumentException ex)
			{
				this.error	= JMPA_ERROR_INIT_DOC;
				makeFL.close();
				throw ex;
			}
			catch (IOException ex)
			{
				this.error	= JMPA_ERROR_INIT_IO;
				makeFL.close();
				throw ex;
			}

			// The same page list, or all pages, is applied to every file in the list; the next
			// file is fetched after the current one is inserted, and null ends the loop.
			while(true)
			{
				if (pageList == null)
				{
					try
					{
						insertAllPages();
					}
					catch (Exception ex)
					{
						this.error	= JMPA_ERROR_INSERTALLPAGES;
						makeFL.close();
						throw ex;
					}
				}
				else
				{
					try
					{
						insertPageList(pageList);
					}
					catch	(Exception ex)
					{
						this.error	= JMPA_ERROR_INSERTPAGELIST;
						makeFL.close();
						throw ex;
					}
				}
				file	= makeFL.getNextFile();
				if (file == null) break;
				try
				{
					setReader(new PdfReader(file));
				}
				catch (IOException ex)
				{
					makeFL.close();
					throw ex;
				}
			}
			makeFL.close();
		}
		// The script runs after the mask's files, into the same output.
		if (script != null)
			runScript(script, dest);
		// Outlines come after every page is inserted, so their page numbers count pages of the
		// whole output. An IOException from the outline file is ignored, and the output is still
		// produced without those bookmarks.
		if (outlines != null)
		{
			try
			{
				flushOutlines(outlines);
			}
			catch (IOException ex) {}
		}
	}
}
