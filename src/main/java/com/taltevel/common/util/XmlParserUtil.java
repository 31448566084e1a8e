/*
 * Parses a stream into a W3C DOM Document with a default DocumentBuilderFactory, returning null
 * instead of throwing on any failure, including configuration and I/O errors.
 */
package com.taltevel.common.util;

import org.w3c.dom.Document;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML 解析
 */
public class XmlParserUtil {

    /**
     * @return 解析失败时为 null
     */
    public static Document getDocument(InputStream in) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            return null;
        }
    }
}
