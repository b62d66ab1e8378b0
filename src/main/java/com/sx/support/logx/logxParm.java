/*
 * Holds the switches of one named logging setup: which targets (console, file, remote server) get
 * output, which message kinds are logged, and how log files are split. loadConfigParm parses an
 * XML file and finds the ITEM element whose name attribute equals the requested name. It copies
 * that element's nineteen attributes into the fields, then derives the split kind and its byte
 * size or interval in seconds from file_division_type. After a load, or without one, the
 * enable/disable methods flip flags by bit mask or one at a time, and the getParmValue_ getters
 * return the current state to callers.
 */
package com.sx.support.logx;

import java.io.File;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/* 日志参数对象 */
public class logxParm {
    /* 日志项 */
    public static final int ID_ALL                      = -1;
    /**
     * Single-bit masks, one per boolean flag, read by enable and disable; they can be OR-ed to
     * address several flags at once, e.g. ID_error | ID_error_stack = 0x300. ID_ALL is -1, which
     * has every bit set, so it selects all fourteen.
     */
    public static final int ID_console_log              = 0x01;
    public static final int ID_file_log                 = 0x02;
    public static final int ID_file_append              = 0x04;
    public static final int ID_file_division            = 0x08;
    public static final int ID_server_log               = 0x10;
    public static final int ID_message                  = 0x20;
    public static final int ID_information              = 0x40;
    public static final int ID_warning                  = 0x80;
    public static final int ID_error                    = 0x100;
    public static final int ID_error_stack              = 0x200;
    public static final int ID_fatal                    = 0x400;
    public static final int ID_fatal_stack              = 0x800;
    public static final int ID_exception                = 0x1000;
    public static final int ID_exception_stack          = 0x2000;
    /* 日志文件分割类型 */
    public static final int FDT_SIZE                    = 1;
    /**
     * Values stored in fdt by loadConfigParm; fdt stays 0, which matches neither, until a
     * file_division_type has been parsed.
     */
    public static final int FDT_TIME                    = 2;
    /* DEFAULT FILE */
    public static final String  DEFAULT_FILE  = "logxcfg.xml";
    /* 扩展标签 */
    private static final String TAG_ITEM                        = "ITEM";
    /* 属性关键字 */
    private static final String ATT_name                        = "name";
    private static final String ATT_console_log                 = "console_log";
    private static final String ATT_file_log                    = "file_log";
    private static final String ATT_file_append                 = "file_append";
    private static final String ATT_file_division               = "file_division";
    private static final String ATT_file_division_type          = "file_division_type";
    private static final String ATT_file_name                   = "file_name";
    private static final String ATT_server_log                  = "server_log";
    private static final String ATT_server_ip                   = "server_ip";
    private static final String ATT_server_port                 = "server_port";
    private static final String ATT_message                     = "message";
    private static final String ATT_information                 = "information";
    private static final String ATT_warning                     = "warning";
    private static final String ATT_error                       = "error";
    private static final String ATT_error_stack                 = "error_stack";
    private static final String ATT_fatal                       = "fatal";
    private static final String ATT_fatal_stack                 = "fatal_stack";
    private static final String ATT_exception                   = "exception";
    private static final String ATT_exception_stack             = "exception_stack";
    /**
     * The order of this array is the index contract for loadConfigParm: atts[j] holds the
     * attribute named attributes[j], and the copies read atts[0] to atts[18] by position, so
     * inserting or reordering a name here means renumbering those reads. Its length is also the
     * exact attribute count every examined ITEM must carry.
     */
    private static final String[] attributes                    = { ATT_name,
                                                                                                                            ATT_console_log,
                                                                                                                            ATT_file_log,
                                                                                                                            ATT_file_append,
                                                                                                                            ATT_file_division,
                                                                                                                            ATT_file_division_type,
                                                                                                                            ATT_file_name,
                                                                                                                            ATT_server_log,
                                                                                                                            ATT_server_ip,
                                                                                                                            ATT_server_port,
                                                                                                                            ATT_message,
                                                                                                                            ATT_information,
                                                                                                                            ATT_warning,
                                                                                                                            ATT_error,
                                                                                                                            ATT_error_stack,
                                                                                                                            ATT_fatal,
                                                                                                                            ATT_fatal_stack,
                                                                                                                            ATT_exception,
                                                                                                                            ATT_exception_stack
                                                                                                                            };
    /* 日志参数 */
    private String name                                 =       null;
    /**
     * Every flag starts false and every string null; loadConfigParm overwrites them only when a
     * matching ITEM is found, otherwise the object keeps whatever it held before.
     */
    private boolean console_log                 =       false;
    private boolean file_log                    =       false;
    private boolean file_append                 =       false;
    private boolean file_division               =       false;
    private String  file_division_type  =       null;
    private String  file_name                   =       null;
    private boolean server_log                  =       false;
    private String  server_ip                   =       null;
    private String  server_port                 =       null;
    private boolean message                     =       false;
    private boolean information                 =       false;
    private boolean warning                     =       false;
    private boolean error                       =       false;
    private boolean error_stack                 =       false;
    private boolean fatal                       =       false;
    private boolean fatal_stack                 =       false;
    private boolean exception                   =       false;
    private boolean exception_stack             =       false;
    /* 日志文件分割参数 */
    private int fdt;                                    // 日志文件分割参数类型     1:按照文件大小分割 | 2:按照时间分割
    /**
     * A load recomputes only the field that matches fdt; the other keeps its earlier value, 0 on a
     * fresh object.
     */
    private long fdt_bytesize;                          // 新文件字节尺寸
    private long fdt_seconds;                           // 新文件时间间隔（s）
    /* 取得配置文件名 */
    public static String getDefaultConfigFile(){return DEFAULT_FILE;}
    /* 加载日志参数项 */
    public void loadConfigParm(String xmlfile, String name) throws JDOMException {
        // The file is parsed in full on every call and nothing is cached, so repeated loads reread
        // it.
        SAXBuilder  sxb =       new SAXBuilder();
        Document    doc;
        Element     root, item;
        List        items;
        // One slot per name in attributes; the array is reused for each ITEM, so each item's
        // lookups replace the previous item's.
        Attribute[] atts =  new Attribute[attributes.length];
        doc =   sxb.build(new File(xmlfile));
        root =  doc.getRootElement();
        // Only direct children of the root named ITEM are scanned; if none matches name, the
        // method returns normally and leaves every field unchanged.
        items =  root.getChildren(TAG_ITEM);
        for(int i = 0; i < items.size(); i++){
            item =  (Element)items.get(i);
            // Each ITEM visited up to and including the match must carry exactly the nineteen
            // attributes, no more and no fewer, so an extra attribute fails the load even when all
            // required ones exist. Items after the match are never examined, because the match
            // branch always ends by returning or throwing.
            if(item.getAttributes().size() != attributes.length){
                throw   new JDOMException("attributes in file: '" + xmlfile + "' is not the specific count: " + attributes.length);
            }
            for(int j = 0; j < attributes.length; j++){
                atts[j] =   item.getAttribute(attributes[j]);
                if( atts[j] == null ){
                    throw   new JDOMException("attributes: " + attributes[j] + " not found in file: '" + xmlfile + "'");
                }
            }
            // The comparison is case-sensitive and the first equal ITEM wins; a null name equals
            // no item, so every item is validated and nothing is copied.
            if( item.getAttribute(ATT_name).getValue().equals(name) ){
                this.name       =       atts[0].getValue();
                // new Boolean(String) yields true only for the text true in any letter case; any
                // other value, such as yes or 1, yields false without an error.
                console_log     =       (new Boolean(atts[1].getValue())).booleanValue();
                file_log        =       (new Boolean(atts[2].getValue())).booleanValue();
                file_append     =       (new Boolean(atts[3].getValue())).booleanValue();
                file_division   =       (new Boolean(atts[4].getValue())).booleanValue();
                file_division_type      =       atts[5].getValue();
                file_name       =       atts[6].getValue();
                server_log      =       (new Boolean(atts[7].getValue())).booleanValue();
                server_ip       =       atts[8].getValue();
                server_port     =       atts[9].getValue();
                message         =       (new Boolean(atts[10].getValue())).booleanValue();
                information =       (new Boolean(atts[11].getValue())).booleanValue();
                warning         =       (new Boolean(atts[12].getValue())).booleanValue();
                error           =       (new Boolean(atts[13].getValue())).booleanValue();
                error_stack =       (new Boolean(atts[14].getValue())).booleanValue();
                fatal           =       (new Boolean(atts[15].getValue())).booleanValue();
                fatal_stack =       (new Boolean(atts[16].getValue())).booleanValue();
                exception   =       (new Boolean(atts[17].getValue())).booleanValue();
                exception_stack =       (new Boolean(atts[18].getValue())).booleanValue();
                // The value is read as a four-letter kind, one character at index 4 that is
                // skipped unchecked, a decimal count, and a one-letter unit as the last character;
                // e.g. time_2h gives value 2 and scale h. It is parsed even when file_division is
                // false, so a matched ITEM must hold one of the forms below. A string shorter than
                // four characters throws StringIndexOutOfBoundsException, and a non-numeric count
                // throws NumberFormatException, neither of them a JDOMException.
                if(file_division_type.substring(0, 4).equalsIgnoreCase("time")){
                    fdt = FDT_TIME;
                    String value = file_division_type.substring(5, file_division_type.length()-1);
                    String scale = file_division_type.substring(file_division_type.length()-1, file_division_type.length());
                    // For time the units m, h and d, in either case, mean minutes, hours and days,
                    // e.g. time_2h gives 3600 * 2 = 7200 seconds; each return ends the load.
                    if(scale.equalsIgnoreCase("m")){
                        fdt_seconds = 60 * Long.parseLong(value);
                        return;
                    }
                    if(scale.equalsIgnoreCase("h")){
                        fdt_seconds = 3600 * Long.parseLong(value);
                        return;
                    }
                    if(scale.equalsIgnoreCase("d")){
                        fdt_seconds = 86400 * Long.parseLong(value);
                        return;
                    }
                    // Any other unit is rejected; by this point the flags, strings and fdt are
                    // already overwritten, so a caller that catches the exception holds a partly
                    // loaded object.
                    throw   new JDOMException("value of attribute file_division_type: " + file_division_type + " is not supported");
                }
                else if(file_division_type.substring(0, 4).equalsIgnoreCase("size")){
                    fdt = FDT_SIZE;
                    String value = file_division_type.substring(5, file_division_type.length()-1);
                    String scale = file_division_type.substring(file_division_type.length()-1, file_division_type.length());
                    // For size the units k, m and g are powers of 1024 bytes, e.g. size_10m gives
                    // 1024 * 1024 * 10 = 10485760; m means megabytes here but minutes for time.
                    if(scale.equalsIgnoreCase("k")){
                        fdt_bytesize = 1024 * Long.parseLong(value);
                        return;
                    }
                    if(scale.equalsIgnoreCase("m")){
                        fdt_bytesize = 1024 * 1024 * Long.parseLong(value);
                        return;
                    }
                    if(scale.equalsIgnoreCase("g")){
                        // 1024 * 1024 * 1024 is 1073741824, still within int range, and
                        // multiplying it by the long count is done in long arithmetic, e.g. a
                        // count of 4 gives 4294967296.
                        fdt_bytesize = 1024 * 1024 * 1024 * Long.parseLong(value);
                        return;
                    }
                    throw   new JDOMException("value of attribute file_division_type: " + file_division_type + " is not supported");
                }
                else{
                    // Kinds other than time or size, in any letter case, reject the item.
                    throw   new JDOMException("value of attribute file_division_type: " + file_division_type + " is not supported");
                }
            }
        }
    }
    /* 加载缺省配置文件日志参数 */
    public void loadConfigParm(String name)throws JDOMException{
        // The relative name logxcfg.xml is resolved by File against the process's working
        // directory.
        loadConfigParm(DEFAULT_FILE, name);
    }
    /* 允许一项或多项日志 */
    public void enable(int item){
        // Each flag whose bit is set in item becomes true, and flags whose bit is clear keep their
        // value, so enable only ever adds; e.g. enable(0x300) sets error and error_stack and
        // nothing else, and bits above 0x2000 are ignored.
        console_log             =       ((item & ID_console_log) == ID_console_log)?true:console_log;
        file_log                =       ((item & ID_file_log) == ID_file_log)?true:file_log;
        file_append             =       ((item & ID_file_append) == ID_file_append)?true:file_append;
        file_division   =       ((item & ID_file_division) == ID_file_division)?true:file_division;
        server_log              =       ((item & ID_server_log) == ID_server_log)?true:server_log;
        message                 =       ((item & ID_message) == ID_message)?true:message;
        information             =       ((item & ID_information) == ID_information)?true:information;
        warning                 =       ((item & ID_warning) == ID_warning)?true:warning;
        error                   =       ((item & ID_error) == ID_error)?true:error;
        error_stack             =       ((item & ID_error_stack) == ID_error_stack)?true:error_stack;
        fatal                   =       ((item & ID_fatal) == ID_fatal)?true:fatal;
        fatal_stack             =       ((item & ID_fatal_stack) == ID_fatal_stack)?true:fatal_stack;
        exception               =       ((item & ID_exception) == ID_exception)?true:exception;
        exception_stack =       ((item & ID_exception_stack) == ID_exception_stack)?true:exception_stack;
    }
    /* 禁止一项或多项日志 */
    public void disable(int item){
        // Mirror of enable: set bits clear their flags and clear bits leave them, so
        // disable(ID_ALL) turns off all fourteen switches, file_append and file_division included.
        console_log             =       ((item & ID_console_log) == ID_console_log)?false:console_log;
        file_log                =       ((item & ID_file_log) == ID_file_log)?false:file_log;
        file_append             =       ((item & ID_file_append) == ID_file_append)?false:file_append;
        file_division   =       ((item & ID_file_division) == ID_file_division)?false:file_division;
        server_log              =       ((item & ID_server_log) == ID_server_log)?false:server_log;
        message                 =       ((item & ID_message) == ID_message)?false:message;
        information             =       ((item & ID_information) == ID_information)?false:information;
        warning                 =       ((item & ID_warning) == ID_warning)?false:warning;
        error                   =       ((item & ID_error) == ID_error)?false:error;
        error_stack             =       ((item & ID_error_stack) == ID_error_stack)?false:error_stack;
        fatal                   =       ((item & ID_fatal) == ID_fatal)?false:fatal;
        fatal_stack             =       ((item & ID_fatal_stack) == ID_fatal_stack)?false:fatal_stack;
        exception               =       ((item & ID_exception) == ID_exception)?false:exception;
        exception_stack =       ((item & ID_exception_stack) == ID_exception_stack)?false:exception_stack;
    }
    /* 允许日志输出到全部目标 [Console | File | Server] */
    public void enableAllTarget(){
        // Only the three target switches change; file_append, file_division and the message-kind
        // flags stay as they are.
        console_log     =       true;
        file_log        =       true;
        server_log      =       true;
    }
    /* 禁止日志输出到全部目标 [Console | File | Server] */
    public void disableAllTarget(){
        console_log     =       false;
        file_log        =       false;
        server_log      =       false;
    }
    public void enableConsole(){
        console_log     =       true;
    }
    public void enableFile(){
        file_log        =       true;
    }
    public void enableServer(){
        server_log      =       true;
    }
    public void disableConsole(){
        console_log     =       false;
    }
    public void disableFile(){
        file_log        =       false;
    }
    public void disableServer(){
        server_log      =       false;
    }
    /* 允许全部类型日志 */
    public void enableAllType(){
        // Sets the nine message-kind flags; target and file options are left untouched.
        message                 =       true;
        information             =       true;
        warning                 =       true;
        error                   =       true;
        error_stack             =       true;
        fatal                   =       true;
        fatal_stack             =       true;
        exception               =       true;
        exception_stack =       true;
    }
    /* 禁止全部类型日志 */
    public void disableAllType(){
        // Clears the same nine flags; targets and file options keep their values.
        message                 =       false;
        information             =       false;
        warning                 =       false;
        error                   =       false;
        error_stack             =       false;
        fatal                   =       false;
        fatal_stack             =       false;
        exception               =       false;
        exception_stack =       false;
    }
    public void enableMessage(){
        message                 =       true;
    }
    public void enableInformation(){
        information             =       true;
    }
    public void enableWarning(){
        warning                 =       true;
    }
    public void enableError(){
        error                   =       true;
    }
    public void enableErrorStack(){
        error_stack             =       true;
    }
    public void enableFatal(){
        fatal                   =       true;
    }
    public void enableFatalStack(){
        fatal_stack             =       true;
    }
    public void enableException(){
        exception               =       true;
    }
    public void enableExceptionStack(){
        exception_stack =       true;
    }
    public void disableMessage(){
        message                 =       false;
    }
    public void disableInformation(){
        information             =       false;
    }
    public void disableWarning(){
        warning                 =       false;
    }
    public void disableError(){
        error                   =       false;
    }
    public void disableErrorStack(){
        error_stack     =       false;
    }
    public void disableFatal(){
        fatal           =       false;
    }
    public void disableFatalStack(){
        fatal_stack     =       false;
    }
    public void disableException(){
        exception       =       false;
    }
    public void disableExceptionStack(){
        exception_stack =       false;
    }
    /* 取得参数项 ------------------------------------------- */
    public String getParmValue_Name(){return name;}
    public boolean getParmValue_ConsoleLog(){return console_log;}
    public boolean getParmValue_FileLog(){return file_log;}
    public boolean getParmValue_FileAppend(){return file_append;}
    public boolean getParmValue_FileDivision(){return file_division;}
    /**
     * Returns the raw attribute text, e.g. time_2h; its parsed form is given by getParmValue_FDT
     * and the two getters after it.
     */
    public String  getParmValue_FileDivisionType(){return file_division_type;}
    public String  getParmValue_FileName(){return file_name;}
    public boolean getParmValue_ServerLog(){return server_log;}
    public String  getParmValue_ServerIp(){return server_ip;}
    public String  getParmValue_ServerPort(){return server_port;}
    public boolean getParmValue_Message(){return message;}
    public boolean getParmValue_Information(){return information;}
    public boolean getParmValue_Warning(){return warning;}
    public boolean getParmValue_Error(){return error;}
    public boolean getParmValue_ErrorStack(){return error_stack;}
    public boolean getParmValue_Fatal(){return fatal;}
    public boolean getParmValue_FatalStack(){return fatal_stack;}
    public boolean getParmValue_Exception(){return exception;}
    public boolean getParmValue_ExceptionStack(){return exception_stack;}
    /**
     * Returns FDT_SIZE, FDT_TIME, or 0 before any load; only the matching one of the next two
     * getters reflects the current configuration.
     */
    public int     getParmValue_FDT(){return fdt;}
    public long    getParmValue_FDT_ByteSize(){return fdt_bytesize;}
    public long    getParmValue_FDT_Seconds(){return fdt_seconds;}
}
