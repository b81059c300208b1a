/*
 * Carries out the database side of loading: for each row a reader hands in, it looks the row up by
 * its lookup key, then inserts it, updates it, deletes and reinserts it, skips it or only counts
 * it, according to the loading mode and option bits. Along the way it counts outcomes, times
 * statements and collects duplicate and loaded-data reports. It also supplies the primary-key list
 * and the query result used when a table is written out. The statements built by load go through
 * execute, which binds every parameter as a string or national string. The bits it reads, the
 * identifier quoting and the table and SQL all come from the shared Options object.
 */
package oracle.i18n.dlf;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

class DatabaseHandler
{
    private Connection m_con;
    private Options m_options;
    private Writer m_trace_writer;
    private int m_upload_count;
    private int m_duplicate_count;
    private int m_update_count;
    private int m_skip_count;
    private int m_delete_count;
    private long m_start_time;
    private long m_end_time;
    private long m_query_time;
    /**
     * Lookup-key values seen so far by this handler; a repeat marks a row as a duplicate within
     * the file.
     */
    private Set<List<String>> m_file_keys = new HashSet<List<String>>();
    private List<Properties> m_file_duplicates = new ArrayList<Properties>();
    /**
     * Maps the table row found for a key to the file row that matched it; Properties compares by
     * content, so identical table rows share one entry.
     */
    private Map<Properties,Properties> m_duplicates = new HashMap<Properties,Properties>();
    private List<Properties> m_loaded_data = new ArrayList<Properties>();

    static Connection getConnection(String url, String username, String passwd) throws SQLException
    {
        return DriverManager.getConnection(url, username, passwd);
    }

    /**
     * Start and end begin equal, so getTotalTime is zero until a row is loaded.
     */
    DatabaseHandler(Connection con, Options options)
    {
        m_con = con;
        m_options = options;
        m_start_time = System.currentTimeMillis();
        m_end_time = m_start_time;
    }

    Options getOptions()
    {
        return m_options;
    }

    /**
     * Created on first use and reused afterwards; with no trace file it wraps System.out,
     * otherwise it appends to the file, keeping earlier content.
     */
    Writer getTraceWriter() throws IOException
    {
        if ( m_trace_writer == null )
        {
            m_trace_writer = (m_options.getTraceLogFile() == null) ? new PrintWriter(System.out)
                                                                  : new FileWriter(m_options.getTraceLogFile(), true);
        }
        return m_trace_writer;
    }

    // loads one row of the dlf file; values are in the order of columns
    void load(String table, List<String> keys, List<String> columns, String[] values) throws SQLException, IOException
    {
        List<String> row = Arrays.asList(values);
        List<String> key = new ArrayList<String>();
        // Key values are picked by column name, so each key must also be listed among the columns,
        // or indexOf returns -1 and the array access fails. Example: keys [ID], columns [ID, LANG,
        // NAME] and values [1, fr, A] give key [1].
        for ( String k : keys )
        {
            key.add(values[columns.indexOf(k)]);
        }
        // Null values are left out, so a column given empty in the file does not appear in
        // reports.
        Properties data = properties(columns, row);
        // With bit 512 on, a key already in m_file_keys puts the row in the file-duplicate list;
        // the row is still loaded below. With no keys nothing is tracked.
        if ( m_options.is(512) && !keys.isEmpty() && !m_file_keys.add(key) )
        {
            m_file_duplicates.add(data);
        }

        // look up the row in the database
        Properties duplicate = null;
        LoadingMode mode = m_options.getLoadingMode();
        // Built once and shared by the select, update and delete. With no keys it is a bare '
        // where ', but it is then never run: the lookup is skipped, and update and delete need a
        // found duplicate.
        String where = " where " + join(keys, " = ?", " and ");
        // The table is queried only when a loading mode is set or bit 16384 is on; with neither,
        // duplicate stays null and the row goes straight to insert.
        if ( (mode != null || m_options.is(16384)) && !keys.isEmpty() )
        {
            try ( PreparedStatement ps = execute("select * from " + quote(table) + where, keys, key) )
            {
                ResultSet rs = ps.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                // Only the first matching row is read; its non-null columns, under the names the
                // driver reports, form the duplicate record.
                if ( rs.next() )
                {
                    duplicate = new Properties();
                    for ( int i=1; i<=md.getColumnCount(); i++ )
                    {
                        if ( rs.getString(i) != null )
                        {
                            duplicate.setProperty(md.getColumnName(i), rs.getString(i));
                        }
                    }
                    m_duplicates.put(duplicate, data);
                }
            }
        }

        boolean loaded = true;
        if ( m_options.is(16384) )
        {
            // With bit 16384 on, nothing changes the table: the row is only counted as a
            // duplicate, and loaded stays true, so it still counts as uploaded.
            m_duplicate_count += (duplicate == null) ? 0 : 1;
        }
        else if ( duplicate != null && mode == LoadingMode.UPDATE_DUPLICATES )
        {
            // Placeholders are every column for the set list followed by the key columns for the
            // where clause. Example: columns [ID, LANG, NAME] and keys [ID] bind 1, fr, X, 1.
            List<String> names = new ArrayList<String>(columns);
            List<String> params = new ArrayList<String>(row);
            names.addAll(keys);
            params.addAll(key);
            execute("update " + quote(table) + " set " + join(columns, " = ?", ", ") + where, names, params).close();
            m_update_count++;
        }
        else if ( duplicate != null && mode == LoadingMode.SKIP_DUPLICATES )
        {
            // A skipped row is not counted as uploaded.
            m_skip_count++;
            loaded = false;
        }
        else
        {
            // Reached under DELETE_DUPLICATES and whenever no duplicate was found; an existing row
            // is removed first so the insert does not collide with it.
            if ( duplicate != null )
            {
                execute("delete from " + quote(table) + where, keys, key).close();
                m_delete_count++;
            }
            // One placeholder per column, bound in column order; a null value goes to setString as
            // it is, and the tests read such columns back as NULL.
            execute("insert into " + quote(table) + " (" + join(columns, "", ", ") + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", columns, row).close();
        }

        if ( loaded )
        {
            m_upload_count++;
            // Bit 2048 keeps the full row; otherwise bit 4096 keeps only the key values, so 2048
            // wins when both are on.
            if ( m_options.is(2048) )
            {
                m_loaded_data.add(data);
            }
            else if ( m_options.is(4096) )
            {
                m_loaded_data.add(properties(keys, key));
            }
            // Each trace line is DATA, followed by the Properties text form of the row; bit
            // 1048576 suppresses it even when 8192 is on.
            if ( m_options.is(8192) && !m_options.is(1048576) )
            {
                getTraceWriter().write("DATA," + data + "\n");
            }
        }
        // Moved after every row, so the total time runs from construction to the last loaded row.
        m_end_time = System.currentTimeMillis();
    }

    List<String> getPrimaryKeys() throws SQLException
    {
        List<String> keys = new ArrayList<String>();
        // Keys come from JDBC metadata for the options' table name as given, with catalog and
        // schema unrestricted, in the order the driver returns them.
        try ( ResultSet rs = m_con.getMetaData().getPrimaryKeys(null, null, m_options.getTable()) )
        {
            while ( rs.next() )
            {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        }
        return keys;
    }

    ResultSet query() throws SQLException
    {
        // The new Statement is not closed here; SAXXMLFilter closes it through the ResultSet's
        // getStatement after reading the last row.
        return m_con.createStatement().executeQuery(m_options.getSql());
    }

    /**
     * Binds values by position, using setNString when bit 32768 is on or the column is in the
     * forced list, and setString otherwise. Only ps.execute is timed, not the preparation. The
     * caller owns the returned statement: load closes each at once, and try-with-resources closes
     * the select.
     */
    private PreparedStatement execute(String sql, List<String> names, List<String> values) throws SQLException
    {
        PreparedStatement ps = m_con.prepareStatement(sql);
        // Options starts with an empty array, so by default no column is forced.
        List<String> nstring = Arrays.asList(m_options.getForceNStringColumns());
        for ( int i=0; i<names.size(); i++ )
        {
            if ( m_options.is(32768) || nstring.contains(names.get(i)) )
            {
                ps.setNString(i+1, values.get(i));
            }
            else
            {
                ps.setString(i+1, values.get(i));
            }
        }
        long start = System.currentTimeMillis();
        ps.execute();
        m_query_time += System.currentTimeMillis() - start;
        return ps;
    }

    /**
     * Quotes each name, appends the suffix and puts the separator only between items. Example:
     * [ID, NAME] with ' = ?' and ' and ' gives ID = ? and NAME = ? when no quoting bit is set.
     */
    private String join(List<String> names, String suffix, String separator)
    {
        StringBuilder sb = new StringBuilder();
        for ( String name : names )
        {
            sb.append(sb.length() == 0 ? "" : separator).append(quote(name)).append(suffix);
        }
        return sb.toString();
    }

    private String quote(String name)
    {
        // Only one mark is used: 65536 (double quote) is checked first, then 131072 (apostrophe),
        // then 262144 (grave accent); with none set, the name is left bare.
        String mark = m_options.is(65536) ? "\"" : m_options.is(131072) ? "'" : m_options.is(262144) ? "`" : "";
        return mark + name + mark;
    }

    /**
     * Pairs by index and drops null values; the loop runs over names, so values must be at least
     * as long.
     */
    private static Properties properties(List<String> names, List<String> values)
    {
        Properties properties = new Properties();
        for ( int i=0; i<names.size(); i++ )
        {
            if ( values.get(i) != null )
            {
                properties.setProperty(names.get(i), values.get(i));
            }
        }
        return properties;
    }

    int getUploadCount()
    {
        return m_upload_count;
    }

    long getTotalTime()
    {
        return m_end_time - m_start_time;
    }

    long getTotalQueryTime()
    {
        return m_query_time;
    }

    int getFileDuplicateCount()
    {
        return m_file_duplicates.size();
    }

    int getDuplicateCount()
    {
        return m_duplicate_count;
    }

    int getUpdateCount()
    {
        return m_update_count;
    }

    int getSkipCount()
    {
        return m_skip_count;
    }

    int getDeleteCount()
    {
        return m_delete_count;
    }

    List<Properties> getFileDuplicates()
    {
        return m_file_duplicates;
    }

    Map<Properties,Properties> getDuplicates()
    {
        return m_duplicates;
    }

    List<Properties> getLoadedData()
    {
        return m_loaded_data;
    }
}
