/*
 * Records the outcome of schema validation: warnings are only printed, errors also mark the result
 * false, and fatal errors are rethrown as well, which stops the parse.
 */
package oracle.i18n.dlf;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class XMLSchemaErr extends DefaultHandler
{
    private boolean m_result = true;

    public void warning(SAXParseException e)
    {
        print("WARNING", e);
    }

    public void error(SAXParseException e)
    {
        m_result = false;
        print("ERROR", e);
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        m_result = false;
        print("FATAL ERROR", e);
        throw e;
    }

    boolean getResult()
    {
        return m_result;
    }

    private void print(String kind, SAXParseException e)
    {
        // Printed to standard error as KIND, line N, column M: message, the text DLFLoaderTest
        // searches for.
        System.err.println(kind + ", line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage());
    }
}
