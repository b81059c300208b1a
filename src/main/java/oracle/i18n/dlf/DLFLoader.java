/*
 * Public entry point for loading dlf documents (plain or XLIFF XML) into a database table over
 * JDBC, and for writing a table back out in either layout. A caller gets a loader from newInstance
 * and gives it a connection through open or setConnection. It may then set options before calling
 * load, unload or validate. The duplicate and loaded-data reports are read afterwards through the
 * getters and log writers.
 */
package oracle.i18n.dlf;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.InputSource;

public interface DLFLoader
{
    /**
     * Each call creates a new loader object.
     */
    static DLFLoader newInstance()
    {
        return new DLFLoaderImpl();
    }

    void open(String url, String username, String passwd) throws Exception;
    void open(Connection con);
    void setConnection(Connection con);
    Connection getConnection();
    /**
     * DLFLoaderTest expects close to close a connection opened here from a URL, but to leave open
     * one handed in through open(Connection) or setConnection.
     */
    void close() throws SQLException;

    /**
     * Each overload returns the number of rows loaded; in the tests a row updated as a duplicate
     * is counted and a row skipped as a duplicate is not.
     */
    int load(InputSource source) throws Exception;
    int load(String sourceFile) throws Exception;
    int load(InputStream is) throws Exception;
    int load(Reader r) throws Exception;
    int load(URL url) throws Exception;

    /**
     * isXLIFF picks the group, trans-unit and source layout over the row and col one; columns and
     * where_clause narrow what is written, as the tests check.
     */
    void unload(String table, Writer w, boolean isXLIFF) throws Exception;
    void unload(String table, Writer w) throws Exception;
    void unload(String table, String[] columns, Writer w, boolean isXLIFF) throws Exception;
    void unload(String table, String[] columns, Writer w) throws Exception;
    void unload(String table, String[] columns, String where_clause, Writer w, boolean isXLIFF) throws Exception;
    void unload(String table, String[] columns, String where_clause, Writer w) throws Exception;

    /**
     * The tests expect false when the document breaks the schema, with the messages printed to
     * standard error.
     */
    boolean validate(String XMLFileName) throws Exception;
    boolean validate(URL url) throws Exception;
    boolean validate(InputSource is) throws Exception;

    void setPreserveWhitespace(boolean activate);
    /**
     * Both setters reject null with IllegalArgumentException.
     */
    void setLoadingMode(LoadingMode mode) throws IllegalArgumentException;
    void setNormalizeLangTag(LangTag langtag) throws IllegalArgumentException;
    void setDuplicateFullScope(boolean activate);
    void setReportDuplicate(boolean activate);
    void setReportFullData(boolean activate);
    void setReportLookupKeys(boolean activate);
    void setTraceLog(boolean activate);
    void setTraceData(boolean activate);
    void setTraceLogFile(String filename);
    void setSimulateMode(boolean activate);
    void setForceNString(boolean activate);
    void setForceNString(String[] columns);
    void setQuotationMarkQuote(boolean activate);
    void setApostropheQuote(boolean activate);
    void setGraveAccentQuote(boolean activate);

    int getFileDuplicateCount();
    int getDuplicateCount();
    List<Properties> getFileDuplicates();
    Map<Properties,Properties> getDuplicates();
    void writeDuplicateLog(Writer w) throws IOException;
    List<Properties> getLoadedData();
    void writeLoadedDataLog(Writer w) throws IOException;
}
