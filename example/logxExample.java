import com.sx.support.logx.logxWriter;

/**
 * Writes a few log requests through the named ITEM of logxcfg.xml in the working directory.
 * Usage: java -cp "target/classes:target/dependency/*" example/logxExample.java default
 */
public class logxExample
{
	public static void main(String[] args) throws Exception
	{
		logxWriter log = new logxWriter(args.length > 0 ? args[0] : "default");
		log.write("example", "1", "main", "logxExample.main", "message", "logx example started");
		log.write("example", "1", "main", "logxExample.main", "information", "config item: " + log.getParm().getParmValue_Name());
		log.write("example", "2", "main", "logxExample.main", "warning", "this is a warning");
		log.write("example", "3", "main", "logxExample.main", "error", "this is an error, with the stack trace when error_stack is on");
		log.write("example", "1", "main", "logxExample.main", "debug", "other types are always written");
		log.close();
	}
}
