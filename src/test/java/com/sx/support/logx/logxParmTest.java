/*
 * Tests logxParm by writing generated LOGX files into a temporary folder and loading the ITEM
 * named "a" from them. item() and config() build the XML text and are reused by logxWriterTest;
 * load() ties them to one logxParm. The cases cover which ITEM wins, how division types become
 * seconds or bytes, which items make the load throw JDOMException, that a load without a match
 * keeps earlier values, and how enable and disable map onto ID_ bits.
 */
package com.sx.support.logx;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.JDOMException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class logxParmTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One ITEM with the 19 attributes; pairs override them, a null value drops one, a new key adds one.
	 */
	static String item(String... pairs)
	{
		// A LinkedHashMap keeps the default attribute order, so an override replaces a value in
		// place and a new key is added at the end.
		Map<String, String> a = new LinkedHashMap<String, String>();
		String[] d = { "name", "a", "console_log", "false", "file_log", "false", "file_append", "false",
				"file_division", "false", "file_division_type", "size:1k", "file_name", "app.log",
				"server_log", "false", "server_ip", "127.0.0.1", "server_port", "6698", "message", "true",
				"information", "true", "warning", "true", "error", "true", "error_stack", "true",
				"fatal", "true", "fatal_stack", "false", "exception", "true", "exception_stack", "false" };
		for (int i = 0; i < d.length; i += 2)
			a.put(d[i], d[i + 1]);
		// Override pairs are applied after the defaults and must come in key/value pairs, or
		// pairs[i + 1] throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2)
			a.put(pairs[i], pairs[i + 1]);
		StringBuilder sb = new StringBuilder("<ITEM");
		for (Map.Entry<String, String> e : a.entrySet())
			if (e.getValue() != null)
				sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
		return sb.append("/>").toString();
	}

	static File config(File dir, String... items) throws Exception
	{
		// Every call writes the same cfg.xml, so a later config() in one test overwrites the
		// earlier file.
		File f = new File(dir, "cfg.xml");
		StringBuilder sb = new StringBuilder("<LOGX>");
		for (String s : items)
			sb.append(s);
		FileOutputStream os = new FileOutputStream(f);
		os.write(sb.append("</LOGX>").toString().getBytes("UTF-8"));
		os.close();
		return f;
	}

	private logxParm load(String... items) throws Exception
	{
		logxParm p = new logxParm();
		p.loadConfigParm(config(tmp.getRoot(), items).getPath(), "a");
		return p;
	}

	@Test
	public void loadsFirstMatchingItem() throws Exception
	{
		// The first ITEM is named "b" and skipped; the second keeps the default name "a" and wins,
		// and the third, also "a", is ignored, which is why file_name is x.log and not second.log.
		logxParm p = load(item("name", "b", "console_log", "true"),
				item("console_log", "true", "file_name", "x.log", "server_ip", "::1", "server_port", "7",
						"file_division_type", "time:30m", "message", "false"),
				item("file_name", "second.log"));
		assertEquals("a", p.getParmValue_Name());
		assertTrue(p.getParmValue_ConsoleLog());
		assertFalse(p.getParmValue_FileLog());
		assertEquals("x.log", p.getParmValue_FileName());
		assertEquals("::1", p.getParmValue_ServerIp());
		assertEquals("7", p.getParmValue_ServerPort());
		assertEquals("time:30m", p.getParmValue_FileDivisionType());
		assertFalse(p.getParmValue_Message());
		assertTrue(p.getParmValue_ErrorStack());
		assertFalse(p.getParmValue_ExceptionStack());
		assertEquals(logxParm.FDT_TIME, p.getParmValue_FDT());
		// time:30m gives 30 * 60 = 1800 seconds.
		assertEquals(1800, p.getParmValue_FDT_Seconds());
	}

	@Test
	public void parsesDivisionUnits() throws Exception
	{
		assertEquals(7200, load(item("file_division_type", "time:2h")).getParmValue_FDT_Seconds());
		// Kind and unit are matched regardless of case, and a day is 86400 seconds, so TIME:1D
		// gives 86400.
		assertEquals(86400, load(item("file_division_type", "TIME:1D")).getParmValue_FDT_Seconds());
		logxParm p = load(item("file_division_type", "size:4k"));
		assertEquals(logxParm.FDT_SIZE, p.getParmValue_FDT());
		// Sizes use powers of 1024: 4k is 4 * 1024 = 4096, and 3g below is 3 * 2^30 = 3221225472,
		// beyond int range, hence the long literal.
		assertEquals(4096, p.getParmValue_FDT_ByteSize());
		assertEquals(10485760, load(item("file_division_type", "size:10m")).getParmValue_FDT_ByteSize());
		assertEquals(3221225472L, load(item("file_division_type", "size:3g")).getParmValue_FDT_ByteSize());
	}

	@Test
	public void rejectsMalformedItems() throws Exception
	{
		// An unknown attribute, a missing one, a seconds unit and an unknown kind must each throw
		// JDOMException; the empty catch is the passing path.
		String[] bad = { item("level", "1"), item("error_stack", null),
				item("file_division_type", "time:5s"), item("file_division_type", "days:5d") };
		for (String b : bad)
		{
			try
			{
				load(b);
				fail(b);
			}
			catch (JDOMException e)
			{
			}
		}
		// a malformed earlier ITEM of another name aborts the load as well
		try
		{
			load(item("name", "b", "file_name", null), item());
			fail();
		}
		catch (JDOMException e)
		{
		}
	}

	@Test
	public void noMatchChangesNothing() throws Exception
	{
		logxParm p = load(item("file_name", "keep.log", "file_division_type", "size:2k"));
		// The file now holds only an ITEM named "b", so all values from the first load must
		// survive.
		p.loadConfigParm(config(tmp.getRoot(), item("name", "b", "file_name", "other.log",
				"file_division_type", "time:1h", "message", "false")).getPath(), "a");
		assertEquals("a", p.getParmValue_Name());
		assertEquals("keep.log", p.getParmValue_FileName());
		assertTrue(p.getParmValue_Message());
		assertEquals(logxParm.FDT_SIZE, p.getParmValue_FDT());
		assertEquals(2048, p.getParmValue_FDT_ByteSize());
	}

	/** The fourteen flags as a mask of ID_ bits. */
	private static int flags(logxParm p)
	{
		// Array order fixes the bit positions, console_log at bit 0 up to exception_stack at bit
		// 13, and the test below checks the ID_ constants against it.
		boolean[] f = { p.getParmValue_ConsoleLog(), p.getParmValue_FileLog(), p.getParmValue_FileAppend(),
				p.getParmValue_FileDivision(), p.getParmValue_ServerLog(), p.getParmValue_Message(),
				p.getParmValue_Information(), p.getParmValue_Warning(), p.getParmValue_Error(),
				p.getParmValue_ErrorStack(), p.getParmValue_Fatal(), p.getParmValue_FatalStack(),
				p.getParmValue_Exception(), p.getParmValue_ExceptionStack() };
		int mask = 0;
		for (int i = 0; i < f.length; ++i)
			mask |= f[i] ? 1 << i : 0;
		return mask;
	}

	@Test
	public void switchesOnlySelectedItems()
	{
		final int all = 0x3fff;
		for (int i = 0; i < 14; ++i)
		{
			logxParm one = new logxParm();
			// A fresh logxParm yields exactly this one bit, which shows all fourteen flags start
			// false.
			one.enable(1 << i);
			assertEquals(1 << i, flags(one));
			one.enable(logxParm.ID_ALL);
			assertEquals(all, flags(one));
			one.disable(1 << i);
			assertEquals(all & ~(1 << i), flags(one));
		}
		logxParm p = new logxParm();
		p.enable(logxParm.ID_file_log | logxParm.ID_warning | logxParm.ID_exception_stack);
		assertEquals(logxParm.ID_file_log | logxParm.ID_warning | logxParm.ID_exception_stack, flags(p));
		p.disable(logxParm.ID_ALL);
		assertEquals(0, flags(p));

		p.enableAllTarget();
		assertEquals(logxParm.ID_console_log | logxParm.ID_file_log | logxParm.ID_server_log, flags(p));
		p.enableAllType();
		p.disableAllTarget();
		p.disableError();
		p.enableFile();
		// & binds before |, so this reads file_log | (all flags except the low five bits,
		// console_log through server_log, and error).
		assertEquals(logxParm.ID_file_log | all & ~0x1f & ~logxParm.ID_error, flags(p));
		p.disableAllType();
		assertEquals(logxParm.ID_file_log, flags(p));
	}
}
