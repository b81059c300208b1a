/*
 * Turns SAX events from a dlf document into DatabaseHandler.load calls, one per row or group.
 * Column names are gathered first, from column elements under lookup-key into the key list and
 * under columns into the column list. Each row or group then gets a fresh array sized to the
 * column list. It is filled in document order by col or source elements, and a target overrides
 * the value just read. Text is buffered between events and cleared at every start tag.
 */
package oracle.i18n.dlf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// reads both forms of a dlf file, plain and XLIFF, and loads each row
class SAXHandler extends DefaultHandler
{
    private DatabaseHandler m_dbhandler;
    private Options m_options;
    private String m_table;
    /**
     * Both lists grow over the whole parse, and the same lists are passed with every row.
     */
    private List<String> m_keys = new ArrayList<String>();
    private List<String> m_columns = new ArrayList<String>();
    /**
     * Positions in m_columns of the columns declared with langtag='true'.
     */
    private Set<Integer> m_langtag_columns = new HashSet<Integer>();
    private boolean m_in_lookup_key;
    private boolean m_langtag;
    private String[] m_row;
    private int m_index;
    private StringBuilder m_text = new StringBuilder();

    SAXHandler(DatabaseHandler dbhandler)
    {
        m_dbhandler = dbhandler;
        m_options = dbhandler.getOptions();
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
        m_text.setLength(0);
        if ( localName.equals("table") )
        {
            m_table = atts.getValue("name");
        }
        else if ( localName.equals("lookup-key") || localName.equals("columns") )
        {
            // Both parents hold column elements; this flag tells endElement which list the
            // following names go to.
            m_in_lookup_key = localName.equals("lookup-key");
        }
        else if ( localName.equals("column") )
        {
            // parseBoolean gives false for a missing attribute or anything but true in any case.
            m_langtag = Boolean.parseBoolean(atts.getValue("langtag"));
        }
        else if ( localName.equals("row") || localName.equals("group") )
        {
            // The columns element must close before any row; the array length caps the values per
            // row, and an extra col fails with an index error.
            m_row = new String[m_columns.size()];
            m_index = 0;
        }
    }

    public void characters(char[] ch, int start, int length)
    {
        m_text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        try
        {
            if ( localName.equals("column") && m_in_lookup_key )
            {
                m_keys.add(m_text.toString().trim());
            }
            else if ( localName.equals("column") )
            {
                if ( m_langtag )
                {
                    // The index is taken before adding, so it is the new column's position.
                    m_langtag_columns.add(m_columns.size());
                }
                m_columns.add(m_text.toString().trim());
            }
            else if ( localName.equals("col") || localName.equals("source") )
            {
                // Each col or source fills the next slot; missing trailing values stay null.
                m_row[m_index] = value(m_index);
                m_index++;
            }
            else if ( localName.equals("target") )
            {
                // A target replaces the value of the source just before it, so the translated text
                // is what gets loaded.
                m_row[m_index-1] = value(m_index-1);
            }
            else if ( localName.equals("row") || localName.equals("group") )
            {
                // Each row is written as soon as it closes.
                m_dbhandler.load(m_table, m_keys, m_columns, m_row);
            }
        }
        catch (Exception e)
        {
            // Any failure stops the parse as a SAXException wrapping the cause.
            throw new SAXException(e);
        }
    }

    private String value(int index)
    {
        // Bit 256 keeps surrounding whitespace; otherwise the text is trimmed. Either way an empty
        // result becomes null, so an empty element loads as NULL.
        String value = m_options.is(256) ? m_text.toString() : m_text.toString().trim();
        if ( value.isEmpty() )
        {
            return null;
        }
        else if ( m_langtag_columns.contains(index) && m_options.getLangTag() == LangTag.BCP47 )
        {
            // Example: ' FR_fr ' trims to FR_fr, becomes FR-fr and comes out of Locale as fr-FR.
            return Locale.forLanguageTag(value.replace('_','-')).toLanguageTag();
        }
        return value;
    }
}
