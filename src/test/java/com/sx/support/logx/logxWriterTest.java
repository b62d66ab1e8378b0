/*
 * Tests logxWriter end to end: each case builds a config with logxParmTest.item() and config(),
 * with file logging into a temporary app.log, writes records and reads the file back. The cases
 * check fixed-width columns and the repeated header, per-type filtering and stack traces, append
 * versus backup of an existing file, size-based division, and delivery to a logxServer that prints
 * to standard output.
 */
package com.sx.support.logx;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class logxWriterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String TITLE = "time                    application  level  module";

	private String log()
	{
		return new File(tmp.getRoot(), "app.log").getPath();
	}

	private logxWriter writer(String... pairs) throws Exception
	{
		// Caller pairs are placed after file_log and file_name, and item() applies later pairs
		// last, so a caller can override them, as with file_name below.
		String[] all = new String[pairs.length + 4];
		System.arraycopy(pairs, 0, all, 4, pairs.length);
		all[0] = "file_log";
		all[1] = "true";
		all[2] = "file_name";
		all[3] = log();
		return new logxWriter(logxParmTest.config(tmp.getRoot(), logxParmTest.item(all)).getPath(), "a");
	}

	private String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	private File[] backups()
	{
		return backups(tmp.getRoot());
	}

	private File[] backups(File dir)
	{
		// A backup is the log name with a parenthesised eight-digit and six-digit stamp inserted
		// before .log.
		return dir.listFiles((d, n) -> n.matches("app\\(\\d{8}-\\d{6}\\)\\.log"));
	}

	@Test
	public void writesFixedColumnsHeaderAndTypes() throws Exception
	{
		logxWriter w = writer("information", "false");
		StringBuilder msg = new StringBuilder();
		for (int i = 0; i < 300; ++i)
			msg.append(i % 10);
		w.write("app", "1", "mod", "meth", "message", "first");
		w.write("app", "1", "mod", "meth", "information", "dropped");
		// Debug has no flag yet is written; the 16-character application is cut to 12 characters
		// and the module to 16, while the 300-character message stays whole.
		w.write("application-long", "1", "module-longer-than-16", "meth", "debug", msg.toString());
		for (int i = 3; i <= 33; ++i)
			w.write("app", "1", "mod", "meth", "message", "n" + i);
		w.close();
		List<String> l = Files.readAllLines(new File(log()).toPath());
		// Three header lines, 33 records and a second three-line header: "dropped" is filtered
		// out, so the records are first, the debug line and n3 to n33, and the header reappears
		// before the 33rd record.
		assertEquals(3 + 33 + 3, l.size());
		assertTrue(l.get(1).startsWith(TITLE));
		assertTrue(l.get(0).startsWith("----------------------- ------------ ------ "));
		// The padding implies widths of 12 for application, 6 for level, 16 for module, 32 for
		// method and 12 for type, each followed by one space.
		assertTrue(l.get(3).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} app {10}1 {6}mod {14}meth {29}message {6}first"));
		// substring(24) skips the 23-character timestamp and the space after it.
		assertEquals("application- 1      module-longer-th meth                             debug        " + msg,
				l.get(4).substring(24));
		assertTrue(l.get(36).startsWith(TITLE));
		assertTrue(l.get(38).endsWith("message      n33"));
		assertFalse(read(log()).contains("dropped"));
	}

	@Test
	public void addsStackTraceUnderItsFlag() throws Exception
	{
		logxWriter w = writer();
		w.write("app", "1", "mod", "meth", "error", "with trace");
		// A flag changed on the live parameters applies to the next write; fatal_stack is false in
		// the item defaults, so the fatal record has no trace either.
		w.getParm().disableErrorStack();
		w.write("app", "1", "mod", "meth", "error", "without trace");
		w.write("app", "1", "mod", "meth", "fatal", "fatal_stack off");
		w.close();
		String s = read(log());
		String traced = s.substring(s.indexOf("with trace"), s.indexOf("without trace"));
		// Trace lines are indented by two tabs and begin at the write call, so the calling test
		// method appears in them.
		assertTrue(traced.contains("\n\t\tcom.sx.support.logx.logxWriter.write("));
		assertTrue(traced.contains("logxWriterTest.addsStackTraceUnderItsFlag("));
		assertFalse(s.substring(s.indexOf("without trace")).contains("\t\t"));
	}

	private void old(String path) throws Exception
	{
		FileOutputStream os = new FileOutputStream(path);
		os.write("old\n".getBytes());
		os.close();
	}

	@Test
	public void appendsToOrBacksUpAnExistingFile() throws Exception
	{
		old(log());
		logxWriter w = writer("file_append", "true");
		w.write("app", "1", "mod", "meth", "message", "appended");
		w.close();
		String kept = read(log());
		assertTrue(kept.startsWith("old\n-----"));
		assertEquals(0, backups().length);

		w = writer();
		// Without file_append, the existing file is renamed to a backup while the writer is
		// constructed, leaving an empty log.
		assertEquals(0, new File(log()).length());
		w.write("app", "1", "mod", "meth", "message", "new");
		w.close();
		assertEquals(1, backups().length);
		assertEquals(kept, read(backups()[0].getPath()));
		assertFalse(read(log()).contains("old"));

		// a dot in the directory stays out of the backup name
		File dir = tmp.newFolder("logs.d");
		String inDir = new File(dir, "app.log").getPath();
		old(inDir);
		writer("file_name", inDir).close();
		assertEquals("old\n", read(backups(dir)[0].getPath()));

		// a file that cannot be renamed (its backup name is too long) is kept and appended to
		String longName = new File(tmp.getRoot(), new String(new char[250]).replace('\0', 'x')).getPath();
		old(longName);
		w = writer("file_name", longName);
		w.write("app", "1", "mod", "meth", "message", "after");
		w.close();
		assertTrue(read(longName).startsWith("old\n-----"));
	}

	@Test
	public void dividesBySize() throws Exception
	{
		logxWriter w = writer("file_division", "true", "file_division_type", "size:1k");
		w.write("app", "1", "mod", "meth", "message", "first");
		assertEquals(0, backups().length);
		// the first request carries the header, so 1024 bytes are already written
		w.write("app", "1", "mod", "meth", "message", "second");
		w.close();
		assertEquals(1, backups().length);
		assertTrue(read(backups()[0].getPath()).endsWith("first\n"));
		// After division, the new file holds only the second record and no header.
		assertTrue(read(log()).matches("\\S+ \\S+ +app +1 +mod +meth +message +second\n"));
	}

	@Test
	public void sendsToTheLogServerOfTheDefaultConfig() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// The server prints what it receives to System.out, so output is captured here and
		// restored in finally.
		System.setOut(new PrintStream(got, true));
		try
		{
			logxServer server = new logxServer();
			assertEquals(0, server.start());
			// A second server started while the first one runs returns -1.
			assertEquals(-1, new logxServer().start());
			// the "server" ITEM of the project's own logxcfg.xml
			logxWriter w = new logxWriter("server");
			w.write("app", "1", "mod", "meth", "warning", "to the server");
			w.close();
			// Polls at most 100 times at 50 ms, about five seconds, for the record to arrive.
			for (int i = 0; i < 100 && !got.toString().contains("to the server\n"); ++i)
				Thread.sleep(50);
			// the server closes a connection once its client is done
			Socket c = new Socket("127.0.0.1", 6698);
			c.shutdownOutput();
			// read returns -1 only once the server closes its side; the timeout makes a server
			// that never closes fail the test instead of hanging it.
			c.setSoTimeout(5000);
			assertEquals(-1, c.getInputStream().read());
			c.close();
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(got.toString().contains(TITLE));
		assertTrue(got.toString().contains("warning      to the server\n"));
	}
}
