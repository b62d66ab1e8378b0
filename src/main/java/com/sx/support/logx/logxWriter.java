/*
 * Formats log requests into fixed-width text rows and sends each one to the console, a file and/or
 * a socket, as the flags in a logxParm say. A constructor loads or takes the parameters and calls
 * build to open the outputs. After that, the synchronized write filters by type, formatRequest
 * builds the row (with a periodic header and an optional stack trace), and writeString delivers
 * it. The fields count, bytes and ltime carry state between calls: count drives the header, while
 * bytes and ltime decide when writeString renames the file through backupLogFile and reopens a
 * fresh one. close releases the streams that were opened.
 */
package com.sx.support.logx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class is the base class of logx tool.
 * It used to write different request into different appenders.
 */

public class logxWriter implements logxType
{
	/*
	 * Section 1: Member Variables
	 */
	
	// Definitions of string to construct title
	private static final String[] title = 
	{ "time", "application", "level", "module", "method", "type", "message" };

	// Definitions of string to construct line
	private static final String[] line = 
	{ "-", "-", "-", "-", "-", "-", "-" };

	// Definitions of string trunk, every string longer than the trunk will be truncated.
	private static final int[] width = 
	{ 23, 12, 6,16, 32, 12, 256 };
	
	/**
	 * Set once in build and read by nearly every method; its flags decide which outputs exist, so
	 * fos, sock and nos are only used when the matching flag is true.
	 */
	private logxParm parm;
	
	/**
	 * Read before it is incremented in formatRequest, so the header goes out with requests 1, 33,
	 * 65 and so on.
	 */
	private int count = 0; // Number of requests formatted so far.

	/**
	 * Checked before each file write, so a file can pass the size limit by up to one request
	 * before it is divided.
	 */
	private long bytes = 0; // Total bytes written to the current log file.

	/**
	 * Milliseconds since the epoch; build and each file division reset it, and time-based division
	 * measures elapsed seconds from it.
	 */
	private long ltime = 0; // Time of creating the current log.

	private FileOutputStream fos = null;

	private Socket sock = null;

	private OutputStream nos = null;
	
	/*
	 * Section 2: Static Methods
	 */

	private static String getDateTime() // get date / time
	{
		// Builds the current local time as "yyyy-MM-dd HH:mm:ss.SSS", which is 23 characters and
		// fits width[0] exactly.
		Calendar c = new GregorianCalendar();

		int i_year = c.get( Calendar.YEAR );
		// Calendar months count from 0, so the +1 gives the calendar month number.
		int i_month = c.get( Calendar.MONTH ) + 1;
		int i_day = c.get( Calendar.DAY_OF_MONTH );
		int i_ampm = c.get( Calendar.AM_PM );
		int i_hour = c.get( Calendar.HOUR );
		int i_minute = c.get( Calendar.MINUTE );
		int i_second = c.get( Calendar.SECOND );
		int i_millisecond = c.get( Calendar.MILLISECOND );

		String s_year = (new StringBuffer ())
				.append( i_year )
				.toString();

		String s_month = (i_month < 10) ? (new StringBuffer ("0")).append( i_month ).toString ()
				: (new StringBuffer ())	.append( i_month ).toString ();

		String s_day = (i_day < 10) ? (new StringBuffer ("0"))
				.append( i_day ).toString ()
				: (new StringBuffer ())
						.append( i_day ).toString ();

		// HOUR runs 0 to 11, so afternoon adds 12: HOUR 3 with AM_PM PM gives "15". Afternoon
		// values are 12 to 23 and need no leading zero. Morning values are padded, so 9 becomes
		// "09".
		String s_hour = (i_ampm == Calendar.PM) ? (new StringBuffer ())
				.append( i_hour + 12 ).toString ()
				: (i_hour < 10) ? (new StringBuffer ("0"))
						.append( i_hour )
						.toString ()
						: (new StringBuffer ())
								.append( i_hour )
								.toString ();

		String s_minute = (i_minute < 10) ? (new StringBuffer ("0"))
				.append( i_minute )
				.toString ()
				: (new StringBuffer ())
						.append( i_minute )
						.toString ();

		String s_second = (i_second < 10) ? (new StringBuffer ("0"))
				.append( i_second )
				.toString ()
				: (new StringBuffer ())
						.append( i_second )
						.toString ();

		// Milliseconds are padded to three digits: 7 becomes "007" and 42 becomes "042".
		String s_millisecond = (i_millisecond < 10) ? (new StringBuffer ("00"))
				.append( i_millisecond )
				.toString ()
				: (i_millisecond < 100) ? (new StringBuffer ("0"))
						.append( i_millisecond )
						.toString ()
						: (new StringBuffer ())
								.append( i_millisecond )
								.toString ();

		return (new StringBuffer ( s_year ))
				.append( "-" )
				.append( s_month )
				.append( "-" )
				.append( s_day )
				.append( " " )
				.append( s_hour )
				.append( ":" )
				.append( s_minute )
				.append( ":" )
				.append( s_second )
				.append( "." )
				.append( s_millisecond ).toString();
	}

	private static String getDateTime2() // get date / time
	{
		// Same clock reading in the compact form "yyyyMMdd-HHmmss", used only for backup file
		// names; because it stops at whole seconds, backupLogFile needs its collision counter.
		Calendar c = new GregorianCalendar();

		int i_year = c.get( Calendar.YEAR );
		int i_month = c.get( Calendar.MONTH ) + 1;
		int i_day = c.get( Calendar.DAY_OF_MONTH );
		int i_ampm = c.get( Calendar.AM_PM );
		int i_hour = c.get( Calendar.HOUR );
		int i_minute = c.get( Calendar.MINUTE );
		int i_second = c.get( Calendar.SECOND );

		String s_year = (new StringBuffer())
				.append( i_year )
				.toString ();

		String s_month = (i_month < 10) ? (new StringBuffer ( "0" ))
				.append( i_month )
				.toString ()
				: (new StringBuffer() )
						.append( i_month )
						.toString ();

		String s_day = (i_day < 10) ? (new StringBuffer (  "0" ))
				.append( i_day )
				.toString ()
				: (new StringBuffer())
						.append( i_day )
						.toString ();

		String s_hour = (i_ampm == Calendar.PM) ? (new StringBuffer ()).append( i_hour + 12 )
				.toString ()
				: (i_hour < 10) ? (new StringBuffer ("0")).append( i_hour )
						.toString ()
						: (new StringBuffer())
								.append( i_hour )
								.toString ();

		String s_minute = (i_minute < 10) ? (new StringBuffer ( "0" ))
				.append( i_minute )
				.toString ()
				: (new StringBuffer ())
						.append( i_minute )
						.toString ();

		String s_second = (i_second < 10) ? (new StringBuffer ( "0" ))
				.append( i_second )
				.toString ()
				: (new StringBuffer())
						.append( i_second )
						.toString ();

		return (new StringBuffer ( s_year ))
				.append( s_month )
				.append( s_day )
				.append( "-" )
				.append( s_hour )
				.append( s_minute )
				.append( s_second ).toString();
	}

	private static String getStackTrace() // get stack trace
	{
		// The Throwable records the stack at this point, so the first frames are this method,
		// formatRequest and write, followed by the caller's frames, each on its own line indented
		// by a newline and two tabs.
		StackTraceElement[] ste = new Throwable().getStackTrace();
		String str = "";
		for (int i = 0; i < ste.length; ++i)
		{
			str = (new StringBuffer ( str ))
					.append( "\n\t\t" )
					.append( ste[i].toString() )
					.toString ();
		}
		return str;
	}

	/*
	 * Section 3: Constructors
	 */

	private void build(logxParm parm) throws Exception // open the configured outputs
	{
		this.parm = parm;
		ltime = System.currentTimeMillis();
		try
		{
			if (parm.getParmValue_FileLog() == true)
			{
				// Without append, the existing file is renamed aside before a fresh one is opened;
				// a file that cannot be renamed is appended to, not truncated.
				// With append, bytes resumes from the current size, so size-based division counts
				// what is already there.
				if (parm.getParmValue_FileAppend() == false)
				{
					backupLogFile();
				}
				else
				{
					bytes = getLogFileSize();
				}
				fos = new FileOutputStream (parm.getParmValue_FileName(), true);
			}
			if (parm.getParmValue_ServerLog() == true)
			{
				// The port is stored as a string, so a non-numeric value throws here and is
				// reported through the catch below like a connection failure.
				sock = new Socket (parm.getParmValue_ServerIp(),
						Integer.parseInt(parm.getParmValue_ServerPort()) );
				nos = sock.getOutputStream();
			}
		}
		catch (Exception e)
		{
			// A file already opened is closed before the error is passed on.
			if (fos != null)
			{
				fos.close();
			}
			String msg = (new StringBuffer ("exception occured while constructing logxWriter object, ")) .append("exception: ")
						.append( e.toString() ).toString();
			throw new Exception (msg);
		}
	}

	public logxWriter (logxParm parm) throws Exception
	{
		build (parm);
	}

	public logxWriter(String file, String name) throws Exception
	{
		// A failure from loading or from build is wrapped again here, so a build error message
		// carries the prefix twice.
		logxParm parm = new logxParm();
		try
		{
			parm.loadConfigParm (file, name);
			build (parm);
		}
		catch (Exception e)
		{
			String msg = (new StringBuffer ("exception occured while constructing logxWriter object, ")).append("exception: ")
					.append( e.toString() ).toString();
			throw new Exception (msg);
		}
	}

	public logxWriter(String name) throws Exception
	{
		this (logxParm.getDefaultConfigFile(), name);
	}

	/*
	 * Section 4: Values Returning Methods
	 */

	public logxParm getParm()
	{
		return parm;
	}

	/*
	 * Section 5: Permanent Log File Methods
	 */

	public void close() throws Exception
	{
		try
		{
			// Only the outputs whose flags were set in build are closed; the fields keep their
			// closed streams afterwards.
			if (parm.getParmValue_FileLog() == true)
			{
				fos.close();
			}
			if (parm.getParmValue_ServerLog() == true)
			{
				nos.close();
				sock.close();
			}
		}
		catch (Exception e)
		{
			String msg = (new StringBuffer ( "exception occured while closing logxWriter object, " )) 
						.append( "exception: ")
						.append( e.toString() ).toString();
			throw new Exception (msg);
		}
	}

	/*
	 * Section 6: String Methods
	 */

	private String formatString(String[] str, String pad, String sp) // format a
																	// string
	{
		String rs = "";
		// Pads or truncates every column except the last, then appends the last one whole, so
		// width[6] never shortens the message. For example, level "warn" with width 6 becomes
		// "warn" plus two spaces of padding plus the separator.
		for (int i = 0; i < str.length - 1; ++i)
		{
			if (str[i].length() <= width[i]) // pad to end
			{
				rs = (new StringBuffer ( rs )).append( str[i] ).toString ();
				for (int j = str[i].length(); j < width[i]; ++j)
				{
					rs = (new StringBuffer ( rs )).append( pad ).toString ();
				}
				rs = (new StringBuffer ( rs )).append( sp ).toString ();

			}
			else
				// truncate string
			{
				rs = (new StringBuffer (rs) ) .append( str[i].substring (0, width[i]) )
						.append( sp ).toString ();
			}
		}
		rs = (new StringBuffer ( rs )).append( str[str.length - 1] ).toString ();
		return rs;
	}

	private String formatString_before20100812(String[] str, String pad, String sp) // format a
	// string
	{
		// Unlike formatString, this pads the last column too, so header and dash rows have fixed
		// lengths; with the line array and "-" as padding, each column becomes a run of dashes as
		// wide as width[i].
		String rs = "";
		for (int i = 0; i < str.length; ++i)
		{
			if (str[i].length() <= width[i]) // pad to end
			{
				rs = (new StringBuffer ( rs )).append( str[i] ).toString ();
				for (int j = str[i].length(); j < width[i]; ++j)
				{
					rs = (new StringBuffer ( rs )).append( pad ).toString ();
				}
				rs = (new StringBuffer ( rs )).append( sp ).toString ();

			}
			else
				// truncate string
			{
				rs = (new StringBuffer (rs) ) .append( str[i].substring (0, width[i]) )
						.append( sp ).toString ();
			}
		}
		return rs;
	}
	
	private String formatRequest(String app, String level, String module, String method, String type, String msg) // format
																										// a
																										// request
	{
		// The timestamp is taken when the row is formatted, inside the synchronized write.
		String tm = getDateTime();
		String[] content =
				{ tm, app, level, module, method, type, msg };

		String logmsg;
		if (count++ % 32 == 0) // repeat the header every 32 requests
		{
			// Header block: a dash row, the titles, another dash row, then the request row itself.
			logmsg = (new StringBuffer ( formatString_before20100812(line, "-", " ") )) .append( "\n" )
					.append( formatString_before20100812(title, " ", " ") )
					.append( "\n" )
					.append( formatString_before20100812(line, "-", " ") )
					.append( "\n" )
					.append( formatString(content, " ", " ") )
					.append( "\n" ).toString();
		}
		else
		{
			logmsg = (new StringBuffer ( formatString(content, " ", " ") ))
					.append( "\n" ).toString();
		}
		// && binds tighter than ||, so each type is paired with its own stack flag; the trace
		// follows the row and ends with a blank line.
		if (type.equals("error") && parm.getParmValue_ErrorStack() == true
				|| type.equals("fatal") && parm.getParmValue_FatalStack() == true
				|| type.equals("exception")
				&& parm.getParmValue_ExceptionStack() == true)
		{
			logmsg = (new StringBuffer ( logmsg )) .append( getStackTrace() ).append( "\n\n" )
					.toString ();
		}
		return logmsg;
	}

	/*
	 * Section 7: Write Methods
	 */

	private long getLogFileSize()
	{
		// Returning 0 for a missing file or on error makes size division count from zero.
		try
		{
			File f = new File (parm.getParmValue_FileName());
			if (!f.exists())
			{
				return 0;
			}
			else
			{
				return f.length();
			}
		}
		catch (Exception e)
		{
			System.out.print( new StringBuffer ("exception occured in logx while getting ")
					.append("size of file: ")
					.append( parm.getParmValue_FileName() )
					.append( ", exception: ")
					.append( e.toString() ).toString()
					);
			return 0;
		}
	}

	private void backupLogFile()
	{
		// The search starts where the file name begins, so a dot in a directory name is ignored.
		// For "logs/app.log" the search starts at 5 and finds index 8, giving
		// "logs/app(yyyyMMdd-HHmmss).log"; "logs/app" gives "logs/app-yyyyMMdd-HHmmss".
		int index = 0;
		String f1 = parm.getParmValue_FileName();
		// This is the index of the first '.' in the file's own name; it stays 0 when there is none.
		for (int i = f1.length() - new File (f1).getName().length(); i < f1.length(); ++i)
		{
			if (f1.charAt(i) == '.')
			{
				index = i;
				break;
			}
		}

		String f2;
		if (index == 0)
		{
			f2 = (new StringBuffer ( f1 )).append( "-" ).append( getDateTime2() ).toString();
		}
		else
		{
			f2 = (new StringBuffer (f1.substring (0, index)))
					.append( "(" )
					.append( getDateTime2() )
					.append( ")" )
					.append( f1.substring (index, f1.length()) ).toString();
		}
		// A backup from the same second is kept: the new one gets a counter after its name.
		String f3 = f2;
		// The counter goes after the whole name, including the extension: "app(...).log.1", then
		// ".2", until a free name is found.
		for (int n = 1; new File (f2).exists(); ++n)
		{
			f2 = (new StringBuffer ( f3 )).append( "." ).append( n ).toString();
		}

		try
		{
			File source = new File (parm.getParmValue_FileName());
			File target = new File (f2);
			// renameTo reports failure through its boolean result, which is not checked; only a
			// thrown exception reaches the catch, which prints it and pauses the calling thread
			// for ten seconds.
			source.renameTo (target);
		}
		catch (Exception e)
		{
			System.out.print( new StringBuffer ("exception occured in logx while backing ")
					.append("up file: ")
					.append( parm.getParmValue_FileName() )
					.append( ", exception: ")
					.append( e.toString() ).toString()
					);
			try
			{
				Thread.sleep(10000);
			}
			catch (Exception e_)
			{
			}
		}
	}

	private void writeString(String str)
	{
		// Console output happens before any file division and regardless of file or socket errors.
		if (parm.getParmValue_ConsoleLog() == true)
		{
			System.out.print(str);
		}
		try
		{
			if (parm.getParmValue_FileLog() == true)
			{
				if (parm.getParmValue_FileDivision() == true)
				{
					// FDT values other than FDT_SIZE and FDT_TIME never divide the file.
					if (parm.getParmValue_FDT() == logxParm.FDT_SIZE) // Based on size
					{
						// For example, with a limit of 1000 and bytes at 990, a 50-byte request is
						// still written (bytes 1040), and the next call divides the file.
						if (bytes >= parm.getParmValue_FDT_ByteSize())
						{
							fos.close();
							backupLogFile();
							// Reopened under the configured name in append mode; after a
							// successful rename this creates a new empty file.
							fos = new FileOutputStream(parm.getParmValue_FileName(), true);
							bytes = 0;
							ltime = System.currentTimeMillis();
						}
					}
					else
						// Based on time
					if (parm.getParmValue_FDT() == logxParm.FDT_TIME)
					{
						// Integer division truncates to whole seconds, so with a limit of 60 the
						// division happens once at least 60 full seconds have passed.
						if ((System.currentTimeMillis() - ltime) / 1000 >= parm
								.getParmValue_FDT_Seconds())
						{
							fos.close();
							backupLogFile();
							fos = new FileOutputStream(parm.getParmValue_FileName(), true);
							bytes = 0;
							ltime = System.currentTimeMillis();
						}
					}
				}
				// getBytes uses the platform default charset; bytes is counted with the same
				// encoding, so the size check matches what reached the file.
				fos.write( str.getBytes() );
			}
			if (parm.getParmValue_ServerLog() == true)
			{
				nos.write( str.getBytes() );
			}
			// Added after the writes, whichever outputs are on.
			bytes += str.getBytes().length;
		}
		catch (IOException e)
		{
			System.out.print( new StringBuffer ("exception occured in logx while writing ")
					.append("string: ")
					.append( str ).append( ", exception: ").append( e.toString() ).toString()
					);
		}
	}

	/*
	 * Section 8: Request Methods
	 */

	public synchronized void write(String app, String level, String module, String method, String type,
			String msg)
	{
		// Types outside these six pass without filtering, and a null type throws here. Because the
		// method is synchronized, count, bytes, ltime and the stream swaps in writeString stay
		// consistent across threads.
		if (type.equals( "message" ) && parm.getParmValue_Message() == false)
			return;
		if (type.equals( "information" ) && parm.getParmValue_Information() == false)
			return;
		if (type.equals( "warning" ) && parm.getParmValue_Warning() == false)
			return;
		if (type.equals( "error" ) && parm.getParmValue_Error() == false)
			return;
		if (type.equals( "fatal" ) && parm.getParmValue_Fatal() == false)
			return;
		if (type.equals( "exception" ) && parm.getParmValue_Exception() == false)
			return;
		// Formatting and delivery happen under the same lock, so rows from different threads never
		// interleave.
		writeString (formatRequest(app, level, module, method, type, msg));
	}

}
