/*
 * SAX handler that fills one static SitesList from an XML document. A maintag start element
 * replaces the list, and each item start element appends its six attributes to the matching lists.
 * The text of parentTitle and item elements is appended when they close. Because the list is
 * static, every handler instance writes to the same object, and callers read it through
 * getSitesList after parsing.
 */
package ellalor.lanleria;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyXMLHandler extends DefaultHandler {

    /**
     * Set on each start tag and cleared by the first characters call or by the end tag, so only
     * the first text chunk after a start tag is captured.
     */
    Boolean currentElement = false;
    String currentValue = null;
    public static SitesList sitesList = null;

    public static SitesList getSitesList() {
        return sitesList;
    }

    public static void setSitesList(SitesList sitesList) {
        MyXMLHandler.sitesList = sitesList;
    }

    /**
     * Called when a tag starts ( ex:- <name>value</name>
     * -- <name> )
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException {

        currentElement = true;

        // An item that comes before any maintag writes to whatever list setSitesList supplied, or
        // fails if there is none.
        if (localName.equals("maintag")) {
            sitesList = new SitesList();
        } else if (localName.equals("item")) {
            // getValue returns null for an absent attribute, and that null is still appended.
            // Example: an item with only prevId and URL adds both, plus null to imgId,
            // downloadStatus, title and isFree.
            String attrPrevId = attributes.getValue("prevId");
            sitesList.setPrevId(attrPrevId);

            String attrURL = attributes.getValue("URL");
            sitesList.setURL(attrURL);

            String attrImgId = attributes.getValue("imgId");
            sitesList.setImgId(attrImgId);

            String attrDownloadStatus = attributes.getValue("downloadStatus");
            sitesList.setDownloadStatus(attrDownloadStatus);

            String attrTitle = attributes.getValue("title");
            sitesList.setTitle(attrTitle);

            String attrIsFree = attributes.getValue("isFree");
            sitesList.setIsFree(attrIsFree);
        }

    }

    /**
     * Called when a tag closes ( ex:- <name>value</name>
     * -- </name> )
     * */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // End names match case-insensitively here, unlike the exact match in startElement; an
        // element with no text appends whatever currentValue last held.
        currentElement = false;

        /** set value */
        if (localName.equalsIgnoreCase("parentTitle"))
            sitesList.setParentTitle(currentValue);
        else if (localName.equalsIgnoreCase("item"))
            sitesList.setItem(currentValue);
    }

    /**
     * Called to get tag characters ( ex:- <name>value</name>
     * -- to get the value characters )
     * */
    @Override
    public void characters(char[] ch, int start, int length)throws SAXException {
        // A parser may split one text node over several calls, and only the first call is kept.
        if (currentElement) {
            currentValue = new String(ch, start, length);
            currentElement = false;
        }
    }

}
