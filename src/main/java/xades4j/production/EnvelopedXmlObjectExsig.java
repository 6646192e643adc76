package xades4j.production;

import org.w3c.dom.Element;

import xades4j.properties.DataObjectDesc;

/** Content signed inside the signature: a ds:Object with Id refUri, referenced as #refUri by a reference with Id id. */
public class EnvelopedXmlObjectExsig extends DataObjectDesc {
    private final Element content;
    private final String id, refUri;

    public EnvelopedXmlObjectExsig(Element content, String id, String refUri) {
        this.content = content;
        this.id = id;
        this.refUri = refUri;
    }

    public Element getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public String getRefUri() {
        return refUri;
    }
}
