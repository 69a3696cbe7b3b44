/*
 * Stand-in for the Zalvotor beans library's XML converter (not available here):
 * JAXB unmarshalling.
 */
package com.zalvotor.beans.util;

import java.io.StringReader;

import javax.xml.bind.JAXB;

public final class XmlConverter {

    private XmlConverter() {
    }

    public static <T> T getObjectFromXml(String xml, Class<T> type) {
        return JAXB.unmarshal(new StringReader(xml), type);
    }
}
