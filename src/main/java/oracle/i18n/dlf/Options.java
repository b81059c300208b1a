/*
 * Holds the settings shared by the readers and DatabaseHandler. Independent on/off switches are
 * packed as bits in one int. The other settings are the loading mode, language-tag handling,
 * forced national-string columns, trace file name, and the table and SQL used when writing a table
 * out.
 */
package oracle.i18n.dlf;

class Options
{
    private int m_flags;
    /**
     * Null until set; set rejects null, so once a mode is chosen it cannot return to null.
     */
    private LoadingMode m_mode;
    private LangTag m_langtag = LangTag.NONE;
    private String[] m_nstring_columns = new String[0];
    private String m_trace_file;
    private String m_table;
    private String m_sql;

    /**
     * True if any bit of flag is set; every caller shown passes a single power of two.
     */
    boolean is(int flag)
    {
        return (m_flags & flag) != 0;
    }

    void set(int flag, boolean activate)
    {
        // Sets or clears only the bits in flag and leaves the others as they were.
        m_flags = activate ? (m_flags | flag) : (m_flags & ~flag);
    }

    void set(LoadingMode mode) throws IllegalArgumentException
    {
        if ( mode == null )
        {
            throw new IllegalArgumentException("LOADING MODE NULL");
        }
        m_mode = mode;
    }

    LoadingMode getLoadingMode()
    {
        return m_mode;
    }

    void set(LangTag langtag) throws IllegalArgumentException
    {
        if ( langtag == null )
        {
            throw new IllegalArgumentException("LANGTAG NULL");
        }
        m_langtag = langtag;
    }

    LangTag getLangTag()
    {
        return m_langtag;
    }

    void set(String[] columns)
    {
        // The array is kept as given, not copied.
        m_nstring_columns = columns;
    }

    String[] getForceNStringColumns()
    {
        return m_nstring_columns;
    }

    void setTraceLogFile(String filename)
    {
        m_trace_file = filename;
    }

    String getTraceLogFile()
    {
        return m_trace_file;
    }

    void set(String table, String sql)
    {
        m_table = table;
        m_sql = sql;
    }

    String getTable()
    {
        return m_table;
    }

    String getSql()
    {
        return m_sql;
    }

    void init()
    {
        // Clears only the table and SQL; the flags and other settings stay.
        m_table = null;
        m_sql = null;
    }
}
