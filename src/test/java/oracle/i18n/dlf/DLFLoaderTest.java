/*
 * JUnit tests drive DLFLoader end to end against a fresh in-memory H2 database holding one table,
 * PRODUCT, keyed by ID. Helpers build a plain dlf document whose lookup key is ID and whose LANG
 * column is a language tag, load it through a Reader, and read the table back as ID,LANG,NAME;
 * strings ordered by ID. The tests cover connection handling, schema validation, every load
 * source, loading modes and simulation, reports and trace logs, value and name options, and error
 * reporting. They also unload in both layouts and load the output back.
 */
package oracle.i18n.dlf;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

public class DLFLoaderTest
{
    private Connection m_con;
    private DLFLoader m_loader;

    @Before
    public void setUp() throws Exception
    {
        // An unnamed H2 in-memory URL gives a private database per connection, so each test starts
        // with an empty table.
        m_con = DriverManager.getConnection("jdbc:h2:mem:");
        m_con.createStatement().execute("create table PRODUCT(ID int primary key, LANG varchar(20), NAME varchar(20))");
        m_loader = DLFLoader.newInstance();
        m_loader.open(m_con);
    }

    private static String dlf(String rows)
    {
        // Example: dlf(row("1","fr","A")) gives a table with lookup key ID, columns ID, LANG (a
        // language tag) and NAME, and one row.
        return "<table name='PRODUCT'><lookup-key><column>ID</column></lookup-key><columns><column>ID</column>"
            + "<column langtag='true'>LANG</column><column>NAME</column></columns><dataset>" + rows + "</dataset></table>";
    }

    private static String row(String... values)
    {
        // row("1","fr") gives <row><col>1</col><col>fr</col></row>; with no values it gives one
        // empty col.
        return "<row><col>" + String.join("</col><col>", values) + "</col></row>";
    }

    private static Path file(String content) throws Exception
    {
        // Feeds the file-name, stream and URL overloads of load.
        return Files.writeString(Files.createTempFile("dlf", ".xml"), content);
    }

    private int load(String xml) throws Exception
    {
        return m_loader.load(new StringReader(xml));
    }

    private String rows() throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        ResultSet rs = m_con.createStatement().executeQuery("select * from PRODUCT order by ID");
        while ( rs.next() )
        {
            // getString returns null for NULL columns, which concatenation prints as null.
            sb.append(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + ";");
        }
        return sb.toString();
    }

    @Test
    public void openAndCloseConnections() throws Exception
    {
        // A loader that opened its own connection from a URL must close it; the one given m_con
        // through setConnection or open(Connection) must leave it open, as the last assertion
        // checks.
        DLFLoader loader = DLFLoader.newInstance();
        // A named in-memory database, separate from the one setUp created.
        loader.open("jdbc:h2:mem:x", "sa", "");
        Connection con = loader.getConnection();
        assertTrue(con.isValid(1));
        loader.close();
        assertTrue(con.isClosed());
        loader.setConnection(m_con);
        loader.close();
        m_loader.close();
        assertFalse(m_con.isClosed());
    }

    @Test
    public void validateReportsSchemaErrors() throws Exception
    {
        Path good = file(dlf(row("1", "fr", "A")));
        assertTrue(m_loader.validate(good.toString()));
        assertTrue(m_loader.validate(good.toUri().toURL()));
        PrintStream stderr = System.err;
        // Standard error is captured so the validator's messages can be checked, and it is
        // restored in finally even when an assertion fails.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try
        {
            // A row placed before columns, and a table without its name attribute, must both fail
            // validation.
            assertFalse(m_loader.validate(new InputSource(new StringReader(dlf("").replace("<columns>", "<row/><columns>")))));
            assertFalse(m_loader.validate(new InputSource(new StringReader(dlf("").replace(" name='PRODUCT'", "")))));
        }
        finally
        {
            System.setErr(stderr);
        }
        assertTrue(err.toString().contains("ERROR, line 1"));
    }

    @Test
    public void nullOptionsThrow()
    {
        assertThrows(IllegalArgumentException.class, () -> m_loader.setLoadingMode(null));
        assertThrows(IllegalArgumentException.class, () -> m_loader.setNormalizeLangTag(null));
    }

    @Test
    public void loadFromEverySource() throws Exception
    {
        // Empty LANG values load as NULL, as the expected string shows.
        assertEquals(1, m_loader.load(file(dlf(row("1", "", "A"))).toString()));
        assertEquals(1, m_loader.load(Files.newInputStream(file(dlf(row("2", "", "B"))))));
        assertEquals(1, m_loader.load(new StringReader(dlf(row("3", "", "C")))));
        assertEquals(1, m_loader.load(file(dlf(row("4", "", "D"))).toUri().toURL()));
        assertEquals(1, m_loader.load(new InputSource(new StringReader(dlf(row("5", "", "E"))))));
        assertEquals("1,null,A;2,null,B;3,null,C;4,null,D;5,null,E;", rows());
    }

    @Test
    public void loadingModesHandleDuplicates() throws Exception
    {
        // Rows 1 and 2 load first. UPDATE_DUPLICATES rewrites row 1 to X and inserts 3, returning
        // 2. SKIP_DUPLICATES keeps row 1 and inserts 4, returning 1. DELETE_DUPLICATES replaces
        // row 2 with one that has only an ID, so LANG and NAME become NULL.
        load(dlf(row("1", "fr", "A") + row("2", "fr", "B")));
        m_loader.setLoadingMode(LoadingMode.UPDATE_DUPLICATES);
        assertEquals(2, load(dlf(row("1", "fr", "X") + row("3", "fr", "C"))));
        // Each later load meets one duplicate and the count stays 1, so it is not summed across
        // loads.
        assertEquals(1, m_loader.getDuplicateCount());
        m_loader.setLoadingMode(LoadingMode.SKIP_DUPLICATES);
        assertEquals(1, load(dlf(row("1", "fr", "Y") + row("4", "fr", "D"))));
        assertEquals(1, m_loader.getDuplicateCount());
        m_loader.setLoadingMode(LoadingMode.DELETE_DUPLICATES);
        assertEquals(1, load(dlf(row("2"))));
        assertEquals(1, m_loader.getDuplicateCount());
        assertEquals("1,fr,X;2,null,null;3,fr,C;4,fr,D;", rows());
    }

    @Test
    public void simulateWritesNothing() throws Exception
    {
        load(dlf(row("1", "fr", "A")));
        m_loader.setSimulateMode(true);
        // Both rows count as loaded and row 1 is seen as a duplicate, yet the table keeps only row
        // 1 with A.
        assertEquals(2, load(dlf(row("1", "fr", "X") + row("2", "fr", "B"))));
        assertEquals(1, m_loader.getDuplicateCount());
        assertEquals("1,fr,A;", rows());
    }

    @Test
    public void duplicatesAreReported() throws Exception
    {
        load(dlf(row("1", "fr", "A")));
        m_loader.setLoadingMode(LoadingMode.UPDATE_DUPLICATES);
        m_loader.setDuplicateFullScope(true);
        m_loader.setReportDuplicate(true);
        // Row 1 already exists in the table, and ID 2 appears twice in the file; the second ID 2
        // row, with NAME C, is the one reported as a file duplicate.
        load(dlf(row("1", "fr", "X") + row("2", "fr", "B") + row("2", "fr", "C")));
        assertEquals(1, m_loader.getFileDuplicateCount());
        assertEquals("C", m_loader.getFileDuplicates().get(0).getProperty("NAME"));
        assertEquals(1, m_loader.getDuplicateCount());
        // Two entries: row 1 as found in the table, and the row 2 written earlier in this load,
        // which the second row 2 then matched.
        assertEquals(2, m_loader.getDuplicates().size());
        StringWriter log = new StringWriter();
        m_loader.writeDuplicateLog(log);
        assertTrue(log.toString().contains("DETECTED DLF FILE DUPLICATE 1 DATA"));
        assertTrue(log.toString().contains("DETECTED DUPLICATE 1 DATA\nDATABASE DATA 1"));
    }

    @Test
    public void loadedDataIsReported() throws Exception
    {
        // Full-data reporting keeps every column of a loaded row; lookup-key reporting keeps only
        // the key, so the list then holds just {ID=2}.
        m_loader.setReportFullData(true);
        load(dlf(row("1", "fr", "A")));
        assertEquals("A", m_loader.getLoadedData().get(0).getProperty("NAME"));
        m_loader.setReportFullData(false);
        m_loader.setReportLookupKeys(true);
        load(dlf(row("2", "fr", "B")));
        assertEquals("[{ID=2}]", m_loader.getLoadedData().toString());
        StringWriter log = new StringWriter();
        m_loader.writeLoadedDataLog(log);
        assertTrue(log.toString().startsWith("LOADED DATA\nDATA 1\n"));
    }

    @Test
    public void traceGoesToLogFile() throws Exception
    {
        // The file must end with three lines: a DATA line from the first load, then two COMPLETE
        // lines; the second load adds no DATA line although data tracing is still on.
        Path log = Files.createTempFile("trace", ".log");
        m_loader.setTraceLogFile(log.toString());
        m_loader.setTraceData(true);
        load(dlf(row("1", "fr", "A")));
        m_loader.setTraceLog(true);
        load(dlf(row("2", "fr", "B")));
        String[] lines = Files.readString(log).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("DATA,{"));
        assertTrue(lines[1].startsWith("COMPLETE,") && lines[2].startsWith("COMPLETE,"));
    }

    @Test
    public void valuesAndNamesFollowOptions() throws Exception
    {
        // ' FR_fr ' becomes fr-FR and ' A ' is trimmed to A; once whitespace is preserved, ' B '
        // keeps its spaces. The national-string settings change only how values are bound, not the
        // stored text.
        m_loader.setNormalizeLangTag(LangTag.BCP47);
        m_loader.setForceNString(new String[] { "NAME" });
        load(dlf(row("1", " FR_fr ", " A ")));
        m_loader.setPreserveWhitespace(true);
        m_loader.setForceNString(true);
        load(dlf(row("2", "en", " B ")));
        assertEquals("1,fr-FR,A;2,en, B ;", rows());
        // A quoted lower-case table and column that only load when names are quoted; all three
        // quoting options are on at once, and the load must still store one row.
        m_con.createStatement().execute("create table \"lower\"(\"id\" int)");
        m_loader.setGraveAccentQuote(true);
        m_loader.setApostropheQuote(true);
        m_loader.setQuotationMarkQuote(true);
        // The empty lookup-key means no duplicate lookup is made for this table.
        assertEquals(1, load("<table name='lower'><lookup-key/><columns><column>id</column></columns><dataset>"
            + "<row><col>1</col></row></dataset></table>"));
    }

    @Test
    public void loadErrorsReachTheCaller() throws Exception
    {
        // With no connection the loader fails with CONNECTION INVALID, and a row with more values
        // than columns fails with a message starting LOADING FAILURE. Loading ID 1 twice with no
        // loading mode inserts twice, so the primary key makes the database raise SQLException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> DLFLoader.newInstance().load(new StringReader(dlf(""))));
        assertEquals("CONNECTION INVALID", e.getMessage());
        e = assertThrows(RuntimeException.class, () -> load(dlf(row("1", "fr", "A", "extra"))));
        assertTrue(e.getMessage().startsWith("LOADING FAILURE"));
        load(dlf(row("1", "fr", "A")));
        assertThrows(SQLException.class, () -> load(dlf(row("1", "fr", "A"))));
    }

    @Test
    public void unloadLoadsBack() throws Exception
    {
        // Row 1 has an empty LANG, stored as NULL; after unloading, deleting and reloading, it
        // comes back NULL and row 2 keeps fr.
        load(dlf(row("1", "", "A") + row("2", "fr", "B")));
        StringWriter w = new StringWriter();
        m_loader.unload("PRODUCT", w);
        // The output's lookup-key must list ID, taken from the table's primary key.
        assertTrue(w.toString().matches("(?s).*<lookup-key>\\s*<column>ID</column>\\s*</lookup-key>.*"));
        assertTrue(m_loader.validate(new InputSource(new StringReader(w.toString()))));
        m_con.createStatement().execute("delete from PRODUCT");
        assertEquals(2, load(w.toString()));
        assertEquals("1,null,A;2,fr,B;", rows());
    }

    @Test
    public void unloadChosenColumnsAndRows() throws Exception
    {
        load(dlf(row("1", "fr", "A") + row("2", "fr", "B")));
        StringWriter w = new StringWriter();
        // Only the ID and NAME of rows matching ID = 2 may be written; the table name is passed in
        // quoted form.
        m_loader.unload("\"PRODUCT\"", new String[] { "ID", "NAME" }, "ID = 2", w);
        assertTrue(w.toString().contains("name=\"PRODUCT\""));
        assertTrue(w.toString().contains("<col>B</col>"));
        assertFalse(w.toString().contains("LANG") || w.toString().contains("<col>A</col>"));
    }

    @Test
    public void xliffLoadsBackWithTargets() throws Exception
    {
        load(dlf(row("1", "fr", "Apple")));
        StringWriter w = new StringWriter();
        // The XLIFF output prefixes the dlf elements with dlf: and numbers trans-units as
        // row.column, so NAME of row 1 is 1.3.
        m_loader.unload("PRODUCT", w, true);
        assertTrue(w.toString().contains("<dlf:column>ID</dlf:column>"));
        assertTrue(w.toString().contains("<trans-unit id=\"1.3\">"));
        m_con.createStatement().execute("delete from PRODUCT");
        // A target added after the NAME source replaces it on reload, giving Pomme.
        load(w.toString().replace("<source>Apple</source>", "<source>Apple</source><target>Pomme</target>"));
        assertEquals("1,fr,Pomme;", rows());
        w = new StringWriter();
        // Passing false gives the plain layout with a dataset element.
        m_loader.unload("PRODUCT", w, false);
        assertTrue(w.toString().contains("<dataset>"));
    }
}
