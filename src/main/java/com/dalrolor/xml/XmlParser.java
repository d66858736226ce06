package com.dalrolor.xml;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Turns XML text into a DOM document and reads element values from it.
 */
public class XmlParser {

    /**
     * Parses the text; returns null when it is not well-formed XML.
     */
    public Document parse(String xml) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.e("XmlParser", e.toString());
            return null;
        }
    }

    public Document parseDocument(String xml) {
        return parse(xml);
    }

    /**
     * Text of the first element below parent with the given tag, or "" when there is none.
     */
    public String getElementValue(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
