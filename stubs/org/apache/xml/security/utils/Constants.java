package org.apache.xml.security.utils;

/**
 * Stand-in for xmlsec's Constants: only the id attribute name, settable so that signatures follow
 * the document's "Id" or "id". xmlsec and xades4j inline their constants, so nothing else reads this.
 */
public class Constants {
    public static String _ATT_ID = "Id";
}
