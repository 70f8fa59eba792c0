package com.calnenix.mobile.analytics.rim.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that parses XMLObjects from an XML document.  This
 * handler does not bother setting any Document type information.  Each
 * "string" element becomes one XMLObject.
 */
public class XMLObjectHandler extends DefaultHandler {

    /**
     * The text of the element currently being parsed
     */
    private String mCurrentValue = "";
    /**
     * Attributes of the last "string" start tag.
     */
    private Attributes mCurrentAttr = null;
    /**
     * Array of XMLObject found in the XML (in the order they were found in the XML).
     */
    private XMLObject[] mXMLObjects = new XMLObject[0];
    /**
     * The current XMLObjects being built up
     */
    private  XMLObject mCurrentXMLObject = new XMLObject();

    public XMLObject[] getXMLObjects(){
        return mXMLObjects;
    }
    
    /**
     * Start Element
     */
    public void startElement(String uri,
                             String localName,
                             String name,
                             Attributes attributes)
                      throws SAXException{
        // Tag names compare case-insensitively. Other elements are skipped, but their text still
        // appends to mCurrentValue.
        if (name.equalsIgnoreCase("string")){
                       
            //Save the attributes
            mCurrentAttr = attributes;        
        
            //Create a new XMLObject for the elements under "string"
            mCurrentXMLObject = new XMLObject();
            
            //Reset the current value
            mCurrentValue = "";      
            //Set configKey attribute 
            mCurrentXMLObject.setConfigKey(mCurrentAttr.getValue("name"));
        }
    }

    /**
     * Character Element 
     */
    public void characters(char[] ch,
                           int start,
                           int length) throws SAXException{
                       
        //Add the data to the current character buffer
        StringBuffer sb = new StringBuffer(mCurrentValue);
        // SAX may deliver one element's text across several calls, so each chunk is appended
        // rather than replacing the value.
        for (int i=start; i<start+length;i++){
            sb.append(ch[i]);
        }
        
        mCurrentValue = sb.toString();
    }
    

    /**
     * End Element
     */
    public void endElement(String uri,
                           String localName,
                           String name)
                    throws SAXException{
                    
        if (name.equalsIgnoreCase("string")){
            //Store the current value under the config key
            mCurrentXMLObject.setStringField(mCurrentXMLObject.getConfigKey(),mCurrentValue);
            //Add current XMLObject to the array of XMLObjects
            XMLObject[] grown = new XMLObject[mXMLObjects.length + 1];
            System.arraycopy(mXMLObjects, 0, grown, 0, mXMLObjects.length);
            grown[mXMLObjects.length] = mCurrentXMLObject;
            mXMLObjects = grown;
        }
    }

}
