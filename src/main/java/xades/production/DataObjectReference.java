package xades.production;

import xades4j.properties.DataObjectDesc;

/** Signed data found at a URI; its transforms come from withTransform. */
public class DataObjectReference extends DataObjectDesc {
    private final String uri;

    public DataObjectReference(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
