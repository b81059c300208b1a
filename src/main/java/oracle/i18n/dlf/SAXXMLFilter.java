/*
 * Passes a template document on to its consumer unchanged except at four points: the table element
 * gains a name attribute, and the close of lookup-key, columns and dataset or body gets
 * database-generated elements inserted before it. Order matters: columns must close before dataset
 * or body, because the query opened there supplies the rows written later. The table name, the SQL
 * and the key list all come through DatabaseHandler and its options.
 */
package oracle.i18n.dlf;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

// fills the skeleton of a dlf file, plain or XLIFF, with a table's data
class SAXXMLFilter extends XMLFilterImpl
{
    private DatabaseHandler m_dbhandler;
    /**
     * Opened when columns closes and read to the end when dataset or body closes.
     */
    private ResultSet m_rs;
    private String m_uri;
    private String m_prefix;

    SAXXMLFilter(XMLReader parent, DatabaseHandler dbhandler)
    {
        super(parent);
        m_dbhandler = dbhandler;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        if ( localName.equals("table") )
        {
            // The incoming attributes are copied so the added name does not alter the parser's
            // object.
            AttributesImpl table = new AttributesImpl(atts);
            table.addAttribute("", "name", "name", "CDATA", m_dbhandler.getOptions().getTable());
            atts = table;
        }
        super.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Namespace and prefix are taken from the element now closing, and every element inserted
        // before it closes reuses them.
        m_uri = uri;
        // Whatever precedes the local name, colon included: dlf:columns gives dlf:, and an
        // unprefixed name gives an empty prefix.
        m_prefix = qName.substring(0, qName.length() - localName.length());
        try
        {
            // Inserted elements are sent before the closing tag is forwarded at the end, so they
            // become children of the closing element.
            if ( localName.equals("lookup-key") )
            {
                // With no primary key, lookup-key stays empty.
                for ( String key : m_dbhandler.getPrimaryKeys() )
                {
                    element("column", key);
                }
            }
            else if ( localName.equals("columns") )
            {
                // One column element per result column, named as the driver reports; the result
                // stays open for the rows.
                m_rs = m_dbhandler.query();
                for ( int i=1; i<=m_rs.getMetaData().getColumnCount(); i++ )
                {
                    element("column", m_rs.getMetaData().getColumnName(i));
                }
            }
            else if ( localName.equals("dataset") || localName.equals("body") )
            {
                boolean xliff = localName.equals("body");
                // Rows are numbered from 1; in XLIFF each value gets a trans-unit whose id is
                // row.column, so the third column of row 1 is 1.3.
                for ( int row=1; m_rs.next(); row++ )
                {
                    start(xliff ? "group" : "row", null);
                    for ( int i=1; i<=m_rs.getMetaData().getColumnCount(); i++ )
                    {
                        if ( xliff )
                        {
                            start("trans-unit", row + "." + i);
                            element("source", m_rs.getString(i));
                            end("trans-unit");
                        }
                        else
                        {
                            // A null value gives an empty element, which SAXHandler loads back as
                            // null.
                            element("col", m_rs.getString(i));
                        }
                    }
                    end(xliff ? "group" : "row");
                }
                // Closing the statement created by query also closes m_rs.
                m_rs.getStatement().close();
            }
        }
        catch (SQLException e)
        {
            throw new SAXException(e);
        }
        super.endElement(uri, localName, qName);
    }

    // added elements take the namespace and prefix of the element they go into
    private void start(String name, String id) throws SAXException
    {
        // An id attribute is added only when one is given.
        AttributesImpl atts = new AttributesImpl();
        if ( id != null )
        {
            atts.addAttribute("", "id", "id", "CDATA", id);
        }
        super.startElement(m_uri, name, m_prefix + name, atts);
    }

    private void end(String name) throws SAXException
    {
        super.endElement(m_uri, name, m_prefix + name);
    }

    private void element(String name, String text) throws SAXException
    {
        start(name, null);
        if ( text != null )
        {
            // The whole text goes out as one characters event.
            super.characters(text.toCharArray(), 0, text.length());
        }
        end(name);
    }
}
