/*
 * Loads DLF XML documents into a database table, writes table rows back out as DLF or XLIFF XML,
 * and validates documents against bundled schemas. A connection must be supplied through open or
 * setConnection before any load or unload; otherwise those calls throw a RuntimeException. Loading
 * parses the input with a SAX parser whose SAXHandler passes content to a new DatabaseHandler.
 * Unloading sends a fixed XML skeleton through a SAXXMLFilter built on a DatabaseHandler and
 * writes the result to the caller's Writer with a Transformer. Setters record flags in one shared
 * Options object, and the counts, duplicate reports and logs read the DatabaseHandler left by the
 * latest load or unload.
 */
package oracle.i18n.dlf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

class DLFLoaderImpl implements DLFLoader
{
    private SAXParserFactory m_factory;
    private SAXParser m_parser;  
    private DefaultHandler m_handler;
    /**
     * Replaced on each load or unload, so the getters and log writers report on the most recent
     * run; before the first run they return 0 or null.
     */
    private DatabaseHandler m_dbhandler;
    private Connection m_con;
    private Options m_options;
    /**
     * True when open(url, username, passwd) ran with a connection present; close() closes the
     * connection only in that case and leaves a caller-supplied one open.
     */
    private boolean    m_internal_connection;
    private SAXXMLFilter m_filter;

    // for unloading data
    private TransformerFactory m_transfactory;
    private Transformer m_transformer;
    private Source m_source;
    private Result m_result;
    
    // for tracing/logging
    private String m_load_source;
    /**
     * Static, so every instance uses this one formatter for the timestamp in the COMPLETE trace
     * line.
     */
    private static final SimpleDateFormat s_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    
    /**
     * Starts with no connection and fresh options; a connection must be set before loading or
     * unloading.
     */
    public DLFLoaderImpl()
    {
        m_internal_connection = false;
        m_options = new Options();
    }
    
    /**
     * Keeps the caller's Options object itself, so later changes made through that object also
     * affect this loader.
     */
    public DLFLoaderImpl(Options options)
    {
        m_internal_connection = false;
        m_options = options;
    }
    
    /**
     * A new connection is requested only if none is held; if one already exists, the arguments are
     * ignored but the connection is still marked internal, so close() will close it.
     */
    public void open(String url, String username, String passwd) throws Exception
    {
        if ( m_con == null )   
        {
            m_con = DatabaseHandler.getConnection(url,username,passwd);
        }

        if ( m_con != null )
        {
            m_internal_connection = true;
        }
    }

    /**
     * Only fills an empty slot: an existing connection is kept, and the internal flag is left as
     * it was.
     */
    public void open(Connection con)
    {
        if ( m_con == null )
        {
            m_con = con;
        }
    }
    
    /**
     * Replaces the connection unconditionally without resetting the internal flag, so close() also
     * closes this connection if the previous one came from open(url, username, passwd).
     */
    public void setConnection(Connection con)
    {
        m_con = con;
    }

    public Connection getConnection()
    {
        return m_con;
    }
    
    /**
     * Commits pending work when auto-commit is off, closes the connection only if it is marked
     * internal, then clears both fields so a later open can set a new connection.
     */
    public void close() throws SQLException
    {
        if ( m_con != null )
        {
            if ( !m_con.getAutoCommit() )
            {
                m_con.commit();
            }
            
            if ( m_internal_connection )
            {
                m_con.close();
            }
            
            m_con = null;
            m_internal_connection = false;
        }
    }
    
    /**
     * Parses the whole document in one pass and returns the upload count of the DatabaseHandler
     * created for this call.
     */
    public int load(InputSource source) throws Exception
    {
        if ( m_con == null || m_con.isClosed() )
        {
            throw new RuntimeException("CONNECTION INVALID");
        }
        else
        {
            try
            {
                // The factory, parser and handlers are built anew on every call, so counts and
                // duplicate lists restart with each load.
                m_factory = SAXParserFactory.newInstance();
                m_factory.setNamespaceAware(true);
                // external entities are not resolved
                m_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                m_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                m_parser = m_factory.newSAXParser();        
                // Options are initialised before the DatabaseHandler that reads them is
                // constructed.
                m_options.init();
                m_dbhandler = new DatabaseHandler(m_con,m_options);
                m_handler = new SAXHandler(m_dbhandler);
                m_parser.parse(source,m_handler);
            
                // print out tracing/loggging
                if ( m_options.is(8192) )
                {
                    // With the trace flag on, one COMPLETE line records the counts and times.
                    // Parse time is total minus query time, and each average is divided by the
                    // upload count. For example, a total of 900, a query time of 300 and 3 uploads
                    // give averages of 300, 100 and 200. With zero uploads each average is 0,
                    // which avoids dividing by zero.
                    m_dbhandler.getTraceWriter().write(
                        "COMPLETE," + 
                            s_sdf.format(new Date()) + "," +
                            m_load_source + "," +
                            "Number of Load Data," + m_dbhandler.getUploadCount() + "," +
                            "Total Load Time," + Long.toString(m_dbhandler.getTotalTime()) + "," +
                            "Total Query Time," + Long.toString(m_dbhandler.getTotalQueryTime()) + "," +
                            "Total File Parse Time," + Long.toString(m_dbhandler.getTotalTime()-m_dbhandler.getTotalQueryTime()) + "," +
                            "Average Load Time," + Long.toString((m_dbhandler.getUploadCount()==0) ? 0 : m_dbhandler.getTotalTime()/m_dbhandler.getUploadCount()) + "," +
                            "Average Query Time," + Long.toString((m_dbhandler.getUploadCount()==0) ? 0 : m_dbhandler.getTotalQueryTime()/m_dbhandler.getUploadCount()) + "," +
                            "Average File Parse Time," + Long.toString((m_dbhandler.getUploadCount()==0) ? 0 : (m_dbhandler.getTotalTime()-m_dbhandler.getTotalQueryTime())/m_dbhandler.getUploadCount()) + 
                            "\n");
                    m_dbhandler.getTraceWriter().flush();
                }
            }
            catch (SAXException saxe)
            {
                // Array index errors, and SQL errors whose message contains that code, become a
                // generic loading failure that names the source. Any other wrapped exception is
                // rethrown unwrapped, and a SAXException with no cause is rethrown as is.
                if ( (saxe.getException() instanceof ArrayIndexOutOfBoundsException) ||
                     (saxe.getException() instanceof SQLException && saxe.getMessage().contains("ORA-01461")) )
                {
                    throw new RuntimeException("LOADING FAILURE: Exception found in loading the dlf file " + m_load_source);
                }
                else if (saxe.getException() != null )
                {
                    throw saxe.getException();
                }
                else
                {
                    throw saxe;
                }
            }
            return m_dbhandler.getUploadCount();
        }
    }
    
    /**
     * The file path becomes the trace source, and the try-with-resources closes the file stream
     * whether loading returns or fails.
     */
    public int load(String sourceFile) throws Exception
    {   
        try (InputStream in = new FileInputStream(new File(sourceFile)))
        {
            m_load_source = sourceFile;
            return load(new InputSource(in));
        }
    }
       
    public int load(InputStream is) throws Exception
    {   
        // The stream's toString() becomes the trace source; this method does not close the stream
        // itself.
        m_load_source = is.toString();
        return load(new InputSource(is));
    }
   
    public int load(Reader r) throws Exception
    {   
        m_load_source = r.toString();
        return load(new InputSource(r));
    }
     
    /**
     * The URL's stream is opened here and closed by the try-with-resources after loading.
     */
    public int load(URL url) throws Exception
    {   
        try (InputStream in = url.openConnection().getInputStream())
        {
            m_load_source = url.toString();
            return load(new InputSource(in));
        }
    }
   
	/**
	 * Sets the XLIFF option before delegating; the private unload clears it as soon as it reads
	 * it, so the option covers only this call.
	 */
	public void unload(String table, Writer w, boolean isXLIFF ) throws Exception
    {   
        if ( isXLIFF )
            m_options.set(524288,true);
		unload(table,w);
	}

    public void unload(String table, Writer w) throws Exception
    {   
        // Unloads every column, with no filter on the rows.
        unload(table,"select * from "+table,w);
    }
     
    public void unload(String table, String[] columns, Writer w, boolean isXLIFF) throws Exception
    {   
        if ( isXLIFF )
            m_options.set(524288,true);
		unload(table,columns,w);
	}
    
    public void unload(String table, String[] columns, Writer w) throws Exception
    {  
        unload(table,columns,null,w);
    }

    public void unload(String table, String[] columns, String where_clause, Writer w, boolean isXLIFF) throws Exception
    {  
        if ( isXLIFF )
             m_options.set(524288,true);
	    unload(table,columns,where_clause,w);
    }

    /**
     * Joins the column names with commas, uses * when columns is null, and appends the where
     * clause only when one is given. For example, columns {A, B} on table T with clause X=1 give
     * "select A, B from T where X=1". Names and clause are inserted exactly as passed, and an
     * empty array throws at columns[0].
     */
    public void unload(String table, String[] columns, String where_clause, Writer w) throws Exception
    {  
        StringBuffer sql = new StringBuffer("select ");
        if ( columns == null )
        {
            columns = new String[1];
            columns[0] = "*";
        }
        sql.append(columns[0]);
        for ( int i=1; i<columns.length; i++ )
        {
            sql.append(", ");
            sql.append(columns[i]);
        }
        
        sql.append(" from ");
        sql.append(table);
        if ( where_clause != null )
        {
            sql.append(" where ");
            sql.append(where_clause);      
        }
        
        unload(table,sql.toString(),w);
    }

    /**
     * Builds the output by sending a fixed skeleton through SAXXMLFilter and a Transformer with no
     * stylesheet into the Writer. The skeleton holds no data, so any rows in the output come from
     * the filter and its DatabaseHandler.
     */
    private void unload(String table, String sql, Writer w) throws Exception
    {  
        if ( m_con == null || m_con.isClosed() )
        {
            throw new RuntimeException("CONNECTION INVALID");
        }

        try
        {
            m_options.init();
            // Removes one leading and one trailing quote character, so the table name stored in
            // the options is unquoted; for example, "EMP" becomes EMP. The SQL text keeps the
            // original name.
            table = table.replaceAll("^[\"|\'|`]","");
            table = table.replaceAll("[\"|\'|`]$","");
            // Stores the table name together with its query in the options, before the
            // DatabaseHandler that receives those options is built.
            m_options.set(table,sql);
            m_dbhandler = new DatabaseHandler(m_con,m_options);
            m_filter = new SAXXMLFilter(XMLReaderFactory.createXMLReader(),m_dbhandler);
            m_transfactory = TransformerFactory.newInstance();
            m_transformer = m_transfactory.newTransformer();
            // The XLIFF option is cleared as soon as it is read, so a later unload without isXLIFF
            // goes back to the plain table skeleton.
            if ( m_options.is(524288) )
            {
                m_options.set(524288,false);
                StringBuilder  sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" ?>");
                sb.append("<xliff version='1.2' xml:lang=\"en\" xmlns='urn:oasis:names:tc:xliff:document:1.2' xmlns:dlf='http://www.oracle.com/i18n/dlf/1'>");
                sb.append("<file original='dlfunloader.xlf' source-language='en' target-language='en' datatype='x-oracle-dlf'>");
                sb.append("<dlf:table><dlf:lookup-key/><dlf:columns/></dlf:table>");
                sb.append("<body></body>");
                sb.append("</file></xliff>");

                m_source = new SAXSource(m_filter,  new InputSource(new StringReader(sb.toString())));
            }
            else
            {
                StringBuilder  sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" ?>");
                sb.append("<table>");
                sb.append("<lookup-key/>");
                sb.append("<columns/>");
                sb.append("<dataset/>");
                sb.append("</table>");

                m_source = new SAXSource(m_filter,  new InputSource(new StringReader(sb.toString())));
            }
            m_result = new StreamResult(w);

            // Turns on indentation; the transformer copies the filtered events to the Writer
            // unchanged.
            m_transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            m_transformer.transform(m_source, m_result);
        }
        catch (SAXException saxe)
        {
            // Unwraps an exception carried inside the SAXException so callers see the underlying
            // error; one with no cause is rethrown as is.
            if (saxe.getException() != null )
            {
                throw saxe.getException();
            }
            else
            {
                throw saxe;
            }
        }
    }

    /**
     * The file stream is closed after validation, whatever the result.
     */
    public boolean validate(String XMLFileName) throws Exception
    {
        try (InputStream in = new FileInputStream(new File(XMLFileName)))
        {
            return validate(new InputSource(in));
        }
    }

    /**
     * The URL stream is closed after validation, whatever the result.
     */
    public boolean validate(URL url) throws Exception
    {
        try (InputStream in = url.openConnection().getInputStream())
        {
            return validate(new InputSource(in));
        }
    }
    
    /**
     * Compiles the bundled xml.xsd and dlf.xsd into one schema and validates the document while it
     * is parsed. The boolean comes from XMLSchemaErr, the error handler that receives the parser's
     * errors.
     */
    public boolean validate(InputSource is) throws Exception
    {
        try
        {
            SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            // Both schemas are read as resources from the system class path.
            InputStream xml_in = ClassLoader.getSystemResourceAsStream("oracle/i18n/dlf/xml.xsd");
            InputStream dlf_in = ClassLoader.getSystemResourceAsStream("oracle/i18n/dlf/dlf.xsd");

            Schema schema = sf.newSchema(new StreamSource[] { new StreamSource(xml_in),
                                                              new StreamSource(dlf_in) });
            // The schema streams can be closed once newSchema has built the schema from them.
            xml_in.close();
            dlf_in.close();
            SAXParserFactory spf = SAXParserFactory.newInstance(); 
            spf.setNamespaceAware(true);
            // external entities are not resolved
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setSchema(schema);
            SAXParser sp = spf.newSAXParser();
            XMLReader parser = sp.getXMLReader();

            XMLSchemaErr err = new XMLSchemaErr();
            parser.setErrorHandler(err);
            parser.parse(is);

            // The result is whatever XMLSchemaErr recorded during the parse.
            return err.getResult();
        }
        catch (SAXException saxe)
        {
            if (saxe.getException() != null )
            {
                throw saxe.getException();
            }
            else
            {
                throw saxe;
            }
        }
    }
    
    
    /**
     * Each setter only records a flag or value in Options; the change takes effect at the next
     * load or unload, which reads the options.
     */
    public void setPreserveWhitespace(boolean activate)
    {
        m_options.set(256,activate);
    }

    public void setLoadingMode(LoadingMode mode) throws IllegalArgumentException
    {
        m_options.set(mode);
    }

    public void setNormalizeLangTag(LangTag langtag) throws IllegalArgumentException
    {
        m_options.set(langtag);
    }

    public void setDuplicateFullScope(boolean activate)
    {
        m_options.set(512,activate);
    }
    
    public void setReportDuplicate(boolean activate)
    {
        m_options.set(1024,activate);
    }

    public void setReportFullData(boolean activate)
    {
        m_options.set(2048,activate);
    }

    public void setReportLookupKeys(boolean activate)
    {
        m_options.set(4096,activate);
    }
  
    /**
     * setTraceLog and setTraceData switch the same trace flag and differ only in the second flag,
     * true here and false in setTraceData. Whichever is called last decides it, even when activate
     * is false.
     */
    public void setTraceLog(boolean activate)
    {
        m_options.set(8192,activate);
        m_options.set(1048576,true);
    }
    
    public void setTraceData(boolean activate)
    {
        m_options.set(8192,activate);
        m_options.set(1048576,false);
    }
    
    /**
     * Only the file name is stored here; this method does not open the file.
     */
    public void setTraceLogFile(String filename)
    {
        m_options.setTraceLogFile(filename);
    }
    
    public void setSimulateMode(boolean activate)
    {
        m_options.set(16384,activate);
    }
    
    public void setForceNString(boolean activate)
    {
        m_options.set(32768,activate);
    }

	/**
	 * Hands a list of column names to Options, separate from the all-columns flag set by the
	 * boolean overload.
	 */
	public void setForceNString(String[] columns)
    {
        m_options.set(columns);
    }

	public void setQuotationMarkQuote(boolean activate)
    {
        m_options.set(65536,activate);
    }

	public void setApostropheQuote(boolean activate)
    {
        m_options.set(131072,activate);
    }

	public void setGraveAccentQuote(boolean activate)
    {
        m_options.set(262144,activate);
    }

    // report duplicate information
    public int getFileDuplicateCount() 
    {
        // Returns 0 before any load or unload has created a handler.
        if ( m_dbhandler == null )
        {
            return 0;
        }
        else
        {
            return m_dbhandler.getFileDuplicateCount();
        }
    }
    
    /**
     * In simulate mode the handler's own duplicate count is used. Otherwise the count kept for the
     * current loading mode has the in-file duplicates subtracted; for example, 5 updates with 2
     * file duplicates report 3. Any other mode reports 0.
     */
    public int getDuplicateCount() 
    {
        if ( m_dbhandler == null )
        {
            return 0;
        }
        else if ( m_options.is(16384) )
        {
           return m_dbhandler.getDuplicateCount();
        }
        else if ( m_options.getLoadingMode() == LoadingMode.UPDATE_DUPLICATES )
        {
            return m_dbhandler.getUpdateCount() - m_dbhandler.getFileDuplicateCount();
        }
        else if ( m_options.getLoadingMode() == LoadingMode.SKIP_DUPLICATES )
        {
            return m_dbhandler.getSkipCount() - m_dbhandler.getFileDuplicateCount();
        }
        else if ( m_options.getLoadingMode() == LoadingMode.DELETE_DUPLICATES )
        {
            return m_dbhandler.getDeleteCount() - m_dbhandler.getFileDuplicateCount();
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * Returns null before any load; otherwise returns the handler's list of duplicates found
     * within the file.
     */
    public List<Properties> getFileDuplicates() 
    {
        if ( m_dbhandler == null )
        {
            return null;
        }
        else
        {
            return m_dbhandler.getFileDuplicates();
        }
    }
    
    /**
     * Returns null before any load; otherwise each key is a database row and its value is the
     * matching row from the file.
     */
    public Map<Properties,Properties> getDuplicates() 
    {
        if ( m_dbhandler == null )
        {
            return null;
        }
        else
        {
            return m_dbhandler.getDuplicates();
        }
    }
    
    /**
     * Writes nothing unless duplicate reporting is on. File duplicates are listed only when
     * full-scope detection is also on, and each database row is printed before the file row paired
     * with it. The writer is flushed on every path.
     */
    public void writeDuplicateLog(Writer w) throws IOException 
    {
        if ( !m_options.is(1024) )
        {
            w.flush();
            return;
        }
        else if ( m_dbhandler != null )
        {
            int i;
            Iterator<Properties> it; 
            
            // file duplicates if available
            if ( m_options.is(512) && getFileDuplicateCount() != 0 )
            {
                List<Properties> fileduplicate = getFileDuplicates();
                w.write("DETECTED DLF FILE DUPLICATE " + getFileDuplicateCount() + " DATA\n");

                // Properties.list takes a PrintWriter, so w is wrapped for the listings; entries
                // are numbered from 1.
                PrintWriter pw = new PrintWriter(w);
                i = 0;
                it = fileduplicate.iterator();
                while (it.hasNext())
                {
                    i++;
                    w.write("DATA " + i + "\n");
                    Properties properties = it.next();
                    properties.list(pw);
                    w.write("\n");
                }
            }
            
            // upload duplicate data if available
            if ( getDuplicateCount() != 0 )
            {
                Map<Properties,Properties> duplicate = getDuplicates();
                w.write("DETECTED DUPLICATE " + getDuplicateCount() + " DATA\n");

                PrintWriter pw = new PrintWriter(w);
                i = 0;
                Iterator<Properties> it2 = duplicate.keySet().iterator();
                while (it2.hasNext())
                {
                    i++;
                    Properties properties = it2.next();
                    w.write("DATABASE DATA " + i + "\n");
                    properties.list(pw);
                    w.write("\n");
                    w.write("DLF FILE DATA " + i + "\n");
                    // Looks up the file row paired with the database row just printed.
                    properties = duplicate.get(properties);
                    properties.list(pw);
                    w.write("\n");
                }
            }
            
            // flush out duplicate info
            w.flush();
        }
        else
        {
            w.flush();
        }
    }
    
    // list of loaded data
    public List<Properties> getLoadedData() 
    {
        // Returns null before any load has created a handler.
        if ( m_dbhandler == null )
        {
            return null;
        }
        else
        {
            return m_dbhandler.getLoadedData();
        }
    }
    
    public void writeLoadedDataLog(Writer w) throws IOException 
    {
        // Writes only when full-data or lookup-key reporting is on and a handler exists; otherwise
        // it just flushes the writer.
        if ( (!m_options.is(2048) && !m_options.is(4096)) 
                || m_dbhandler == null )
        {
            w.flush();
            return;
        }
        else
        {
            Iterator<Properties> it;
            List<Properties> list = getLoadedData();
            w.write("LOADED DATA\n");
            int i=0;
            // Properties.list needs a PrintWriter; rows are numbered from 1, and the writer is
            // flushed after the last row.
            PrintWriter pw = new PrintWriter(w);
            it = list.iterator();
            while (it.hasNext())
            {
                i++;
                w.write("DATA " + i + "\n");
                Properties properties = it.next();
                properties.list(pw);
                w.write("\n");
            }
            
            w.flush();
        }
    }    

}
