package xades4j.utils;

import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Element;

public class DOMHelperExsig {

    /** Marks the element's Constants._ATT_ID attribute, when present, as its DOM id. */
    public static void useIdAsXmlId(Element element) {
        if (element.hasAttribute(Constants._ATT_ID)) {
            element.setIdAttribute(Constants._ATT_ID, true);
        }
    }
}
