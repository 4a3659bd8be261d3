/*
 * Drives the jMbtPdfAsm command-line assembler end to end on PDFs built with iText: pdf makes
 * input files whose page widths tag each page, and run appends a -d output path, builds and closes
 * the assembler, then reads the output's page widths back as a space-separated string so page
 * order and selection can be compared directly. Further tests inspect bookmarks, the rotation
 * matrices in page content and the messages thrown for bad command lines.
 */
package com.alsadex.util.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class jMbtPdfAsmTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	// A PDF whose pages are as wide as the widths given, each turned by the rotation
	private File pdf(String name, int rotation, int... widths)
		throws Exception
	{
		File		f	= new File(tmp.getRoot(), "in/" + name);
		f.getParentFile().mkdirs();
		Document	d	= new Document();
		PdfWriter	w	= PdfWriter.getInstance(d, new FileOutputStream(f));
		for (int i = 0 ; i < widths.length ; i++)
		{
			Rectangle	r	= new Rectangle(widths[i], 400);
			// Each rotate turns the page by 90 degrees, so the loop runs rotation / 90 times;
			// getPageSize later ignores /Rotate, which keeps the given width readable.
			for (int k = 0 ; k < rotation ; k += 90)
				r	= r.rotate();
			// A new page size applies from the next page opened, so it is set before open or
			// newPage.
			d.setPageSize(r);
			if (i == 0) d.open(); else d.newPage();
			// iText does not emit an empty page, so each page gets a small stroked rectangle.
			w.getDirectContent().rectangle(0, 0, 10, 20);
			w.getDirectContent().stroke();
		}
		d.close();
		return f;
	}

	// Runs the assembler as main does, and gives the unrotated widths of the output's pages
	private String run(String... argv)
		throws Exception
	{
		File	out	= new File(tmp.getRoot(), "out.pdf");
		String []	a	= new String [argv.length + 1];
		System.arraycopy(argv, 0, a, 0, argv.length);
		a[argv.length]	= "-d" + out.getPath();
		new jMbtPdfAsm(a).close();
		PdfReader	r	= new PdfReader(out.getPath());
		String		s	= "";
		for (int i = 1 ; i <= r.getNumberOfPages() ; i++)
			s	+= (i > 1 ? " " : "") + (int)r.getPageSize(i).width();
		return s;
	}

	private String base()
	{
		return "-b" + tmp.getRoot().getPath() + "/in";
	}

	@Test
	public void mergesMaskedFilesInOrderWithPageList()
		throws Exception
	{
		pdf("a.pdf", 0, 101, 102, 103);
		pdf("b.pdf", 0, 201, 202);
		assertEquals("101 102 103 201 202", run(base(), "-m.*\\.pdf"));
		assertEquals("201 202 101 102 103", run(base(), "-m.*\\.pdf", "-z"));
		// L-2 runs from the last page back to page 2, then 1 adds page 1, for each file: a.pdf
		// gives 103 102 101, then b.pdf gives 202 201.
		assertEquals("103 102 101 202 201", run(base(), "-ma.*;b.*", "-pL-2;1"));
	}

	@Test
	public void scriptRunsAfterTheMaskIntoTheSameOutput()
		throws Exception
	{
		File	a	= pdf("a.pdf", 0, 101, 102, 103, 104);
		File	b	= pdf("b.pdf", 0, 201, 202);
		File	job	= tmp.newFile("job.txt");
		Files.write(job.toPath(), (a + " 4;2\n\n" + b + "\n" + a + " L-2\n").getBytes("ISO-8859-1"));
		// The mask's output comes first (201 202 from b.pdf), then the script lines in order:
		// a.pdf pages 4;2, the blank line skipped, all of b.pdf, and a.pdf L-2.
		assertEquals("201 202 104 102 201 202 104 103 102", run(base(), "-mb.pdf", "-s" + job));
		// A mask matching nothing is accepted when a script is given.
		assertEquals("104 102 201 202 104 103 102", run(base(), "-mnone", "-s" + job));
		Files.write(job.toPath(), "missing.pdf\n".getBytes("ISO-8859-1"));
		assertEquals("missing.pdf not found as file or resource.", messageOf("-s" + job, "-dx.pdf"));
	}

	@Test
	public void outlinesGivenChildFirstLandUnderTheirParents()
		throws Exception
	{
		pdf("a.pdf", 0, 101, 102, 103, 104, 105);
		File	ol	= tmp.newFile("outlines.txt");
		// The second field names a parent by another line's first field, with 0 for top level; Sub
		// and Deep are listed before their parents yet end under Top and Sub.
		Files.write(ol.toPath(), "3 2 1 3 Sub\n2 0 1 1 Top\n1 0 2 5 Other\n4 3 1 4 Deep\n".getBytes("ISO-8859-1"));
		run(base(), "-ma.pdf", "-o" + ol);
		List	top	= SimpleBookmark.getBookmark(new PdfReader(new File(tmp.getRoot(), "out.pdf").getPath()));
		assertEquals("[Top, Other]", titles(top));
		List	sub	= (List)((HashMap)top.get(0)).get("Kids");
		assertEquals("[Sub]", titles(sub));
		assertEquals("[Deep]", titles((List)((HashMap)sub.get(0)).get("Kids")));
		assertEquals(null, ((HashMap)top.get(1)).get("Kids"));
	}

	private String titles(List l)
	{
		String	s	= "";
		for (int i = 0 ; i < l.size() ; i++)
			s	+= (i > 0 ? ", " : "") + ((HashMap)l.get(i)).get("Title");
		return "[" + s + "]";
	}

	// Each output page keeps its input's /Rotate, so its content must draw the imported page with
	// the identity: the product of its "cm" matrices
	@Test
	public void rotatedPagesLookAsInTheirInput()
		throws Exception
	{
		for (int rotation = 0 ; rotation < 360 ; rotation += 90)
		{
			pdf("r.pdf", rotation, 200, 300);
			run(base(), "-mr.pdf", "-p2;1");
			PdfReader	r	= new PdfReader(new File(tmp.getRoot(), "out.pdf").getPath());
			for (int i = 1 ; i <= 2 ; i++)
			{
				assertEquals(rotation, r.getPageRotation(i));
				// Captures the six operands of each cm operator in the page content.
				Matcher	m	= Pattern.compile("(\\S+) (\\S+) (\\S+) (\\S+) (\\S+) (\\S+) cm")
					.matcher(new String(r.getPageContent(i), "ISO-8859-1"));
				double []	t	= {1, 0, 0, 1, 0, 0};
				while (m.find())
				{
					double []	n	= new double [6];
					for (int k = 0 ; k < 6 ; k++)
						n[k]	= Double.parseDouble(m.group(k + 1));
					// Each cm concatenates onto the current matrix, so n premultiplies t; for
					// example 1 0 0 1 5 0 cm followed by 1 0 0 1 -5 0 cm leaves t at the identity,
					// the 5 and -5 cancelling in t[4].
					t	= new double [] {n[0] * t[0] + n[1] * t[2], n[0] * t[1] + n[1] * t[3],
						n[2] * t[0] + n[3] * t[2], n[2] * t[1] + n[3] * t[3],
						n[4] * t[0] + n[5] * t[2] + t[4], n[4] * t[1] + n[5] * t[3] + t[5]};
				}
				assertArrayEquals("rotation " + rotation, new double [] {1, 0, 0, 1, 0, 0}, t, 1e-4);
			}
		}
	}

	@Test
	public void badCommandLinesThrowTheirMessages()
		throws Exception
	{
		pdf("a.pdf", 0, 101);
		assertEquals("argv.length < 2", messageOf("-ma.pdf"));
		assertEquals("syntax error: a.pdf", messageOf("a.pdf", "-dx.pdf"));
		// Without -d the assembler refuses even though a mask is given.
		assertEquals("((mask == null) && (script == null)) || (dest == null)", messageOf(base(), "-ma.pdf"));
		assertEquals("((nbFiles == 0) && (script == null))", messageOf(base(), "-mnone", "-dx.pdf"));
		assertEquals("can't build file list", messageOf("-b" + new File(tmp.getRoot(), "no"), "-m.*", "-dx.pdf"));
	}

	/**
	 * Returns the constructor's exception message and fails the test if construction completes.
	 */
	private String messageOf(String... argv)
	{
		try
		{
			new jMbtPdfAsm(argv);
		}
		catch (Exception ex)
		{
			return ex.getMessage();
		}
		fail("no exception for " + String.join(" ", argv));
		return null;
	}
}
