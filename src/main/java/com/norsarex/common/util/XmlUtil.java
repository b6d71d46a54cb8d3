/*
 * Converts any object to XML and back through one shared XStream instance; fromXML returns Object,
 * so callers must cast the result.
 */
package com.norsarex.common.util;

import com.thoughtworks.xstream.XStream;

/**
 * XML 与对象（如 Map）的转换
 */
public class XmlUtil {
    private static final XStream xstream = new XStream();

    public static String toXML(Object obj) {
        return xstream.toXML(obj);
    }

    public static Object fromXML(String xml) {
        return xstream.fromXML(xml);
    }
}
