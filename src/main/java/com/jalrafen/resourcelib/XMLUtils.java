/*
 * Static DOM helpers for catalog parsing: one reads the text of the first descendant with a given
 * tag, one splits a comma- or semicolon-separated string into a list, and one fills a ContentLink
 * from a tag's first element child and its attributes.
 */
package com.jalrafen.resourcelib;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils 
{
    /**
     * Searches all descendants, not only direct children, and returns the first child node's
     * value: "abc" for <Name>abc</Name>. It returns "" when the tag is absent or empty, and null
     * when that first child is an element, since DOM elements have no node value.
     */
    public static String getTagValue(final String sTag, Element elem) 
    {
        String sValue = "";
        NodeList elemList = elem.getElementsByTagName(sTag);
        if (elemList != null)
        {
            Node nValue = elemList.item(0);  // only the first element with this tag is used
            if (nValue != null)
            {
                elemList = nValue.getChildNodes();
    
                if (elemList != null && elemList.getLength() > 0)
                {
                    sValue =  elemList.item(0).getNodeValue();
                }
            }
        }
        return sValue;
    }
    
    /**
     * String.split drops trailing empty fields but keeps inner ones, so "a,,b;" gives ["a", "",
     * "b"], and "" gives a list holding one empty string.
     */
    public static ArrayList<String> getStringArrayFromList(final String csv)
    {
        String[] othersArray = csv.split("[,;]");
        ArrayList<String> list = new ArrayList<String>();
        Collections.addAll(list, othersArray);
        return list;
    }
    
    /**
     * Fills and returns the given content from the first non-text child of the first sTag element.
     * It returns null when there is no such tag or child, or when any exception occurs.
     */
    public static ExternalResource.ContentLink getContent(ExternalResource.ContentLink content, final String sTag, Element elem) 
    {
        ExternalResource.ContentLink result = null;

        try
        {
            NodeList elemList = elem.getElementsByTagName(sTag);
            if (elemList != null && elemList.getLength() > 0)
            {
                Node parentNode = elemList.item(0);

                elemList = parentNode.getChildNodes();
    
                Node childNode = null;
                for (int i=0; i < elemList.getLength(); ++i)
                {
                    childNode = elemList.item(i);
                    if (childNode != null && Node.TEXT_NODE != childNode.getNodeType())  // skip over any newline characters
                    {
                        // get the link's url from the first non-text child's text node, and the mime type, size and
                        // length from that child's attributes.
                        content.setDownloadLink(childNode.getChildNodes().item(0).getNodeValue());
                        Node n = childNode.getAttributes().getNamedItem("type");
                        if (n != null)
                        {
                            content.setMimeType(n.getNodeValue());
                        }
                        n = childNode.getAttributes().getNamedItem("size");
                        if (n != null)
                        {
                            // A non-numeric size jumps to the catch and yields null, although the
                            // link and mime type set just above stay on the passed object.
                            content.setSize(Integer.parseInt(n.getNodeValue()));
                        }
                        n = childNode.getAttributes().getNamedItem("length");
                        if (n != null)
                        {
                            content.setLength(n.getNodeValue());
                        }
                        result = content;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
}
