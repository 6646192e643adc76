package xades.production;

import java.util.List;

import xades4j.properties.DataObjectDesc;

public class SignedDataObjects {
    private final List<DataObjectDesc> dataObjects;

    public SignedDataObjects(List<DataObjectDesc> dataObjects) {
        this.dataObjects = dataObjects;
    }

    public List<DataObjectDesc> getDataObjects() {
        return dataObjects;
    }
}
